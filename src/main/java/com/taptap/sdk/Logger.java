/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.taptap.sdk;

import android.util.Log;

public class Logger {
    public static void log(String message) {
        Log.d("TapTapSdk", message);
    }
}
