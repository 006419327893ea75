// Stand-in for com.ew.sdk.log.Logger of the app maker's ad SDK (not served): writes to logcat under
// the tag "ew_sdk"; debug output is on when that tag is loggable at DEBUG.
package com.ew.sdk.log;

import android.util.Log;

public class Logger {

    private static final String TAG = "ew_sdk";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }
}
