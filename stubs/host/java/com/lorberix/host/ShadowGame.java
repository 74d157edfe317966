// Stand-in for the native engine behind Game's natives (a Robolectric shadow of those natives).
package com.lorberix.host;

import com.lorberix.resa.Game;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Game.class)
public class ShadowGame extends ShadowActivity {
    @Implementation
    protected static void nativeScreenshotCompleted(long id, boolean succeeded, String message) {
        Engine.print("screenshot " + id + " " + (succeeded ? "saved" : "failed") + " " + message);
        Engine.completed.add(id);
    }

    @Implementation
    protected static void nativeStart(String session, long sessionExpiresAt) {
        Engine.print("start session=" + session + " expires=" + sessionExpiresAt);
        // Sets the shared flag that nativeAttached and nativeBack report, until nativeStop or
        // nativeDetach clears it.
        Engine.attached = true;
        // The engine loads the mod loader, which starts its text input bridge.
        try {
            Engine.input("init", new Class<?>[0]);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static void nativePause(boolean paused) {
        Engine.print(paused ? "pause" : "resume");
    }

    @Implementation
    protected static int nativeStop() {
        Engine.print("stop");
        Engine.attached = false;
        return 0;
    }

    @Implementation
    protected static boolean nativeKey(int action, int keyCode, int metaState, int unicode) {
        // Every key counts as consumed whatever its code, and the unicode argument is ignored;
        // action 0 prints as down and any other as up.
        Engine.print("key " + (action == 0 ? "down" : "up") + " " + keyCode + " meta=" + metaState);
        return true;
    }

    @Implementation
    protected static void nativeTouch(int action, int pointerId, float x, float y) {
        Engine.print("touch " + action + " pointer=" + pointerId + " at " + Math.round(x) + "," + Math.round(y));
    }
}
