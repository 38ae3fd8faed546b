/*
 * Request body whose action is fixed to "modifyPwdTwo". It carries the user code, name, phone, SMS
 * token and code, timestamp and new password. SendCodeRequest.getModifyCode uses "modifyPwdOne"
 * instead.
 */
package com.daldeno.blecare.newble;

public class ModifyPwdRequest {
    public String action;
    public String USER_CODE;
    public String USER_NAME;
    public String phone;
    public long timestamp;
    public String smsToken;
    public String smscode;
    public String pwd;
    private static String ACTION = "modifyPwdTwo";

    public ModifyPwdRequest(String userCode, String userName, String phone, long timestamp, String token, String smscode, String pwd) {
        this.action = ACTION;
        this.USER_CODE = userCode;
        this.USER_NAME = userName;
        this.phone = phone;
        this.timestamp = timestamp;
        this.smsToken = token;
        this.smscode = smscode;
        this.pwd = pwd;
    }
}
