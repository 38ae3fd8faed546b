/*
 * Request body carrying phone, password, name and SMS code under one of two action names:
 * defaultAction selects regUserTwo and modifyAction selects modifyPwdTwo.
 */
package com.daldeno.blecare.data.http.request;

public class RegisterRequest {
    private static final String REG_USER_TWO = "regUserTwo";
    private static final String MODIFY_PWD_TWO = "modifyPwdTwo";

    public String action;
    public String phone;
    public String pwd;
    public String name;
    public String smsCode;

    public RegisterRequest(String action, String phone, String pwd, String name, String smsCode) {
        this.action = action;
        this.phone = phone;
        this.pwd = pwd;
        this.name = name;
        this.smsCode = smsCode;
    }

    public static RegisterRequest defaultAction(String phone, String pwd, String name, String smsCode) {
        return new RegisterRequest(REG_USER_TWO, phone, pwd, name, smsCode);
    }

    public static RegisterRequest modifyAction(String phone, String pwd, String smsCode){
        // The password-change variant takes no name, so it sends an empty string rather than null.
        return new RegisterRequest(MODIFY_PWD_TWO, phone, pwd, "", smsCode);
    }
}
