/*
 * Request body holding only an action name, where each of the three static factories picks one of
 * the three public action-name fields.
 */
package com.daldeno.blecare.data.http.newRequest;

public class SdkActionRequest {
    /**
     * These fields are not final, so assigning one elsewhere changes what its factory puts in
     * later requests.
     */
    public static String LAST_STEP_TIME = "getLastStepTime";
    public static String LAST_HEART_TIME = "getLastHeartRateTime";
    public static String LAST_SLEEP_TIME = "getLastSleepTime";

    public String action;


    public SdkActionRequest(String action) {
        this.action = action;

    }

    /**
     * Despite its general name, this factory uses the step action.
     */
    public static SdkActionRequest getLastTime() {
        return new SdkActionRequest(LAST_STEP_TIME);
    }

    public static SdkActionRequest getLastHeartTime() {
        return new SdkActionRequest(LAST_HEART_TIME);
    }

    public static SdkActionRequest getLastSleepTime() {
        return new SdkActionRequest(LAST_SLEEP_TIME);
    }
}
