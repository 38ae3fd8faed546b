/*
 * Request body for the transSteps action, holding start time, device id, user code and step
 * payload as strings.
 */
package com.daldeno.blecare.data.http.newRequest;

public class TransStepsRequest {
    private static String ACTION = "transSteps";

    private String action = ACTION;
    public String startTime;
    public String DEVICE_ID;
    public String USER_CODE;
    public String steps;

    /**
     * The userCode argument is stored in USER_CODE.
     */
    public TransStepsRequest(String startTime, String deviceID, String userCode, String steps) {
        // Arguments are stored in constructor order, and the device id comes before the user code,
        // so swapping those two strings still compiles.
        this.startTime = startTime;
        this.DEVICE_ID = deviceID;
        this.USER_CODE = userCode;
        this.steps = steps;
    }
}
