/*
 * Request body for the selectDeviceType action, carrying the device type code given to the
 * constructor.
 */
package com.daldeno.blecare.data.http.newRequest;

public class DeviceTypeRequest {
    private static String ACTION = "selectDeviceType";

    public String action = ACTION;
    public int DEVICE_TYPE;

    public DeviceTypeRequest(int deviceType) {
        this.DEVICE_TYPE = deviceType;
    }
}
