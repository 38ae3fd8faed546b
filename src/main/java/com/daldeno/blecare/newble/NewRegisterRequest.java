/*
 * Request body whose action is fixed to "regUserTwo". It holds the nickname, password, user code
 * and name, phone, SMS code, timestamp and SMS token. SendCodeRequest.getRegisterCode uses
 * "regUserOne" instead.
 */
package com.daldeno.blecare.newble;

public class NewRegisterRequest {
    public String action;
    public String USER_NICKNAME;
    public String pwd;
    public String USER_CODE;
    public String USER_NAME;
    public String phone;
    public String smscode;
    public long timestamp;
    public String smsToken;
    private static String ACTION = "regUserTwo";

    public NewRegisterRequest(String USER_NICKNAME, String pwd, String USER_CODE, String USER_NAME, String phone, String smscode, long timestamp, String smsToken) {
        this.action = ACTION;
        this.USER_NICKNAME = USER_NICKNAME;
        this.pwd = pwd;
        this.USER_CODE = USER_CODE;
        this.USER_NAME = USER_NAME;
        this.phone = phone;
        this.smscode = smscode;
        this.timestamp = timestamp;
        this.smsToken = smsToken;
    }
}
