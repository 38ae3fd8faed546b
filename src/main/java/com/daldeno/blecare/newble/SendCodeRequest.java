/*
 * Request body for asking for an SMS code. It holds the user code, name, phone, token and
 * timestamp. The two static factories differ only in the action they set: getRegisterCode uses
 * "regUserOne" and getModifyCode uses "modifyPwdOne". Build it through these factories so the
 * action string matches one of the two flows.
 */
package com.daldeno.blecare.newble;

public class SendCodeRequest {
    public String action;
    public String USER_CODE;
    public long timestamp;
    public String smsToken;
    public String phone;
    public String USER_NAME;

    public SendCodeRequest(String action, String code, long timestamp, String smsToken, String phone, String userName) {
        this.action = action;
        this.USER_CODE = code;
        this.timestamp = timestamp;
        this.smsToken = smsToken;
        this.phone = phone;
        this.USER_NAME = userName;
    }

    private static String REGISTER_ACTION = "regUserOne";
    private static String MODIFY_ACTION = "modifyPwdOne";

    public static SendCodeRequest getModifyCode(String userCode, long timestamp, String smsToken, String phone, String userName) {
        return new SendCodeRequest(MODIFY_ACTION, userCode, timestamp, smsToken, phone, userName);
    }

    public static SendCodeRequest getRegisterCode(String userCode, long timestamp, String smsToken, String phone, String userName) {
        return new SendCodeRequest(REGISTER_ACTION, userCode, timestamp, smsToken, phone, userName);
    }
}
