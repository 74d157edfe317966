// Stand-in for the native engine behind InGameFlutterHost's natives (its native UI's state).
package com.lorberix.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.lorberix.resa.InGameFlutterHost")
public class ShadowInGameFlutterHost {
    @Implementation
    protected static boolean nativeAttached() {
        return Engine.attached;
    }

    @Implementation
    protected static int nativeInputMode() {
        return Engine.mode;
    }

    @Implementation
    protected static int nativeInputPolicy() {
        return Engine.policy;
    }

    @Implementation
    protected static boolean nativeHitTest(float normalizedX, float normalizedY) {
        // A point hits only inside Engine.ui's half-open rectangle; when no rectangle is set, as
        // after Engine.reset, nothing hits.
        return Engine.inside(Engine.ui, normalizedX, normalizedY);
    }

    @Implementation
    protected static boolean nativeBack() {
        Engine.print("back");
        return Engine.attached;
    }

    @Implementation
    protected static boolean nativeVoiceControlAt(float normalizedX, float normalizedY) {
        return Engine.inside(Engine.voice, normalizedX, normalizedY);
    }

    @Implementation
    protected static void nativeDetach() {
        Engine.print("detach");
        Engine.attached = false;
    }

    @Implementation
    protected static boolean nativeSpawnKeyboardFocused() {
        return Engine.spawnFocus;
    }
}
