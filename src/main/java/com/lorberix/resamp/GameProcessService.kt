/*
 * A bound service that takes Messenger requests on the main looper and answers each one with a
 * REPLY. It routes by message code to status, preference reads and writes, the installation claim,
 * and preparing or aborting a game start. Every reply and push carries this process's nonce, the
 * caller's epoch and the current engine status. Clients registered with HELLO also get
 * STATE_CHANGED pushes whenever the engine lifecycle observer fires. Any client whose send throws
 * is dropped.
 */
package com.lorberix.resamp

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.util.Log
import java.util.UUID

class GameProcessService : Service() {

    /**
     * Requests are handled on the main thread, and publishState is also moved there, so the
     * clients map is only touched from one thread; returning true marks the message as consumed.
     */
    private val handler = Handler(Looper.getMainLooper(), Handler.Callback {
        handle(it)
        true
    })
    private val messenger = Messenger(handler)
    private data class Client(val messenger: Messenger, val epoch: Int)
    /**
     * Keyed by the client's binder, so a second HELLO from the same messenger replaces its epoch
     * rather than adding an entry; insertion order sets the order of broadcasts.
     */
    private val clients = LinkedHashMap<IBinder, Client>()

    companion object {
        const val HELLO = 1
        const val STATUS = 2
        const val PREFS_GET = 3
        const val PREFS_SET = 4
        const val PREFS_REMOVE = 5
        const val PREPARE_START = 6
        const val ABORT_START = 7
        const val CLAIM = 8
        const val STATE_CHANGED = 100
        const val REPLY = 101

        // Generated once when the class loads, so it stays the same across service instances in
        // one process and changes after the process restarts.
        private val processNonce = UUID.randomUUID().toString()

        @JvmStatic
        fun matchesProcess(nonce: String?): Boolean = nonce == processNonce
    }

    override fun onCreate() {
        super.onCreate()
        try {
            // A failed migration is only logged, so the service still starts.
            GameProcessPreferences.migrate(this)
        } catch (t: Throwable) {
            Log.w("ReSAGameProcess", "Legacy preferences could not be migrated", t)
        }
        // The observer may fire on any thread; it posts to the handler unless it is already on the
        // main looper.
        AndroidEngineLifecycle.setObserver {
            if (Looper.myLooper() == Looper.getMainLooper()) publishState()
            else handler.post { publishState() }
        }
    }

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    override fun onDestroy() {
        // Clearing the observer stops later lifecycle changes from posting work for this destroyed
        // service.
        AndroidEngineLifecycle.setObserver(null)
        clients.clear()
        super.onDestroy()
    }

    private fun state(): Bundle = GameProcessPreferences.toBundle(
        AndroidEngineLifecycle.status(true).toMap(),
    )

    /**
     * Nothing is sent when the request has no replyTo. The request's arg1 is echoed in the reply's
     * arg1, and a missing epoch is echoed as 0. A failed send removes that client's registration.
     */
    private fun reply(message: Message, body: Bundle = Bundle(), error: String? = null) {
        val target = message.replyTo ?: return
        body.putString("process", processNonce)
        body.putInt("epoch", message.data.getInt("epoch"))
        body.putBundle("status", state())
        if (error != null) body.putString("error", error)
        try {
            val packet = Message.obtain(null, REPLY, message.arg1, 0)
            packet.data = body
            target.send(packet)
        } catch (_: Throwable) {
            clients.remove(target.binder)
        }
    }

    private fun publishState() {
        // An explicit iterator is used so that dead clients can be removed during the loop without
        // a ConcurrentModificationException.
        val iterator = clients.entries.iterator()
        while (iterator.hasNext()) {
            val client = iterator.next().value
            try {
                client.messenger.send(Message.obtain(null, STATE_CHANGED).also { packet ->
                    packet.data = Bundle().apply {
                        putString("process", processNonce)
                        putInt("epoch", client.epoch)
                        putBundle("status", state())
                    }
                })
            } catch (_: Throwable) {
                iterator.remove()
            }
        }
    }

    private fun handle(message: Message) {
        val request = message.data
        val response = Bundle()
        // Set only by ABORT_START; the kill is posted after the reply so the reply is sent first.
        var deferredStop = false
        try {
            when (message.what) {
                HELLO -> {
                    // A HELLO without replyTo can't be registered or answered, so it returns
                    // silently.
                    val target = message.replyTo ?: return
                    clients[target.binder] = Client(target, request.getInt("epoch"))
                    reply(message, response)
                }
                STATUS -> reply(message, response)
                CLAIM -> {
                    response.putBundle("values", GameProcessPreferences.toBundle(InstallationClaim.of(this)))
                    reply(message, response)
                }
                PREFS_GET -> {
                    response.putBundle("values", GameProcessPreferences.all(this))
                    reply(message, response)
                }
                PREFS_SET, PREFS_REMOVE -> {
                    // error() throws, and the catch below turns the message into the reply's
                    // "error" field.
                    val key = request.getString("key") ?: error("Missing preference key")
                    val value = if (message.what == PREFS_REMOVE) null else request.get("value")
                    response.putBoolean("ok", GameProcessPreferences.updateSetting(this, key, value))
                    reply(message, response)
                }
                PREPARE_START -> {
                    val values = request.getBundle("values") ?: error("Missing launch settings")
                    // Order matters: the settings are written only if canStart passes, and the
                    // start begins only if prepareLaunch succeeds. Short-circuiting skips the
                    // later steps.
                    val accepted = AndroidEngineLifecycle.canStart(true) &&
                        GameProcessPreferences.prepareLaunch(this, values) &&
                        AndroidEngineLifecycle.tryBeginStart(true)
                    response.putBoolean("ok", accepted)
                    // The timer is armed only when the start was accepted; the kill happens only
                    // if abortUnclaimedStart still succeeds when it runs.
                    if (accepted) {
                        // Kill the process if the start is still unclaimed after 15 seconds.
                        handler.postDelayed({
                            if (AndroidEngineLifecycle.abortUnclaimedStart(-1)) Process.killProcess(Process.myPid())
                        }, 15_000L)
                    }
                    reply(message, response)
                }
                ABORT_START -> {
                    // A nonce from another process never matches, so a stale abort doesn't stop
                    // this one, and abortUnclaimedStart is not even called.
                    deferredStop = request.getString("expected_process") == processNonce &&
                        AndroidEngineLifecycle.abortUnclaimedStart(-1)
                    reply(message, response)
                }
                else -> error("Unknown game process request")
            }
        } catch (error: Throwable) {
            // An error reply carries only the nonce, epoch, status and error text; the return
            // skips any deferred kill.
            reply(message, error = error.message ?: "Game process request failed")
            return
        }
        if (deferredStop) handler.post { Process.killProcess(Process.myPid()) }
    }
}
