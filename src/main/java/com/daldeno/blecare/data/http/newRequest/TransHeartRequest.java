/*
 * Request body for the transHeartRates action, carrying a start time, a device id and a heart-rate
 * payload, all as strings.
 */
package com.daldeno.blecare.data.http.newRequest;

public class TransHeartRequest {
    private static String ACTION = "transHeartRates";

    private String action = ACTION;
    public String startTime;
    public String DEVICE_ID;
    public String heartRates;

    public TransHeartRequest(String startTime, String deviceID, String heartRates) {
        this.startTime = startTime;
        this.DEVICE_ID = deviceID;
        this.heartRates = heartRates;
    }
}
