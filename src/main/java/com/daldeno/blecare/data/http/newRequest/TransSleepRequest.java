/*
 * Request body for the transSleepData action with a device id and a sleep payload string; the
 * constructor takes the device id first.
 */
package com.daldeno.blecare.data.http.newRequest;

public class TransSleepRequest {
    private static String ACTION = "transSleepData";

    private String action = ACTION;
    public String sleep;
    public String DEVICE_ID;

    public TransSleepRequest(String deviceID, String sleep) {
        this.DEVICE_ID = deviceID;
        this.sleep = sleep;
    }
}
