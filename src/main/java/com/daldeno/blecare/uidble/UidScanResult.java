package com.daldeno.blecare.uidble;

import wxz.us.ble.central.BLEDevice;

/**
 * One band found by a scan: its decimal id and the SDK device to connect to.
 */
public class UidScanResult {
    private String id;
    private BLEDevice device;

    public UidScanResult(String id, BLEDevice device) {
        this.id = id;
        this.device = device;
    }

    public String getId() {
        return id;
    }

    public BLEDevice getDevice() {
        return device;
    }
}
