/*
 * Drives a Bluetooth device through the wxz BLEManager: it scans for advertisers, derives a
 * numeric id from each broadcast id, connects to the requested one and reconnects on every drop
 * unless unBind started it. Commands go out through write, and the single action field records the
 * last command so the ErrorListener, on error code 0, can send the next one; after connecting, the
 * chain runs login, setTime, setHeartTimer and openRealTimeStep. transSteps, transHeart and
 * transSleep each fetch a last-upload time over HTTP, move the device's history index to that
 * hour, request the history and hand the records and the handler to a transfer thread. The handler
 * schedules transHeart on what 1 and transSleep on what 2, each 5 seconds later, and clears
 * isUploading on what 3.
 */
package com.daldeno.blecare.uidble;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.daldeno.blecare.App;
import com.daldeno.blecare.data.db.UserInfo;
import com.daldeno.blecare.data.http.HttpResult;
import com.daldeno.blecare.data.http.SdkApi;
import com.daldeno.blecare.data.http.newRequest.SdkActionRequest;
import com.daldeno.blecare.uidble.thread.HeartTransThread;
import com.daldeno.blecare.uidble.thread.SleepTransThread;
import com.daldeno.blecare.uidble.thread.StepTransThread;
import com.daldeno.devbox.library.util.Strings;
import com.daldeno.devbox.library.util.http.Http;
import com.us.Utils.UtilsTools;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import wxz.us.ble.central.BLEDevice;
import wxz.us.ble.central.BLEManager;
import wxz.us.ble.listener.BLEDeviceListener;
import wxz.us.ble.listener.ErrorListener;
import wxz.us.ble.listener.HistoryDataListener;
import wxz.us.ble.listener.OtherDataListener;
import wxz.us.ble.listener.RealtimeDataListener;
import wxz.us.ble.listener.ScanListener;

public class UidBTProvider implements UidSDKProvider {
    private Activity activity;
    private BLEDevice mDevice;
    private BLEManager ble;
    /**
     * Set true only after the device accepts login in onLogin, not on onConnected; writeShouHuan
     * refuses to write while it is false.
     */
    private boolean isConnect;
    private boolean isUploading;
    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates this provider; it is also passed to each transfer thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // what 1 starts the heart upload 5 seconds later.
                case 1:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            transHeart();
                        }
                    }, 5000);
                    break;
                // what 2 starts the sleep upload 5 seconds later.
                case 2:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            transSleep();
                        }
                    }, 5000);
                    break;
                // what 3 ends an upload; each failed last-time request sends it.
                case 3:
                    isUploading = false;
                    break;
            }
        }
    };
    /**
     * Timestamps and values of the latest history batch, kept as parallel lists: index i of
     * stepArray pairs with index i of stepCountArray, and likewise for heart and sleep. The same
     * list objects are refilled on every batch.
     */
    private ArrayList<Long> stepArray;
    private ArrayList<Integer> stepCountArray;
    /**
     * The heart lists also feed SleepTransThread, which is why the sleep upload reads heart
     * history before sleep history.
     */
    private ArrayList<Long> heartArray;
    private ArrayList<Integer> heartRateArray;
    private ArrayList<Long> sleepArray;
    private ArrayList<Integer> sleepStatusArray;
    /**
     * Latest step count from onRealtimeSports; passed to StepTransThread together with the step
     * history.
     */
    private int realTimeStep;
    /**
     * Last-upload times from the server, in the "year-month-day hour" form that the move methods
     * parse.
     */
    private String mStartStepTime;
    private String mStartHeartTime;
    private String mStartSleepTime;
    private boolean isScan = false;
    /**
     * Every device seen while scanning, one entry per derived id; connect looks here first so it
     * can skip a scan.
     */
    private List<UidScanResult> mBleList;
    /**
     * Id the scan listener waits for while action is ACTION_CONNECT.
     */
    private String mId;
    /**
     * Last command sent, or 0 when idle; the scan listener, onDisConnected, onHistoryHeart and the
     * error listener all branch on it, so each command method sets it before writing.
     */
    private int action = 0;
    /**
     * Values for action, grouped by data: the 10s for steps, the 20s for hearts and the 30s for
     * sleep, with the sleep upload's own heart steps at 33 and 34.
     */
    private static int ACTION_SCAN = 1;
    private static int ACTION_CONNECT = 2;
    private static int ACTION_SETTIME = 3;
    private static int ACTION_HEART_TIMER = 4;
    private static int ACTION_OPEN_REALTIME = 5;
    private static int ACTION_DISCONNERT = 6;
    private static int ACTION_GET_STEPS = 11;
    private static int ACTION_MOVE_STEP_INDEX = 10;
    private static int ACTION_INIT_STEP_INDEX = 12;
    private static int ACTION_GET_HEARTS = 21;
    private static int ACTION_MOVE_HEART_INDEX = 20;
    private static int ACTION_GET_SLEEP = 31;
    private static int ACTION_MOVE_SLEEP_INDEX = 30;
    private static int ACTION_INIT_HEART_INDEX = 22;
    private static int ACTION_INIT_SLEEP_INDEX = 32;
    private static int ACTION_SLEEP_MOVE_HEART_INDEX = 33;
    private static int ACTION_SLEEP_GET_HEART = 34;
    private static int bindCmd = 33, unbindCmd = 34;
    private static int loginCmd = 35;
    private static int setTimeCmd = 1;

    public UidBTProvider(Activity activity) {
        super();
        this.activity = activity;
        stepArray = new ArrayList<>();
        stepCountArray = new ArrayList<>();
        heartArray = new ArrayList<>();
        heartRateArray = new ArrayList<>();
        sleepArray = new ArrayList<>();
        sleepStatusArray = new ArrayList<>();
        mBleList = new ArrayList<>();
        initBleManager(activity);
    }

    /**
     * Linear search by id; keeps mBleList free of duplicate ids when a device advertises again and
     * again.
     */
    private boolean isContains(UidScanResult result, List<UidScanResult> list) {
        for (int i = 0; i < list.size(); i++) {
            if (result.getId().equals(list.get(i).getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces any earlier manager and attaches the shared scanListener; the constructor, connect
     * and startScan all call it.
     */
    private void initBleManager(Activity activity) {
        ble = new BLEManager(activity);
        ble.setScanListener(scanListener);
    }

    private ScanListener scanListener = new ScanListener() {
        @Override
        public void onScanResult(int result, BLEDevice bleDevice, int rssi,
                                 byte[] scanRecord, String broadcastId) {
            // A non-zero result clears isScan, so a later stopScan will not call the manager.
            if (result == 0) {
                String pId;
                // Broadcasts with no id, or whose id begins with five f's, are ignored and reach
                // neither the list nor the event bus.
                if (!Strings.isEmpty(broadcastId) && !broadcastId.startsWith("fffff")) {
                    pId = getID(broadcastId);
                    UidScanResult scResult = new UidScanResult(pId, bleDevice);
                    if (!isContains(scResult, mBleList)) {
                        mBleList.add(scResult);
                    }
                    // In scan mode every accepted broadcast is posted, including repeats of a
                    // device already in the list.
                    if (action == ACTION_SCAN) {
                        EventBus.getDefault().post(scResult);
                    }
                    // In connect mode the first broadcast whose derived id equals mId stops the
                    // scan and starts the connection.
                    if (action == ACTION_CONNECT) {
                        if (mId.equals(pId)) {
                            stopScan();
                            initBle(bleDevice);
                        }
                    }
                }
            } else {
                isScan = false;
            }
        }
    };

    /**
     * Replaces mDevice and attaches all four listeners before calling connect, so the connect and
     * login callbacks below handle the outcome.
     */
    private void initBle(BLEDevice bleDevice) {
        mDevice = bleDevice;
        mDevice.setBLEDeviceListener(new BLEDeviceListener() {
            @Override
            public void updateRssi(String deviceId, final int rssi) {
                // nothing to do
            }

            @Override
            public void onDisConnected(String deviceId) {
                // 断开连接
                isConnect = false;
                EventBus.getDefault().post(new UidStateEvent("disconnected"));
                // Any disconnect except one started by unBind triggers an immediate reconnect;
                // unBind also nulls mDevice, which blocks the reconnect as well.
                if (action == ACTION_DISCONNERT) {
                    action = 0;
                } else {
                    // 自动重连
                    if (mDevice != null) {
                        mDevice.connect();
                    }
                }
            }

            // A link alone does not set isConnect; the login reply in onLogin does.
            @Override
            public void onConnected(String deviceId) {
                // 已连接
                login();
            }
        });
        mDevice.setOtherDataListener(new OtherDataListener() {
            @Override
            public void onLogin(String deviceId, boolean valid) {
                // An invalid login leaves isConnect false and sends nothing further.
                if (valid) {
                    EventBus.getDefault().post(new UidStateEvent("connected"));
                    isConnect = true;
                    // Starts the setup chain that onError carries on: setTime, then setHeartTimer,
                    // then openRealTimeStep.
                    setTime();
                }
            }

            @Override
            public void onSendImageAndFontsResult(String deviceId, int result,
                                                  int imageResultStatus, int fontsResultStatus) {
            }

            @Override
            public void onFunction(String deviceId, int functions, int heartMeasureInterval,
                                   int bloodO2MeasureInterval, int keepActivity,
                                   int temperatureWarn, int temperatureWarnValue) {
            }

            @Override
            public void onDelbound(String deviceId, boolean isDelBound) {
                //解绑回调，状态，是否成功
            }

            @Override
            public void onbound(String deviceId, boolean isBounded) {
                //绑定回调，状态，是否成功
            }

            @Override
            public void onFall(String deviceId, int times) {
                //摔倒呼救回调
            }

            @Override
            public void onAlarmList(String deviceId, ArrayList<int[]> alarms) {
                //闹钟列表
            }
        });
        mDevice.setHistoryDataListener(new HistoryDataListener() {
            @Override
            public void onHistoryTemperature(String deviceId, ArrayList<Long> time, ArrayList<Float> temperature) {
            }

            // initStepIndex is written before the batch is copied, and its acknowledgement returns
            // action to 0. The thread receives the shared lists, the server's last step time and
            // the latest real-time step count.
            @Override
            public void onHistorySprots(String deviceId, ArrayList<Long> time0,
                                        ArrayList<Integer> step0) {
                // 历史运动数据
                initStepIndex();
                stepArray.clear();
                stepCountArray.clear();
                stepArray.addAll(time0);
                stepCountArray.addAll(step0);
                new StepTransThread(mStartStepTime, realTimeStep, stepArray, stepCountArray, handler).start();
            }

            @Override
            public void onHistoryLocationAction(String deviceId, ArrayList<Long> time0,
                                                ArrayList<Integer[]> locationStatus) {
            }

            // One heart reply serves two paths: during the sleep upload (ACTION_SLEEP_GET_HEART)
            // the records are only kept for SleepTransThread and the sleep index is moved next;
            // otherwise the heart index is reset and the records are uploaded.
            @Override
            public void onHistoryHeart(String deviceId, ArrayList<Long> time0,
                                       ArrayList<Integer> heart0) {
                // 历史心跳数据
                heartArray.clear();
                heartRateArray.clear();
                heartArray.addAll(time0);
                heartRateArray.addAll(heart0);
                if (action == ACTION_SLEEP_GET_HEART) {
                    action = 0;
                    moveSleepIndex(mStartSleepTime);
                } else {
                    initHeartIndex();
                    new HeartTransThread(mStartHeartTime, heartArray, heartRateArray, handler).start();
                }
            }

            // Resetting the sleep index sets ACTION_INIT_SLEEP_INDEX, whose acknowledgement also
            // resets the heart index. The heart lists passed here are the ones filled by the heart
            // read just before this sleep read.
            @Override
            public void onHistoryDetailedSleep(String deviceId, ArrayList<Long> time0,
                                               ArrayList<Integer> status) {
                // 历史睡眠数据
                initSleepIndex();
                sleepArray.clear();
                sleepStatusArray.clear();
                sleepArray.addAll(time0);
                sleepStatusArray.addAll(status);
                new SleepTransThread(mStartSleepTime, sleepArray, sleepStatusArray, heartArray,
                        heartRateArray, handler).start();
            }

            @Override
            public void onHistoryTourniquet(String deviceId, ArrayList<Long> time0,
                                            ArrayList<Integer[]> status) {
            }
        });
        mDevice.setRealtimeDataListener(new RealtimeDataListener() {
            @Override
            public void onRealtimePressure(String deviceId, float diastolic, float systolic,
                                           float pulse) {

            }

            @Override
            public void onRawHearRatePeakPointer(String deviceId, byte[] pointer) {

            }

            @Override
            public void onRealRawHearrate(String deviceId, byte[] heartRate) {
            }

            @Override
            public void onRealtimeTemperature(String deviceId, float temperature) {
                // 测量体温
            }

            // Only the step count is kept; cal and distance are dropped.
            @Override
            public void onRealtimeSports(final String deviceId, final int step, final int cal,
                                         final int distance) {
                //实时计步数据
                realTimeStep = step;
            }

            @Override
            public void onRealtimeHearts(String deviceId, int heartRate) {
                //实时获取心跳
            }

            @Override
            public void onRecentSleep(String deviceId, int[] a, int[] b, int[] c) {

            }

            @Override
            public void onRealRawHearRatePeak(String deviceId, String peak) {

            }

            @Override
            public void onRealRawEulerangles(String deviceId, int group, int pitch, int yaw, int roll) {

            }

            @Override
            public void onRealRawAcceleration(String deviceId, int x, int y, int z) {

            }

            @Override
            public void onRealLocationAction(String deviceId, int location, int action) {

            }

            @Override
            public void onRealElectricity(String deviceId, int electricity) {

            }

            @Override
            public void onRealAllHealthData(String deviceId, int a, int b, int c, int d, int e) {

            }
        });
        // The device acknowledges commands here: error 0 advances the chain according to the
        // current action, error 9 re-sends login, and other codes are ignored, leaving action as
        // it was.
        mDevice.setErrorListener(new ErrorListener() {
            @Override
            public void onError(String deviceId, int errorType, int error) {
                if (error == 9) {
                    login();
                }
                if (error == 0) {
                    // Setup chain: setTime acknowledged, then setHeartTimer, then
                    // openRealTimeStep, then idle.
                    if (action == ACTION_SETTIME) {
                        setHeartTimer();
                    } else if (action == ACTION_HEART_TIMER) {
                        openRealTimeStep();
                    } else if (action == ACTION_OPEN_REALTIME) {
                        action = 0;
                    } else if (action == ACTION_MOVE_STEP_INDEX) {
                        action = 0;
                        getSteps();
                    } else if (action == ACTION_INIT_STEP_INDEX) {
                        action = 0;
                    } else if (action == ACTION_SLEEP_MOVE_HEART_INDEX) {
                        action = 0;
                        //心率偏移成功回调，进行心率获取命令
                        getHearts(true);
                    } else if (action == ACTION_MOVE_SLEEP_INDEX) {
                        //睡眠偏移成功回调，进行睡眠命令
                        getSleeps();
                    } else if (action == ACTION_MOVE_HEART_INDEX) {
                        action = 0;
                        //心率偏移成功回调，进行心率获取命令
                        getHearts(false);
                    } else if (action == ACTION_INIT_HEART_INDEX) {
                        action = 0;
                    } else if (action == ACTION_INIT_SLEEP_INDEX) {
                        initHeartIndex();
                    }
                }
            }
        });
        mDevice.connect();
    }

    /**
     * An empty id is ignored. A device already in mBleList is connected at once; otherwise a scan
     * runs and scanListener connects when the id appears.
     */
    public void connect(String id) {
        if (Strings.isEmpty(id)) {
            return;
        }
        action = ACTION_CONNECT;
        mId = id;
        // Rebuilds the manager every time, so connect also works after clear has set ble to null.
        initBleManager(activity);
        BLEDevice dv = getDevice(id);
        if (dv == null) {
            if (ble != null) {
                // 开始扫描
                isScan = true;
                ble.startScan(30);
            }
        } else {
            // Reset so the scan listener does not try to connect to this id again.
            action = 0;
            initBle(dv);
        }
    }

    /**
     * Returns null when the id has not been seen since mBleList was last cleared.
     */
    private BLEDevice getDevice(String id) {
        BLEDevice d = null;
        for (int i = 0; i < mBleList.size(); i++) {
            String resultId = mBleList.get(i).getId();
            if (resultId.equals(id)) {
                d = mBleList.get(i).getDevice();
                break;
            }
        }
        return d;
    }

    /**
     * isUploading stays true until the handler receives what 3, which a failed time request also
     * sends.
     */
    public void transSteps() {
        if (mDevice == null) {
            return;
        }
        isUploading = true;
        UserInfo user = App.get().getUserInfo();
        Http.createRetroService(SdkApi.class)
                .getLastTime(App.get().getSdkVerifyUrl(user), SdkActionRequest.getLastTime())
                .map(new HttpResult.Handler<JsonObject>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        handler.sendEmptyMessage(3);
                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        // LAST_TIME must be present: Gson's get returns null for a missing key,
                        // and getAsString then fails.
                        String time = jsonObject.get("LAST_TIME").getAsString();
                        mStartStepTime = time;
                        // mStartStepTime is saved first because onHistorySprots later hands it to
                        // StepTransThread.
                        moveStepIndex(time);
                    }
                });
    }

    /**
     * Same flow as transSteps for heart data, without touching isUploading; handler message 1
     * starts it.
     */
    public void transHeart() {
        if (mDevice == null) {
            return;
        }
        UserInfo user = App.get().getUserInfo();
        Http.createRetroService(SdkApi.class)
                .getLastHeartTime(App.get().getSdkVerifyUrl(user), SdkActionRequest.getLastHeartTime())
                .map(new HttpResult.Handler<JsonObject>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        handler.sendEmptyMessage(3);
                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        String time = jsonObject.get("LAST_TIME").getAsString();
                        mStartHeartTime = time;
                        moveHeartIndex(mStartHeartTime, false);
                    }
                });
    }

    /**
     * Moves the heart index, not the sleep index, to the last sleep time: the sleep upload reads
     * heart history first, and onHistoryHeart then moves the sleep index to mStartSleepTime.
     */
    public void transSleep() {
        if (mDevice == null) {
            return;
        }
        UserInfo user = App.get().getUserInfo();
        Http.createRetroService(SdkApi.class)
                .getLastSleepTime(App.get().getSdkVerifyUrl(user), SdkActionRequest.getLastSleepTime())
                .map(new HttpResult.Handler<JsonObject>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        handler.sendEmptyMessage(3);
                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        String time = jsonObject.get("LAST_TIME").getAsString();
                        mStartSleepTime = time;
                        moveHeartIndex(mStartSleepTime, true);
                    }
                });
    }

    /**
     * Each scan rebuilds the manager; results go to the event bus because action is ACTION_SCAN.
     */
    public void startScan() {
        action = ACTION_SCAN;
        isScan = true;
        initBleManager(activity);
        ble.startScan(60);
    }


    /**
     * Acts only while isScan is true, so after clear, which resets isScan, it does not touch the
     * null manager.
     */
    public void stopScan() {
        if (isScan) {
            ble.stopScan();
            isScan = false;
        }
    }

    /**
     * Sends the name with command 41 and, 2 seconds later, studentId with command 42, then calls
     * the page's JavaScript function with true. true only means both writes were issued, with no
     * device acknowledgement. Without a connection it reports false and writes nothing. The
     * callback runs only if isCallbackName accepts it.
     */
    public void writeShouHuan(final String studentId, String name, final String callback, final WebView webView) {
        final boolean validCallback = isCallbackName(callback);
        if (!isConnect) {
            if (validCallback) {
                // loadUrl goes through webView.post so it runs on the WebView's thread.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + callback + "(false)");
                    }
                });
            }
            return;
        }
        // The name goes out as little-endian UTF-16 from getNameBytes with a fixed length of 8;
        // studentId below uses the platform default charset.
        write(8, 41, getNameBytes(name));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                byte[] by = studentId.getBytes();
                write(16, 42, by);
                if (!validCallback) {
                    return;
                }
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + callback + "(true)");
                    }
                });
            }
        }, 2000);
    }

    /**
     * Accepts only dotted identifiers such as "app.onDone": each part must be a Java identifier.
     * The -1 split limit keeps empty parts, so "a.", ".a" and "a..b" fail, as does "f()" or
     * anything with quotes or spaces.
     */
    private static boolean isCallbackName(String name) {
        if (Strings.isEmpty(name)) {
            return false;
        }
        for (String part : name.split("\\.", -1)) {
            if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                if (!Character.isJavaIdentifierPart(part.charAt(i))
                        || Character.isIdentifierIgnorable(part.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Drops the command silently when no device is set; by then the caller has already changed
     * action.
     */
    public void write(int length, int cmd, byte[] data) {
        if (mDevice == null) {
            return;
        }
        mDevice.write(length, cmd, data);
    }

    /**
     * Takes characters 8 to 15, reverses their byte pairs and reads them as hex, returning
     * decimal. If those characters are "78563412", the result is "305419896" (0x12345678). Needs
     * at least 16 characters; the value is read unsigned, up to FFFFFFFF.
     */
    private String getID(String broadcastId) {
        String id = broadcastId.substring(8, 16);
        String byte0 = id.substring(0, 2);
        String byte1 = id.substring(2, 4);
        String byte2 = id.substring(4, 6);
        String byte3 = id.substring(6, 8);
        String result = byte3 + byte2 + byte1 + byte0;
        result = Long.parseLong(result, 16) + "";
        return result;
    }

    /**
     * action is set before disconnect so onDisConnected sees ACTION_DISCONNERT, skips the
     * reconnect and returns action to 0.
     */
    public void unBind() {
        action = ACTION_DISCONNERT;
        if (mDevice != null) {
            mDevice.disconnect();
        }
        mDevice = null;
    }

    /**
     * Stops a running scan on the current manager before clear drops the manager.
     */
    public void destroy() {
        if (isScan) {
            ble.stopScan();
        }
        clear();
    }

    /**
     * After clear, ble is null until startScan or connect rebuilds it, and no scan is taken as
     * running. mBleList is emptied only when a device was set.
     */
    public void clear() {
        isConnect = false;
        isScan = false;
        ble = null;
        if (mDevice != null) {
            mDevice.disconnect();
            mBleList.clear();
            mDevice = null;
        }
    }

    /**
     * Sent after connecting and again on error code 9; onLogin reports whether the device accepted
     * it.
     */
    @Override
    public void login() {
        byte[] by = new byte[]{1, 35, 69, 103, -119, -85, -51, -17, -2, -36, -70, -104, 118, 84, 50, 16};//校验码
        write(by.length, 36, by);
    }

    /**
     * Writes the current time as built by UtilsTools.nowTimeToBytes; its acknowledgement leads to
     * setHeartTimer.
     */
    @Override
    public void setTime() {
        action = ACTION_SETTIME;
        byte[] by = UtilsTools.nowTimeToBytes();
        write(by.length, setTimeCmd, by);
    }

    /**
     * Writes the single byte 15 with command 8; its acknowledgement leads to openRealTimeStep.
     */
    @Override
    public void setHeartTimer() {
        action = ACTION_HEART_TIMER;
        byte[] by = new byte[]{15};
        write(by.length, 8, by);
    }

    /**
     * Its acknowledgement ends the setup chain by returning action to 0.
     */
    @Override
    public void openRealTimeStep() {
        action = ACTION_OPEN_REALTIME;
        byte[] by = new byte[]{0x01};
        write(by.length, 0x31, by);
    }

    /**
     * onError has no branch for ACTION_GET_STEPS; the reply comes back through onHistorySprots.
     */
    @Override
    public void getSteps() {
        action = ACTION_GET_STEPS;
        //步数获取，占位1B
        byte[] by = new byte[]{0x01};
        write(by.length, 0x35, by);
    }

    /**
     * The flag only chooses the action value, which onHistoryHeart uses to decide whether the
     * batch is uploaded or kept for the sleep upload.
     */
    @Override
    public void getHearts(boolean sleep) {
        //心跳获取，占位1B
        if (sleep) {
            action = ACTION_SLEEP_GET_HEART;
        } else {
            action = ACTION_GET_HEARTS;
        }
        byte[] by = new byte[]{0x01};
        write(by.length, 0x43, by);
    }

    @Override
    public void getSleeps() {
        action = ACTION_GET_SLEEP;
        //睡眠获取，占位1B
        byte[] by = new byte[]{0x01};
        write(by.length, 0x34, by);
    }

    /**
     * Expects "year-month-day hour" with one space; the part after the space is parsed as a
     * whole-number hour, so "09" gives 9, while "09:30" throws NumberFormatException. The date
     * parts are parsed as year, month and day in that order.
     */
    @Override
    public void moveStepIndex(String time) {
        action = ACTION_MOVE_STEP_INDEX;
        //偏移量写入
        String[] timeStrings = time.split(" ");
        String hour = timeStrings[1];
        if (hour.startsWith("0")) {
            hour = hour.substring(1, hour.length());
        }
        String[] date = timeStrings[0].split("-");
        byte[] by = UtilsTools.record_date(Integer.parseInt(date[0]), Integer.parseInt(date[1]),
                Integer.parseInt(date[2]), Integer.parseInt(hour));
        write(by.length, 0x32, by);
    }

    /**
     * Same parsing as moveStepIndex, written with command 0x49, which initHeartIndex also uses;
     * sleep picks the action, so onError reads hearts for either the sleep upload or the heart
     * upload.
     */
    @Override
    public void moveHeartIndex(String time, boolean sleep) {
        if (sleep) {
            action = ACTION_SLEEP_MOVE_HEART_INDEX;
        } else {
            action = ACTION_MOVE_HEART_INDEX;
        }
        //偏移量写入
        String[] timeStrings = time.split(" ");
        String hour = timeStrings[1];
        if (hour.startsWith("0")) {
            hour = hour.substring(1, hour.length());
        }
        String[] date = timeStrings[0].split("-");
        byte[] by = UtilsTools.record_date(Integer.parseInt(date[0]), Integer.parseInt(date[1]),
                Integer.parseInt(date[2]), Integer.parseInt(hour));
        write(by.length, 0x49, by);
    }

    /**
     * Same parsing, written with command 0x39, which initSleepIndex shares; its acknowledgement
     * leads to getSleeps.
     */
    @Override
    public void moveSleepIndex(String time) {
        action = ACTION_MOVE_SLEEP_INDEX;
        //偏移量写入
        String[] timeStrings = time.split(" ");
        String hour = timeStrings[1];
        if (hour.startsWith("0")) {
            hour = hour.substring(1, hour.length());
        }
        String[] date = timeStrings[0].split("-");
        byte[] by = UtilsTools.record_date(Integer.parseInt(date[0]), Integer.parseInt(date[1]),
                Integer.parseInt(date[2]), Integer.parseInt(hour));
        write(by.length, 0x39, by);
    }

    /**
     * Writes the record_date value built from zero fields with the heart move command 0x49; its
     * acknowledgement returns action to 0.
     */
    @Override
    public void initHeartIndex() {
        action = ACTION_INIT_HEART_INDEX;
        byte[] by = UtilsTools.record_date(0, 0, 0, 0);
        write(by.length, 0x49, by);
    }

    /**
     * Same for sleep with command 0x39; its acknowledgement goes on to initHeartIndex, so a sleep
     * upload resets both indexes.
     */
    @Override
    public void initSleepIndex() {
        action = ACTION_INIT_SLEEP_INDEX;
        byte[] by = UtilsTools.record_date(0, 0, 0, 0);
        write(by.length, 0x39, by);
    }

    /**
     * Same for steps with command 0x32; its acknowledgement returns action to 0.
     */
    @Override
    public void initStepIndex() {
        action = ACTION_INIT_STEP_INDEX;
        byte[] by = UtilsTools.record_date(0, 0, 0, 0);
        write(by.length, 0x32, by);
    }

    /**
     * The "Unicode" charset writes a 2-byte byte-order mark, and both branches drop it. If the
     * first byte is not FF, the bytes are big-endian and each pair is swapped: "A" goes FE FF 00
     * 41, then 00 41, then 41 00. The result is little-endian UTF-16 either way. An empty name
     * gives no bytes at all and is returned as it is.
     */
    @Override
    public byte[] getNameBytes(String name) {
        byte[] srcBytes = name.getBytes(Charset.forName("Unicode"));
        if (srcBytes.length == 0) return srcBytes;
        byte[] result;
        // BOM另外处理
        if ((srcBytes[0] & 0xFF) == 0xFF) {
            result = Arrays.copyOfRange(srcBytes, 2, srcBytes.length);
        } else {
            result = Arrays.copyOfRange(srcBytes, 2, srcBytes.length);
            int length = result.length / 2;
            for (int i = 0; i < length; i++) {
                byte b = result[2 * i];
                result[2 * i] = result[2 * i + 1];
                result[2 * i + 1] = b;
            }
        }
        return result;
    }

    @Override
    public boolean isUploading() {
        return isUploading;
    }
}
