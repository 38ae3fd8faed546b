/*
 * Request body with no parameters, fixing action to appVerifyLogin and appType to Android.
 */
package com.daldeno.blecare.data.http.request;

public class VerifyLoginRequest {
    private static final String ACTION = "appVerifyLogin";

    public String action;
    public final String appType = "Android";

    public VerifyLoginRequest() {
        this.action = ACTION;
    }
}
