/*
 * Stand-in for the UID band SDK (not served by any registry), package wxz.us.ble: the connection
 * state of a BLEDevice.
 * The SDK and the band are one plain simulation; see wxz.us.ble.central.SimulatedBand.
 */
package wxz.us.ble.listener;

public interface BLEDeviceListener {
    void updateRssi(String deviceId, int rssi);

    void onDisConnected(String deviceId);

    void onConnected(String deviceId);
}
