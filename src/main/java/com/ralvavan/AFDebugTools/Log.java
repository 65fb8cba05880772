package com.ralvavan.AFDebugTools;

/**
 * Static logger, written to the platform log.
 */
public final class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void exception(String tag, Throwable e) {
        android.util.Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}
