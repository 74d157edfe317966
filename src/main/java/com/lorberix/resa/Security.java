/*
 * Returns false when a debugger is attached or the application info carries the debuggable flag.
 * Missing application info counts as passing, and if the check itself throws, it logs a warning
 * and returns true.
 */
package com.lorberix.resa;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;
import android.util.Log;

/** Small hostile-runtime checks. */
public final class Security {
    private static final String TAG = "ReSA";

    private Security() {
    }

    public static boolean checkEnvironment(Context context) {
        try {
            if (Debug.isDebuggerConnected()) return false;
            ApplicationInfo info = context.getApplicationInfo();
            return info == null || (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
        } catch (Throwable t) {
            Log.w(TAG, "Security.checkEnvironment unavailable", t);
            return true;
        }
    }
}
