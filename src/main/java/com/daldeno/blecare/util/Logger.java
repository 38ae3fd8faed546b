package com.daldeno.blecare.util;

import android.util.Log;

/**
 * Debug log with a tag of the caller's choice.
 */
public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
