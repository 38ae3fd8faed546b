/*
 * Stand-in for the UID band SDK (not served by any registry), package wxz.us.ble: what BLEManager
 * reports a scan to.
 * The SDK and the band are one plain simulation; see wxz.us.ble.central.SimulatedBand.
 */
package wxz.us.ble.listener;

import wxz.us.ble.central.BLEDevice;

public interface ScanListener {
    /**
     * result 0: one sighting of bleDevice with its signal strength, raw advertisement and its
     * broadcast data as a hex string (the band's id at characters 8-15, little-endian).
     * Any other result: the scan has ended (1 = time is up, 2 = stopped); the other arguments are
     * then null or 0.
     */
    void onScanResult(int result, BLEDevice bleDevice, int rssi, byte[] scanRecord, String broadcastId);
}
