/*
 * Carries a single UidScanResult as an event object; the held device can be read or replaced
 * later.
 */
package com.daldeno.blecare.uidble;

public class ScanResultEvent {
    private UidScanResult device;

    public ScanResultEvent(UidScanResult device) {
        this.device = device;
    }

    public UidScanResult getDevice() {
        return device;
    }

    public void setDevice(UidScanResult device) {
        this.device = device;
    }
}
