/*
 * Request body with a phone number, an SMS token and an app id, built by defaultAction with
 * regUserOne or by modifyAction with modifyPwdOne.
 */
package com.daldeno.blecare.data.http.request;

public class SendVerifyRequest {
    private static final String REG_USER_ONE = "regUserOne";
    private static final String MODIFY_PWD_ONE = "modifyPwdOne";

    public String action;
    public String phone;
    public String smsToken;
    public String appId;

    /**
     * The token argument is stored in smsToken and appID in appId, and callers may pass any other
     * action name through this constructor.
     */
    public SendVerifyRequest(String action, String phone, String token, String appID) {
        this.action = action;
        this.phone = phone;
        this.smsToken = token;
        this.appId = appID;
    }

    public static SendVerifyRequest defaultAction(String phone, String token, String appID) {
        return new SendVerifyRequest(REG_USER_ONE, phone, token, appID);
    }

    public static SendVerifyRequest modifyAction(String phone, String token, String appID) {
        return new SendVerifyRequest(MODIFY_PWD_ONE, phone, token, appID);
    }
}
