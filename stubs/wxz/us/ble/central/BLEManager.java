/*
 * Stand-in for the UID band SDK (not served by any registry): the scanner. startScan(seconds)
 * reports each simulated band in range (SimulatedBand) once per scan through
 * ScanListener.onScanResult(0, device, rssi, scanRecord, broadcastId), also bands that come into
 * range while it runs. When the time is up it reports onScanResult(1, null, 0, null, null);
 * stopScan() ends it with onScanResult(2, ...). All reports arrive on the main looper. The
 * phone's Bluetooth adapter is not used.
 */
package wxz.us.ble.central;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import wxz.us.ble.listener.ScanListener;

public class BLEManager {
    public static final int SCAN_FOUND = 0;
    public static final int SCAN_TIMEOUT = 1;
    public static final int SCAN_STOPPED = 2;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<SimulatedBand> mReported = new HashSet<>();
    private volatile ScanListener mScanListener;
    private boolean mScanning;
    private int mScanNumber;

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            end(SCAN_TIMEOUT, true);
        }
    };

    public BLEManager(Context context) {
        // the simulation needs no context
    }

    public void setScanListener(ScanListener listener) {
        mScanListener = listener;
    }

    /** Scans for the given number of seconds (0 or less: until stopScan). */
    public void startScan(int seconds) {
        synchronized (this) {
            mHandler.removeCallbacks(mTimeout);
            mScanning = true;
            mScanNumber++;
            mReported.clear();
            if (seconds > 0) {
                mHandler.postDelayed(mTimeout, seconds * 1000L);
            }
        }
        SimulatedBand.scanStarted(this);
        for (SimulatedBand band : SimulatedBand.inRange()) {
            sight(band);
        }
    }

    public void stopScan() {
        end(SCAN_STOPPED, true);
    }

    /** Reports one band, once per scan. */
    void sight(final SimulatedBand band) {
        final int scan;
        synchronized (this) {
            if (!mScanning || !mReported.add(band)) {
                return;
            }
            scan = mScanNumber;
        }
        SimulatedBand.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BLEManager.this) {
                    if (!mScanning || scan != mScanNumber) {
                        return;
                    }
                }
                ScanListener listener = mScanListener;
                if (listener != null) {
                    listener.onScanResult(SCAN_FOUND, band.getDevice(), band.getRssi(),
                            band.getScanRecord(), band.getBroadcastId());
                }
            }
        });
    }

    /** Ends the scan; report: tell the listener. SimulatedBand.reset() ends scans silently. */
    void end(final int result, boolean report) {
        synchronized (this) {
            if (!mScanning) {
                return;
            }
            mScanning = false;
            mHandler.removeCallbacks(mTimeout);
        }
        SimulatedBand.scanEnded(this);
        if (report) {
            SimulatedBand.post(new Runnable() {
                @Override
                public void run() {
                    ScanListener listener = mScanListener;
                    if (listener != null) {
                        listener.onScanResult(result, null, 0, null, null);
                    }
                }
            });
        }
    }
}
