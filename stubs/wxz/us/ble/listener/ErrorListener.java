/*
 * Stand-in for the UID band SDK (not served by any registry), package wxz.us.ble: a band's answer
 * to a command: error 0 acknowledges it, 9 means "log in first", 1 an unknown command, 2 bad data.
 * The SDK and the band are one plain simulation; see wxz.us.ble.central.SimulatedBand.
 */
package wxz.us.ble.listener;

public interface ErrorListener {
    /** errorType is the command the answer belongs to. */
    void onError(String deviceId, int errorType, int error);
}
