/*
 * Login request body with action fixed to appLogin and appType to Android. The constructor sets
 * user, password and timestamp but leaves versionName null.
 */
package com.daldeno.blecare.data.http.request;

public class LoginRequest {
    private static final String ACTION = "appLogin";

    public String user;
    public String pwd;
    public String action;
    public String versionName;
    public final String appType = "Android";
    public long timestamp;

    public LoginRequest(String user, String pwd, long timestamp) {
        this.action = ACTION;
        this.user = user;
        this.pwd = pwd;
        this.timestamp = timestamp;
    }
}
