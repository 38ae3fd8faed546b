package com.daldeno.blecare.ble;

/**
 * Connection state of the band: "disconnected", "connecting" or "connected". Posted as an event,
 * and read by Gson from the device service's state JSON.
 */
public class BLEDeviceState {

    public String state;

    public BLEDeviceState() {
    }

    public BLEDeviceState(String state) {
        this.state = state;
    }
}
