/*
 * Plain holder for a device's RFID_ID and MAC strings.
 */
package com.daldeno.blecare.data.db;

public class DeviceResult {
    public String RFID_ID;
    public String MAC;
}
