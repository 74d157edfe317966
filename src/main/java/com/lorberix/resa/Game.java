package com.lorberix.resa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorberix.resa.cef.CefHost;
import com.lorberix.resamp.AndroidEngineLifecycle;
import com.lorberix.resamp.GameProcessService;
import com.lorberix.resamp.LauncherBridge;

/**
 * The game activity of the ":game" process. It takes only a start that the launcher admitted,
 * loads and starts the engine, and hosts the engine's view, the in-game browsers above it and the
 * Flutter overlay above those, passing input, focus, lifecycle and results to them.
 */
public class Game extends Activity {
    private static final String TAG = "ReSA";
    private boolean admitted;
    private InGameFlutterHost overlay;
    private InGameScreenshot screenshot;
    private FrameLayout layer;

    static void uiTrace(String line) {
        Log.i("ReSA-UI", line);
    }

    static void displayTrace(String line) {
        Log.i("ReSA-Display", line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Only a start that the launcher admitted in this process, in a clean environment.
        if (!LauncherBridge.LAUNCH_CHECK.equals(intent.getStringExtra("extra_check"))
                || !GameProcessService.matchesProcess(intent.getStringExtra("resa_game_process"))
                || !Security.checkEnvironment(this)
                || !AndroidEngineLifecycle.claimGameActivity()) {
            Log.e(TAG, "Game start refused: no admitted start");
            finish();
            return;
        }
        admitted = true;
        try {
            System.loadLibrary("resa");
        } catch (UnsatisfiedLinkError error) {
            Log.e(TAG, "The engine could not be loaded", error);
            AndroidEngineLifecycle.markStartFailed(-1);
            finish();
            return;
        }
        layer = new FrameLayout(this);
        layer.addView(new EngineView(this), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        CefHost.attach(layer);
        setContentView(layer);
        screenshot = new InGameScreenshot(this);
        nativeStart(intent.getStringExtra("alyn_session"), intent.getLongExtra("alyn_session_exp", 0L));
        overlay = new InGameFlutterHost(this, layer,
                getSharedPreferences("client_settings", Context.MODE_PRIVATE));
    }

    /** The live overlay for a screenshot's layers; null once the game ends. */
    InGameFlutterHost screenshotUi() {
        return overlay;
    }

    /** The engine hands a bottom-up RGBA frame here to be saved as a JPEG. */
    void saveScreenshot(long id, long session, byte[] rgba, int width, int height,
            String filename, boolean hudLayers) {
        InGameScreenshot target = screenshot;
        if (target != null) target.save(id, session, rgba, width, height, filename, hudLayers);
        else nativeScreenshotCompleted(id, false, "game not running");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!admitted) return;
        AndroidEngineLifecycle.markRunning();
        nativePause(false);
        if (overlay != null) overlay.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!admitted) return;
        if (overlay != null) overlay.onPause();
        nativePause(true);
        AndroidEngineLifecycle.markSuspended();
    }

    @Override
    protected void onDestroy() {
        if (admitted) {
            if (overlay != null) overlay.detach();
            overlay = null;
            if (screenshot != null) screenshot.close();
            screenshot = null;
            CefHost.detach();
            AndroidEngineLifecycle.markStopping();
            AndroidEngineLifecycle.markStopped(nativeStop());
            // The run is over: the ":game" process ends, so the launcher sees it end and binds a new one.
            Process.killProcess(Process.myPid());
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (overlay != null) overlay.onFocus(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes to the overlay's native UI and never ends the game.
            if (event.getAction() == KeyEvent.ACTION_UP && overlay != null) overlay.back();
            return true;
        }
        if (overlay != null && overlay.dispatchKey(event, true)) return true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || !admitted) {
            return super.dispatchKeyEvent(event);
        }
        return nativeKey(event.getAction(), keyCode, event.getMetaState(), event.getUnicodeChar())
                || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (overlay == null) return super.dispatchTouchEvent(event);
        // What the overlay refuses goes to the game's own views, never through the overlay's view.
        return overlay.dispatchTouch(event) || layer.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (overlay == null) return super.dispatchGenericMotionEvent(event);
        return overlay.dispatchGenericMotion(event) || layer.dispatchGenericMotionEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (overlay == null || !overlay.onPermissionsResult(requestCode, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (overlay == null || !overlay.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The engine's view: the touches that reach it go to the engine. */
    private static final class EngineView extends SurfaceView {
        EngineView(Context context) {
            super(context);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            boolean all = action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL;
            for (int i = 0; i < event.getPointerCount(); i++) {
                if (all || i == event.getActionIndex()) {
                    nativeTouch(action, event.getPointerId(i), event.getX(i), event.getY(i));
                }
            }
            return true;
        }
    }

    static native void nativeScreenshotCompleted(long id, boolean succeeded, String message);

    private static native void nativeStart(String session, long sessionExpiresAt);

    private static native void nativePause(boolean paused);

    private static native int nativeStop();

    private static native boolean nativeKey(int action, int keyCode, int metaState, int unicode);

    private static native void nativeTouch(int action, int pointerId, float x, float y);
}
