/*
 * Request body made of an action name and a device id. It is built through static factories that
 * each choose one of the five public action constants.
 */
package com.daldeno.blecare.data.http.request;

public class SimpleActionRequest {
    public static final String UNBIND_RFID = "appNoBindRfid";
    public static final String LOGOUT = "appLoginOut";
    public static final String STEP_DATA = "getStepCurday";
    public static final String HRATE_DATA = "getHeartRateCur";
    public static final String SLEEP_DATA = "getSleepCur";

    public String action;
    public String DEVICE_ID;

    public SimpleActionRequest(String action, String deviceId) {
        this.action = action;
        this.DEVICE_ID = deviceId;
    }

    /**
     * The three data factories pass deviceId through unchanged, so a null argument gives a null
     * DEVICE_ID.
     */
    public static SimpleActionRequest stepDataAction(String deviceId) {
        return new SimpleActionRequest(STEP_DATA, deviceId);
    }

    public static SimpleActionRequest heartRateAction(String deviceId) {
        return new SimpleActionRequest(HRATE_DATA, deviceId);
    }

    public static SimpleActionRequest sleepAction(String deviceId) {
        return new SimpleActionRequest(SLEEP_DATA, deviceId);
    }

    /**
     * Unbind and logout pass an empty device id instead of null, so these two factories never
     * leave DEVICE_ID null.
     */
    public static SimpleActionRequest unbindRfidAction() {
        return new SimpleActionRequest(UNBIND_RFID, "");
    }

    public static SimpleActionRequest logout() {
        return new SimpleActionRequest(LOGOUT, "");
    }
}
