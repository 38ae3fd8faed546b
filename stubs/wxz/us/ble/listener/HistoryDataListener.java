/*
 * Stand-in for the UID band SDK (not served by any registry), package wxz.us.ble: history records
 * (times in epoch ms, values at the same index).
 * The SDK and the band are one plain simulation; see wxz.us.ble.central.SimulatedBand.
 */
package wxz.us.ble.listener;

import java.util.ArrayList;

public interface HistoryDataListener {
    void onHistoryTemperature(String deviceId, ArrayList<Long> time, ArrayList<Float> temperature);

    /** Step records: each time is the end of the period the steps were counted in. */
    void onHistorySprots(String deviceId, ArrayList<Long> time0, ArrayList<Integer> step0);

    void onHistoryLocationAction(String deviceId, ArrayList<Long> time0, ArrayList<Integer[]> locationStatus);

    /** Heart-rate records in bpm; 254 and 255 mean "no reading". */
    void onHistoryHeart(String deviceId, ArrayList<Long> time0, ArrayList<Integer> heart0);

    /** Sleep records: 0 awake, 1 light sleep, 2 and above deep sleep. */
    void onHistoryDetailedSleep(String deviceId, ArrayList<Long> time0, ArrayList<Integer> status);

    void onHistoryTourniquet(String deviceId, ArrayList<Long> time0, ArrayList<Integer[]> status);
}
