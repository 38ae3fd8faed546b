/*
 * Stand-in for the WeChat-protocol band SDK (not served by any registry): names a GATT connection
 * state (android.bluetooth.BluetoothProfile.STATE_*) as the service's JSON does.
 */
package fentania.android.buletooth;

import android.bluetooth.BluetoothProfile;

public class DeviceStatus {
    public static String GetStatus(int gattState) {
        switch (gattState) {
            case BluetoothProfile.STATE_CONNECTED:
                return "connected";
            case BluetoothProfile.STATE_CONNECTING:
                return "connecting";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "disconnecting";
            default:
                return "disconnected";
        }
    }
}
