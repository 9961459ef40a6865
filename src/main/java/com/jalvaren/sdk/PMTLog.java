package com.jalvaren.sdk;

import android.util.Log;

import com.jalvaren.sdk.Utils.DataStorage;

/**
 * The SDK's logging facade. Messages are printf-style and reach android.util.Log only while the
 * SDK's debug mode is on (see DataStorage.isDebugMode); otherwise nothing is formatted or written.
 */
public final class PMTLog {

    private PMTLog() {
    }

    public static void d(String tag, String fmt, Object... args) {
        if (DataStorage.getInstance().isDebugMode()) {
            Log.d(tag, format(fmt, args));
        }
    }

    public static void i(String tag, String fmt, Object... args) {
        if (DataStorage.getInstance().isDebugMode()) {
            Log.i(tag, format(fmt, args));
        }
    }

    public static void w(String tag, String fmt, Object... args) {
        if (DataStorage.getInstance().isDebugMode()) {
            Log.w(tag, format(fmt, args));
        }
    }

    public static void e(String tag, String fmt, Object... args) {
        if (DataStorage.getInstance().isDebugMode()) {
            Log.e(tag, format(fmt, args));
        }
    }

    /**
     * Text without arguments is logged as it is, so a '%' in a plain message (a URL, a JSON body)
     * is never read as a format.
     */
    private static String format(String fmt, Object... args) {
        return args.length == 0 ? fmt : String.format(fmt, args);
    }
}
