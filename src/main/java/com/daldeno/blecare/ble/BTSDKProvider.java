/*
 * Operations the app needs from a Bluetooth SDK backend: device requests, binding and unbinding by
 * device id, a data write whose result goes back to a WebView script function, teardown, and the
 * last known device state.
 */
package com.daldeno.blecare.ble;

import android.webkit.WebView;

public interface BTSDKProvider {
    void sendDeviceIdRequest();

    void sendDeviceInfoRequest();

    void sendSyncDatetimeRequest();

    void sendSportRequest();

    void sendSleepRequest();

    void sendPersonInfoData();

    void sendNotifyData();

    void sendTemperatureRequest();

    void bind(String deviceId);

    void unBindDevice(String deviceId);

    void onSendDate(String userId, String token, String deviceId, final String cardID, String data, final WebView webView, final String scriptClass);

    void destroy();

    BLEDeviceState getDeviceState();
}
