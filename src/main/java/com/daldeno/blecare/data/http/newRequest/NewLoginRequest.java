/*
 * Login request body in which the constructor fixes action to appLogin and stores the user code,
 * password, timestamp and login token, while appType is always Android.
 */
package com.daldeno.blecare.data.http.newRequest;

public class NewLoginRequest {
    private static final String ACTION = "appLogin";

    public String USER_CODE;
    public String PWD;
    public String action;
    public final String appType = "Android";
    public String loginToken;
    public long timestamp;

    public NewLoginRequest(String userCode, String pwd, long timestamp, String loginToken) {
        this.action = ACTION;
        this.USER_CODE = userCode;
        this.PWD = pwd;
        this.timestamp = timestamp;
        this.loginToken = loginToken;
    }
}
