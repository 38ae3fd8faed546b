/*
 * Implements BTSDKProvider on an Android-bound DeviceCollectService. The constructor starts the
 * binding. Once connected, the service is configured with the user id, token and server URL, and
 * its event callbacks are registered. State, Bluetooth and scan callbacks are parsed from JSON and
 * posted as sticky EventBus events, and the latest device state is cached for getDeviceState.
 * Scan, bind and send calls pass JSON request strings built with JsonBuilder to the service, and
 * success is judged by comparing the reply with an exact ok string. onSendDate writes two TLV
 * frames 1.5 seconds apart and reports the result to a page script.
 */
package com.daldeno.blecare.ble;

import fentania.android.buletooth.DeviceCollectService;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.orhanobut.logger.Logger;
import com.daldeno.blecare.App;
import com.daldeno.blecare.R;
import com.daldeno.blecare.data.db.UserInfo;
import com.daldeno.blecare.data.event.BTStateChangeEvent;
import com.daldeno.blecare.data.model.JsonBuilder;
import com.daldeno.blecare.util.UiUtils;
import com.daldeno.devbox.library.Devbox;
import com.daldeno.devbox.library.util.IOUtils;
import com.daldeno.devbox.library.util.Strings;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;

public class FentaniaBTProvider implements BTSDKProvider {
    /**
     * Sent with every bind and unbind request.
     */
    private static final String TICKET = "aikoubluetoothticket";

    /**
     * Static final, so it is computed once when the class loads, from App's base URL at that
     * moment.
     */
    private static final String URL = App.get().getUrl() + "app2018/ServletAppSdkAction";

    /**
     * Null until onServiceConnected runs, and again after onServiceDisconnected or destroy.
     * scanDevice treats null as the signal to rebind.
     */
    private DeviceCollectService mService;

    private boolean isStarted = false;
    //成功连接的设备号
    private String mConnectedDeviceId;
    /**
     * Null until the first state or Bluetooth-off event arrives.
     */
    private BLEDeviceState mDeviceState;
    private ServiceConnection mConnection;

    public FentaniaBTProvider(String userId, String token) {
        initSdk(userId, token);
    }

    public DeviceCollectService getService() {
        return mService;
    }

    /**
     * Binding is asynchronous, and mService stays null until onServiceConnected runs. bind,
     * unBindDevice, onSendDate and sendDeviceInfoRequest use it without a null check, so they need
     * the connection to be up. Each call unbinds and replaces mConnection, so destroy unbinds the
     * only one.
     */
    private void initSdk(String fentaniaId, String fentaniaToken) {
        if (mConnection != null) App.get().unbindService(mConnection);
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                System.out.println("onServiceConnected");
                DeviceCollectService.LocalBinder binder = (DeviceCollectService.LocalBinder) service;
                mService = binder.getService();
                // Configuration runs before the callbacks are registered and before the device
                // library is opened.
                mService.SetConfig(App.get().getString(R.string.app_name), fentaniaId, URL, Devbox.getVersionName(), fentaniaToken);
                // Six callbacks in the SDK's fixed order. Only the second, third and fifth are
                // parsed and posted, as BTStateChangeEvent, BLEDeviceState and BLEScanDevice; the
                // others are only logged.
                mService.RegisterEvent(
                        data -> {
                            Logger.t("bindStateChangeEvnet").json(data);
                        },
                        data -> {
                            postJsonData(data, BTStateChangeEvent.class);
                            Logger.t("bluetoothStateChangeEvnet").json(data);
                        },
                        data -> {
                            postJsonData(data, BLEDeviceState.class);
                            Logger.t("stateChangeEvnet").json(data);
                        },
                        data -> {
                            Logger.t("ReceiveDataEvnet").json(data);
                        },
                        data -> {
                            postJsonData(data, BLEScanDevice.class);
                            Logger.t("scanResultEvnet").json(data);
                        },
                        data -> {
                            Logger.t("serviceResultEvent").d(data);
                        });
                mService.openWXDeviceLib();

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                System.out.println("onServiceDisconnected");
                mService.Release();
                mService = null;
            }
        };
        Intent i = new Intent(App.get(), DeviceCollectService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The ServiceConnection
        // callbacks arrive later on the main thread.
        App.get().bindService(i, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Parses inside fromCallable, posts the object as sticky so subscribers that register later
     * still get the latest value, then updates the cached state. A parse failure is logged, and
     * nothing is posted or cached.
     */
    private <T> void postJsonData(final String data, final Class<T> clazz) {
        Observable.fromCallable(() -> new Gson().fromJson(data, clazz))
                .compose(IOUtils.io())
                .subscribe(obj -> {
                    EventBus.getDefault().postSticky(obj);
                    if (obj instanceof BLEDeviceState) {
                        this.mDeviceState = ((BLEDeviceState) obj);
                    } else if (obj instanceof BTStateChangeEvent
                            && Strings.equals(((BTStateChangeEvent) obj).state, "off")) {
                        mDeviceState = new BLEDeviceState("disconnected");
                    }
                }, e -> Logger.e(e, "parse json failed"));
    }

    public void scanDevice() {
        // With no service, this only rebinds using the stored user's id and token and does not
        // scan. The caller must scan again after the connection comes up. With no stored user,
        // nothing happens.
        if (mService == null) {
            if (App.get().getUserInfo() != null) {
                UserInfo userInfo = App.get().getUserInfo();
                initSdk(userInfo.USER_ID, userInfo.token);
            }
        } else {
            // A failure to reopen the library shows a toast, but the scan below is still started.
            try {
                mService.openWXDeviceLib();
            } catch (Exception e) {
                e.printStackTrace();
                UiUtils.showToast("与服务器通信发生错误，请稍后再试");
            }

            JsonBuilder jsonBuilder = new JsonBuilder("btVersion", "ble");
            mService.startScanWXDevice(jsonBuilder.getJsonString());
        }
    }

    public void stopScan() {
        if (mService != null) {
            mService.stopScanWXDevice();
        }
    }


    @Override
    public BLEDeviceState getDeviceState() {
        return mDeviceState;
    }

    @Override
    public void unBindDevice(String deviceId) {
        // An empty id is ignored and no request is sent.
        if (Strings.isEmpty(deviceId)) return;
        JsonBuilder jsonBuilder = new JsonBuilder("deviceId", deviceId);
        jsonBuilder.put("ticket", TICKET);
        mService.unbindWXDevice(jsonBuilder.getJsonString());
    }

    @Override
    public void bind(String deviceId) {
        // Scanning stops before the bind request is sent.
        mService.stopScanWXDevice();

        JsonBuilder jsonBuilder = new JsonBuilder("deviceId", deviceId);
        jsonBuilder.put("ticket", TICKET);

        String result = mService.bindWXDevice(jsonBuilder.getJsonString());
        // Only this exact reply records the id. Any other reply leaves the previously bound id in
        // place.
        if (result.equals("{\"err_msg\":\"bindWXDevice:ok\"}")) {
            // sendDeviceInfoRequest reads this id.
            mConnectedDeviceId = deviceId;
        }
    }

    /**
     * 先向设备发送 0x80 类型的 data，1.5 秒后再发送 0x81 类型的 cardID，
     * 结果通过 scriptClass 回调给网页
     */
    @Override
    public void onSendDate(String userId, String token, String deviceId, final String cardID, String data, final WebView webView, final String scriptClass) {
        // The timer task captures this builder and reuses it for the second frame with a new
        // base64Data value.
        JsonBuilder jsonBuilder = new JsonBuilder("deviceId", deviceId);
        String base64Data = getTLVdata((byte) 0x80, data);
        jsonBuilder.put("base64Data", base64Data);

        String ret = mService.sendDataToWXDevice(jsonBuilder.getJsonString());
        if (ret.equals("{\"err_msg\":\"sendDataToWXDevice:ok\"}")) {
            // Captured so the delayed send uses the service that exists now, even if destroy
            // clears mService during the 1.5 seconds.
            final DeviceCollectService service = mService;
            final Timer timer = new Timer();
            // A new Timer is created per call and ends after its one task. The second send runs on
            // the timer thread, and the page is notified through WebView.post.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the task ends the timer's thread once this single run
                    // finishes.
                    timer.cancel();
                    String base64Data = getTLVdata((byte) 0x81, cardID);
                    jsonBuilder.put("base64Data", base64Data);

                    String ret = service.sendDataToWXDevice(jsonBuilder.getJsonString());
                    if (ret.equals("{\"err_msg\":\"sendDataToWXDevice:ok\"}")) {
                        WriteToShouHuanCallback(true, webView, scriptClass);
                    } else {
                        WriteToShouHuanCallback(false, webView, scriptClass);
                    }
                }
            }, 1500);
        } else {
            // If the first frame fails, false is reported at once and the second frame is never
            // sent.
            WriteToShouHuanCallback(false, webView, scriptClass);
        }
    }

    /**
     * 回调方法，如果事件信息写入成功/失败，返回给回调内容true/false
     *
     * @param success
     */
    public void WriteToShouHuanCallback(final boolean success, final WebView webView, final String json_callback) {
        // This can be called from the timer thread, so loadUrl is posted to the WebView's own
        // thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    // For example, json_callback "onWrite" with success loads
                    // javascript:onWrite(true).
                    webView.loadUrl("javascript:" + json_callback + "(" + true + ")");
                } else {
                    webView.loadUrl("javascript:" + json_callback + "(" + false + ")");
                }
            }
        });
    }

    /**
     * TLV编码方式处理
     */
    private String getTLVdata(byte sType, String pData) {
        try {
            // Payload bytes are GBK-encoded before framing.
            byte[] dByte = pData.getBytes("GBK");
            byte[] sTypeByte = new byte[1];
            sTypeByte[0] = sType;
            // The frame is one type byte, a two-byte big-endian length, then the payload. Example:
            // type 0x81 with "12" gives 81 00 02 31 32, which is then Base64-encoded.
            byte[] sLengthByte = shortToByte((short) dByte.length);
            byte[] resultByte = new byte[sTypeByte.length + sLengthByte.length + dByte.length];
            System.arraycopy(sTypeByte, 0, resultByte, 0, sTypeByte.length);
            System.arraycopy(sLengthByte, 0, resultByte, sTypeByte.length, sLengthByte.length);
            System.arraycopy(dByte, 0, resultByte, sTypeByte.length + sLengthByte.length, dByte.length);
            return Strings.encodeBase64(resultByte);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // The caller receives null if the GBK charset is unavailable.
            return null;
        }
    }

    /**
     * 释放服务并解除绑定
     */
    @Override
    public void destroy() {
        // The service is released and cleared before unbinding. Exceptions are swallowed,
        // including Android's error for unbinding a connection that is not registered.
        try {
            if (mService != null) {
                mService.Release();
                mService = null;
            }
            App.get().unbindService(mConnection);
        } catch (Exception ignored) {
        }
    }


    @Override
    public void sendDeviceInfoRequest() {
        // Uses the id saved by the last successful bind, so nothing is sent before a bind
        // succeeds.
        String deviceId = mConnectedDeviceId;
        if (!Strings.isEmpty(deviceId)) {
            JsonBuilder jsonBuilder = new JsonBuilder("rfid_id", deviceId);
            // The request is the single byte 'a' in Base64, keyed by rfid_id rather than deviceId.
            String base64Data = Strings.encodeBase64(new byte[]{'a'});
            jsonBuilder.put("base64Data", base64Data);
            mService.sendDataToWXDevice(jsonBuilder.getJsonString());
        }
    }

    /**
     * This and the other request methods below do nothing in this provider.
     */
    @Override
    public void sendDeviceIdRequest() {

    }

    @Override
    public void sendSyncDatetimeRequest() {

    }

    @Override
    public void sendSportRequest() {

    }

    @Override
    public void sendSleepRequest() {

    }

    @Override
    public void sendPersonInfoData() {

    }

    @Override
    public void sendNotifyData() {

    }

    @Override
    public void sendTemperatureRequest() {

    }

    /**
     * short类型转换为长度为2的byte数组（高位在前）
     *
     * @param s short integer to be converted
     * @return two-element byte array corresponding the input parameter
     */
    public static byte[] shortToByte(short s) {

        // Fills b low byte first, then reverses it into ret. Example: 300 (0x012C) gives b =
        // [0x2C, 0x01] and ret = [0x01, 0x2C].
        byte[] ret = new byte[2];
        byte[] b = new byte[2];
        Integer integer = s & 0xFF;
        b[0] = integer.byteValue();
        s = (short) (s >> 8);
        integer = s & 0xFF;
        b[1] = integer.byteValue();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = b[ret.length - i - 1];
        }
        return ret;
    }
}
