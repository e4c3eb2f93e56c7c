// Stand-in for the maker's networking library, which can't be had: see README.md.
package com.miverex.interop.networking.util;

import android.util.Log;

/**
 * Writes to android.util.Log.
 */
public class LogWrapper {
    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
