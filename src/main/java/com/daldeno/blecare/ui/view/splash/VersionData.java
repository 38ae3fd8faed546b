/*
 * Version response body; SplashPresenter compares and stores AppVersion and does not read
 * js_version.
 */
package com.daldeno.blecare.ui.view.splash;

public class VersionData {
    public VersionData() {}
    public VersionData(String js_version, String app_version) {
        this.js_version = js_version;
        AppVersion = app_version;
    }
    public String js_version;
    public String AppVersion;
}
