/*
 * Stand-in for the WeChat-protocol band SDK (not served by any registry): a bound band with its
 * current GATT connection (null while not connected).
 */
package fentania.android.buletooth;

import android.bluetooth.BluetoothGatt;

public class DeviceLinker {
    private final Device device;
    private volatile BluetoothGatt gatt;
    /** Set when the band is unbound, so that a reconnect under way does not bring it back. */
    volatile boolean unbound;

    public DeviceLinker(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }
}
