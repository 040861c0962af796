package util;

import android.util.Log;

/** Writes caught exceptions and errors to the Android log. */
public final class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    private ErrorLogger() {
    }

    public static void log(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void logException(Exception ex) {
        log(ex);
    }

    public static void logError(Error er) {
        log(er);
    }
}
