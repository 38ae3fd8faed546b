/*
 * Gives static read and write access to the app's default SharedPreferences. The preferences are
 * looked up on every call through the Context stored by Devbox, so Devbox.init must have run first
 * or each call throws IllegalStateException.
 */
package com.daldeno.devbox.library;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 应用默认 SharedPreferences 的静态封装，Context 来自 {@link Devbox#init}。
 */
public final class AppPref {

    private AppPref() {
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Devbox.getContext());
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // apply() writes to disk asynchronously; the next get sees the new value at once, though
        // the disk write may still be pending.
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }
}
