/*
 * Unbind request sending the appNoBindRfid action. The constructor never sets bindRfid, so it
 * starts null.
 */
package com.daldeno.blecare.data.http.request;

public class UnBindRFIDRequest {
    private static final String ACTION = "appNoBindRfid";
    public String action;
    public String bindRfid;

    public UnBindRFIDRequest(String action) {
        this.action = action;
    }

    public static UnBindRFIDRequest defaultAction() {
        return new UnBindRFIDRequest(ACTION);
    }
}
