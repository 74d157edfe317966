package com.lorberix.resamp

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.lorberix.resa.Game
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The launcher activity. It hosts the launcher's Flutter engine, joins LauncherBridge and
 * JoinLinkInbox to it, and starts the game after the game process has admitted the start.
 */
class MainActivity : FlutterActivity() {
    private var bridge: LauncherBridge? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        val handler = LauncherBridge(applicationContext).also { it.activity = this }
        bridge = handler
        MethodChannel(messenger, LauncherBridge.CHANNEL).setMethodCallHandler(handler)
        JoinLinkInbox.attach(messenger)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        receiveLink(intent)
        NativeTombstoneReporter.reportPreviousCrash(applicationContext)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        receiveLink(intent)
    }

    private fun receiveLink(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        intent.dataString?.let(JoinLinkInbox::receive)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (bridge?.handleActivityResult(requestCode, data) != true) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        if (bridge?.handlePermissionsResult(requestCode, grantResults) != true) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onDestroy() {
        JoinLinkInbox.detach()
        bridge?.activity = null
        super.onDestroy()
    }

    /**
     * Admits the start with the game process, then starts the game with the admission's nonce.
     * The callback is answered once: false when the admission is refused or the start fails, and a
     * failed start releases the admission.
     */
    fun launchEngine(
        sessionToken: String,
        sessionExpiresAt: Long,
        payload: Bundle,
        callback: (Boolean) -> Unit,
    ) {
        val host = GameProcessHost.get(this)
        host.prepareStart(payload) { ok ->
            if (!ok) {
                callback(false)
                return@prepareStart
            }
            val intent = Intent(this, Game::class.java)
                .putExtra("extra_check", LauncherBridge.LAUNCH_CHECK)
                .putExtra("alyn_session", sessionToken)
                .putExtra("alyn_session_exp", sessionExpiresAt)
                .putExtra("resa_game_process", host.processNonce())
            try {
                startActivity(intent)
                callback(true)
            } catch (t: Throwable) {
                Log.e("ReSALauncher", "game start failed", t)
                host.abortStart()
                callback(false)
            }
        }
    }
}
