/*
 * Sends errors and debug text to Logcat under one tag.
 */
package app.core.util;

import android.util.Log;

/**
 * Logs problems caught by the screens; it never throws.
 */
public final class ErrorLogger {
    private static final String TAG = "App";

    private ErrorLogger() {
    }

    public static void log(Throwable ex) {
        // String.valueOf lets a null argument through as the text null.
        Log.e(TAG, String.valueOf(ex), ex);
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
