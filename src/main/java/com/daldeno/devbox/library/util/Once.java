/*
 * Runs an action at most once per key, gated by a persisted boolean stored under a prefixed name.
 */
package com.daldeno.devbox.library.util;

import com.daldeno.devbox.library.AppPref;

/**
 * 对每个 key 只执行一次（记录保存在 AppPref 中，重启后仍有效）。
 */
public final class Once {

    private static final String PREFIX = "once_";

    private Once() {
    }

    public static void check(String key, Runnable action) {
        if (AppPref.getBoolean(PREFIX + key, false)) {
            return;
        }
        // The flag is written before the action runs, so an action that throws is still marked
        // done and is not retried.
        AppPref.putBoolean(PREFIX + key, true);
        action.run();
    }
}
