/*
 * Stand-in for the UID band SDK (not served by any registry), package wxz.us.ble: live values (the
 * simulation pushes onRealtimeSports once real-time mode is on).
 * The SDK and the band are one plain simulation; see wxz.us.ble.central.SimulatedBand.
 */
package wxz.us.ble.listener;

public interface RealtimeDataListener {
    void onRealtimePressure(String deviceId, float diastolic, float systolic, float pulse);

    void onRawHearRatePeakPointer(String deviceId, byte[] pointer);

    void onRealRawHearrate(String deviceId, byte[] heartRate);

    void onRealtimeTemperature(String deviceId, float temperature);

    /** Steps counted in the band's current hour, with their kcal and metres. */
    void onRealtimeSports(String deviceId, int step, int cal, int distance);

    void onRealtimeHearts(String deviceId, int heartRate);

    void onRecentSleep(String deviceId, int[] a, int[] b, int[] c);

    void onRealRawHearRatePeak(String deviceId, String peak);

    void onRealRawEulerangles(String deviceId, int group, int pitch, int yaw, int roll);

    void onRealRawAcceleration(String deviceId, int x, int y, int z);

    void onRealLocationAction(String deviceId, int location, int action);

    void onRealElectricity(String deviceId, int electricity);

    void onRealAllHealthData(String deviceId, int a, int b, int c, int d, int e);
}
