/*
 * Stand-in for the UID band SDK (not served by any registry), package wxz.us.ble: login and
 * settings answers (the simulation sends onLogin only).
 * The SDK and the band are one plain simulation; see wxz.us.ble.central.SimulatedBand.
 */
package wxz.us.ble.listener;

import java.util.ArrayList;

public interface OtherDataListener {
    void onLogin(String deviceId, boolean valid);

    void onSendImageAndFontsResult(String deviceId, int result, int imageResultStatus, int fontsResultStatus);

    void onFunction(String deviceId, int functions, int heartMeasureInterval, int bloodO2MeasureInterval,
                    int keepActivity, int temperatureWarn, int temperatureWarnValue);

    void onDelbound(String deviceId, boolean isDelBound);

    void onbound(String deviceId, boolean isBounded);

    void onFall(String deviceId, int times);

    void onAlarmList(String deviceId, ArrayList<int[]> alarms);
}
