/*
 * Stand-in for the UID band SDK (not served by any registry): the handle of one band as a scan
 * hands it out. connect/disconnect/write go to the simulated band behind it (SimulatedBand), whose
 * answers come back through the listeners set here, on the main looper.
 */
package wxz.us.ble.central;

import wxz.us.ble.listener.BLEDeviceListener;
import wxz.us.ble.listener.ErrorListener;
import wxz.us.ble.listener.HistoryDataListener;
import wxz.us.ble.listener.OtherDataListener;
import wxz.us.ble.listener.RealtimeDataListener;

public class BLEDevice {
    private final SimulatedBand mBand;
    private volatile BLEDeviceListener mDeviceListener;
    private volatile OtherDataListener mOtherDataListener;
    private volatile HistoryDataListener mHistoryDataListener;
    private volatile RealtimeDataListener mRealtimeDataListener;
    private volatile ErrorListener mErrorListener;

    BLEDevice(SimulatedBand band) {
        mBand = band;
    }

    public void setBLEDeviceListener(BLEDeviceListener listener) {
        mDeviceListener = listener;
    }

    public void setOtherDataListener(OtherDataListener listener) {
        mOtherDataListener = listener;
    }

    public void setHistoryDataListener(HistoryDataListener listener) {
        mHistoryDataListener = listener;
    }

    public void setRealtimeDataListener(RealtimeDataListener listener) {
        mRealtimeDataListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        mErrorListener = listener;
    }

    /**
     * Connects to the band: onConnected follows when it is in range; otherwise the connection is
     * made as soon as it comes into range. Does nothing when already connected.
     */
    public void connect() {
        mBand.connectRequest();
    }

    /** Closes the connection; onDisConnected follows when there was one. */
    public void disconnect() {
        mBand.disconnectRequest();
    }

    /**
     * Sends one command to the band. length is kept with the command as the caller gives it (it
     * is not always data.length); the band reads data.
     */
    public void write(int length, int cmd, byte[] data) {
        mBand.receive(length, cmd, data);
    }

    SimulatedBand band() {
        return mBand;
    }

    BLEDeviceListener deviceListener() {
        return mDeviceListener;
    }

    OtherDataListener otherDataListener() {
        return mOtherDataListener;
    }

    HistoryDataListener historyDataListener() {
        return mHistoryDataListener;
    }

    RealtimeDataListener realtimeDataListener() {
        return mRealtimeDataListener;
    }

    ErrorListener errorListener() {
        return mErrorListener;
    }
}
