/*
 * Holds the Application in a static field so that library code can reach a Context without one
 * being passed in, and reads the installed versionName through the PackageManager.
 */
package com.daldeno.devbox.library;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 库的入口：保存应用的 Context，供 AppPref、IOUtils、ViewUtils 等使用。
 * 须在 Application.onCreate 中先调用 {@link #init(Application)}。
 */
public final class Devbox {

    private static Application sApplication;

    private Devbox() {
    }

    public static void init(Application application) {
        // A later call replaces the stored Application; nothing ever clears it.
        sApplication = application;
    }

    public static Context getContext() {
        // Throws instead of returning null, so a missing init shows up at the first use.
        if (sApplication == null) {
            throw new IllegalStateException("Devbox.init(Application) has not been called");
        }
        return sApplication;
    }

    /**
     * 当前安装包的 versionName，读不到时返回 ""。
     */
    public static String getVersionName() {
        Context context = getContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
