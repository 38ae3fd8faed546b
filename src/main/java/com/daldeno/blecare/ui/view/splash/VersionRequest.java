/*
 * Request body for the version check; action and appType are fixed, while SplashPresenter passes
 * the current time and the app version name as appId.
 */
package com.daldeno.blecare.ui.view.splash;

public class VersionRequest {
    private static String ACTION = "appCheckVersion";

    public VersionRequest(long timestamp, String appId) {
        this.timestamp = timestamp;
        this.appId = appId;
    }

    public String action = ACTION;
    public String appType = "Android";
    public long timestamp;
    public String appId;
}
