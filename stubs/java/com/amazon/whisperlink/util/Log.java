// Stand-in for the platform core's Log: hands on to android.util.Log.
package com.amazon.whisperlink.util;

public class Log {
    public static void debug(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
    }
}
