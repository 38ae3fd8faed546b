/*
 * Request body for binding an RFID: the constructor accepts any action name, and defaultAction
 * fills in appBindRfid with the given RFID id.
 */
package com.daldeno.blecare.data.http.request;

public class BindRFIDRequest {
    private static final String ACTION = "appBindRfid";
    public String action;
    public String bindRfid;

    public BindRFIDRequest(String action, String rfidID) {
        this.action = action;
        this.bindRfid = rfidID;
    }

    public static BindRFIDRequest defaultAction(String rfidID) {
        return new BindRFIDRequest(ACTION, rfidID);
    }
}
