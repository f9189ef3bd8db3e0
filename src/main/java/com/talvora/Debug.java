/*
 * Writes messages to the Android log under one shared tag at debug, info or error level, and logs
 * a null message as the text null.
 */
package com.talvora;

import android.util.Log;

public class Debug {
    private static final String TAG = "Talvora";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void err(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
