/*
 * Holds a device's name and address as public fields. equals accepts the same instance, or another
 * device with equal name and equal address.
 */
package com.daldeno.blecare.ble;

public class BLEDevice {
    public String deviceName;
    public String deviceAddress;

    public BLEDevice() {

    }

    public BLEDevice(String name, String address) {
        deviceAddress = address;
        deviceName = name;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) ||
                (deviceName.equals(((BLEDevice) obj).deviceName) &&
                        deviceAddress.equals(((BLEDevice) obj).deviceAddress));
    }
}
