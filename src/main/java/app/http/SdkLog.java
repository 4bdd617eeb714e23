package app.http;

import android.util.Log;

/**
 * Marks in the Android log where a request reached a logging point; callers pass no message.
 */
public final class SdkLog {
    private static final String TAG = "app.http";

    public static void debug() {
        Log.d(TAG, caller());
    }

    public static void trace() {
        Log.v(TAG, caller());
    }

    public static void error() {
        Log.e(TAG, caller());
    }

    private static String caller() {
        return String.valueOf(new Throwable().getStackTrace()[2]);
    }
}
