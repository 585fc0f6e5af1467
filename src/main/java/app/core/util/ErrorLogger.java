package app.core.util;

import android.util.Log;

/** Writes caught errors and debug notes to the Android log. */
public final class ErrorLogger {
    private static final String TAG = "sport24";

    private ErrorLogger() {
    }

    public static void log(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
