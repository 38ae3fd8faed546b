/*
 * Bound Android service that drives Bluetooth LE devices through a JSON-string API. Clients in the
 * same process get it through LocalBinder, store settings with SetConfig, and register callbacks
 * with RegisterEvent. They then call openWXDeviceLib or initialize before the scan, bind, send and
 * disconnect methods, which answer with a fail_notInit error until then. initialize connects the
 * DeviceManager and BluetoothLeLink singletons and starts a private HandlerThread; messages posted
 * through SendMessage are turned into JSON strings there and handed to the matching callback, so
 * callbacks run on that thread and not on the caller's. service_status is the shared gate: it
 * becomes STATUS_INIT after a successful initialize and STATUS_NONE again after Release, which
 * tears down the manager, the thread and the linker.
 */
package fentania.android.buletooth;

import fentania.android.web.BusinessConfig;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.util.Base64;

import com.google.androidlib.json.JsonArrayWrapper;
import com.google.androidlib.json.JsonObjectWrapper;
import com.google.androidlib.json.JsonParser;

import java.util.ArrayList;

import org.json.JSONException;

public class DeviceCollectService extends Service{

    /**
     * Created once in onCreate and returned by every onBind, so every bound client reaches this
     * same service instance through it.
     */
    private IBinder MyBinder = null;
    /*SDK支持的最小协议版本*/
    private final String MIN_VERSION = "1";
    /*SDK支持的最大的协议版本*/
    private final String MAX_VERSION = "1";
    /*Service运行状态*/
    public static final int STATUS_NONE = 0;
    public static final int STATUS_INIT = 1;
    /**
     * Stays STATUS_NONE until initialize completes and returns to it in Release; the request
     * methods test it first and reply fail_notInit while it is STATUS_NONE.
     */
    private int service_status = STATUS_NONE;
    /*设备连接器对象*/
    private BluetoothLeLink mLinker = null;
    /*设备管理器对象*/
    private DeviceManager mDeviceManager = null;
    /*消息线程句柄*/
    private HandlerThread mMessageThreadHandler = null;
    /*HANDLER句柄*/
    private Handler mMesssageHandler = null;
    /*消息线程名称*/
    private final String MESSAGE_QUEUE_NAME = "DeviceCollectMessageQueue";
    /*设备绑定状态回调*/
    private DeviceCollectCallback iDeviceBindStateChangeCallback = null;
    /*蓝牙状态回调*/
    private DeviceCollectCallback iDeviceBluetoothStateChangeCallback = null;
    /*设备状态回调*/
    private DeviceCollectCallback iDeviceStateChangeCallback = null;
    /*收取数据回调*/
    private DeviceCollectCallback iReceiveDataFromWXDeviceCallback = null;
    /*SCAN回调*/
    private DeviceCollectCallback iScanWXeviceResultCallback = null;
    /*初始化结果回调*/
    private DeviceCollectCallback iInitiailizeResultCallback = null;
    /*设备绑定状态变化消息*/
    public final int MESSAGE_DEVICEBIND_STATE_CHANGE = 0x80000001;
    /*蓝牙状态变化消息*/
    public final int MESSAGE_DEVICEBLUETOOTH_STATE_CHANGE = 0x80000002;
    /*设备状态变化消息*/
    public final int MESSAGE_DEVICE_STATE_CHANGE = 0x80000003;
    /*接收数据消息*/
    public final int MESSAGE_RECEIVEDATA_FROMDEVICE = 0x80000004;
    /*扫描到新设备消息*/
    public final int MESSAGE_SCANRESULT = 0x80000005;
    /*设备绑定状态变化消息*/
    public final int MESSAGE_DEVICE_BINDSTATE_CHANGE = 0x80000006;
    /*Initialize返回消息*/
    public final int MESSAGE_INITIALIZERESULT = 0x80000007;
    /*启动设备扫描消息*/
    public final int MESSAGE_STARTSCAN = 0x80000008;
    /*停止设备扫描消息*/
    public final int MESSAGE_STOPSCAN = 0x80000009;
    /*有来电消息*/
    public final int MESSAGE_NEWCOMINGCALL = 0x8000000A;
    /*有新短信消息*/
    public final int MESSAGE_NEWSMS = 0x8000000B;
    /*版本号*/
    private final String Versionn = "V1.0.1 Build 20160627";
    /*构造函数*/
    public DeviceCollectService() {
    }

    /*onCreate函数*/
    @Override
    public void onCreate() {
        // onCreate runs on the main thread, so this policy covers that thread: disk reads, disk
        // writes and network use there are only logged.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()   // or .detectAll() for all detectable problems
                .penaltyLog()
                .build());
        // This VM policy is process-wide: a leaked SQLite object is logged and then, because of
        // penaltyDeath, the process is killed.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .penaltyLog()
                .penaltyDeath()
                .build());
        LogManager.printf("service start!!!");
        MyBinder = new LocalBinder();
        super.onCreate();
    }
    /*onBind函数*/
    @Override
    public IBinder onBind(Intent intent) {
        LogManager.printf("DeviceCollectService.onBind");
        // The intent is not examined; every bind gets the same binder.
        return MyBinder;
    }
    /*unBind函数*/
    @Override
    public boolean onUnbind(Intent intent) {
        LogManager.printf("DeviceCollectService.onUnbind");
        return super.onUnbind(intent);
    }
    /*onStartCommand函数*/
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogManager.printf("DeviceCollectService.onStartCommand");
        // START_STICKY makes the system recreate the service after it is killed and call this
        // again with a null intent; nothing here reads the intent.
        return START_STICKY;
    }
    /*设置互联网络连接参数*/
    public void SetConfig(String mpid, String openid,  String host,String appid, String token) {
        // These values go into the BusinessConfig instance that initialize reads back: MPID,
        // OPENID and host must be non-empty there or initialize returns false. Account is reset to
        // an empty string on every call.
        BusinessConfig config = BusinessConfig.getInstance();
        config.SetMPID(mpid);
        config.SetOPENID(openid);
        config.SetHost(host);
        config.SetAccount("");
        config.SetAppID(appid);
        config.SetToken(token);
    }
    /*注册回调*/
    public void RegisterEvent(DeviceCollectCallback bindcallback,
                              DeviceCollectCallback bluetoothcallback,
                              DeviceCollectCallback devicecallback,
                              DeviceCollectCallback receivedatacallback,
                              DeviceCollectCallback scancallback,
                              DeviceCollectCallback initializecallback) {
        // All six callbacks are replaced together, and a later call overwrites the whole set.
        // Passing null for one silences that event, because each callback method checks for null
        // before notifying.
        iDeviceBindStateChangeCallback = bindcallback;
        iDeviceBluetoothStateChangeCallback = bluetoothcallback;
        iDeviceStateChangeCallback = devicecallback;
        iReceiveDataFromWXDeviceCallback = receivedatacallback;
        iScanWXeviceResultCallback = scancallback;
        iInitiailizeResultCallback = initializecallback;
    }
    /*绑定状态状态变化回调*/
    private void DeviceBindStateChangeCallbackEvent(DeviceState state) {
        // Sends {"deviceId":<id as text>,"state":<GetState()>}. On a JSONException the trace is
        // printed and the callback is not called.
        if (iDeviceBindStateChangeCallback != null) {
            JsonObjectWrapper json = new JsonObjectWrapper();
            try {
                json.put("deviceId",state.Getid().toString());
                json.put("state",state.GetState());
                iDeviceBindStateChangeCallback.OnNotify(json.toString());
            }catch(JSONException ex) {
                ex.printStackTrace();
            }
        }
    }
    /*蓝牙状态变化回调*/
    private void DeviceBluetoothStateChangeCallbackEvent(String state) {
        // The state string is passed through unchanged inside {"state":...}.
        if (iDeviceBluetoothStateChangeCallback != null) {
            JsonObjectWrapper json = new JsonObjectWrapper();
            try {
                json.put("state",state);
                iDeviceBluetoothStateChangeCallback.OnNotify(json.toString());
            }catch(JSONException ex) {
                ex.printStackTrace();
            }
        }
    }
    /*扫描到设备回调*/
    private void ScanWXeviceResultCallbackEvent(DeviceInfos result) {
        // Builds {"devices":[...],"isCompleted":"0"}. Each entry holds deviceid (lower-case i,
        // unlike deviceId elsewhere) and devicemodel, plus base64BroadcastData only when that
        // string is not empty. isCompleted is always "0" here.
        if (iScanWXeviceResultCallback != null) {
            JsonArrayWrapper responeDevices = new JsonArrayWrapper();
            // A JSONException on one device is printed and the loop goes on with the next one, so
            // the remaining devices are still reported.
            for(int i=0;i<result.deviceInfos.size();i++) {
                try {
                    JsonObjectWrapper responeDevice = new JsonObjectWrapper();
                    responeDevices.put(responeDevice);
                    responeDevice.put("deviceid", result.deviceInfos.get(i).Getid().toString());
                    responeDevice.put("devicemodel", result.deviceInfos.get(i).GetdeviceModel());
                    if (!"".equals(result.deviceInfos.get(i).Getbase64BroadcastData())) {
                        responeDevice.put("base64BroadcastData",result.deviceInfos.get(i).Getbase64BroadcastData());
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            JsonObjectWrapper respone = new JsonObjectWrapper();
            try {
                respone.put("devices",responeDevices);
                respone.put("isCompleted","0");
            }catch(JSONException ex) {
                ex.printStackTrace();
            }
            String respone_s = respone.toString();
            // These replacements flatten nested text. Every backslash is dropped, and so are the
            // quotes beside braces and brackets. For example, a value serialized as "{\"a\":1}"
            // becomes the raw object {"a":1}. They run over the whole text, values included.
            respone_s = respone_s.replace("\\", "");
            respone_s = respone_s.replace("\"{","{");
            respone_s = respone_s.replace("}\"","}");
            respone_s = respone_s.replace("\"[","[");
            respone_s = respone_s.replace("]\"","]");
            iScanWXeviceResultCallback.OnNotify(respone_s);
        }
    }
    /*初始化回调*/
    private void ServiceInitializeResultCallbackEvent(String state) {
        // The state is passed as a plain string, not wrapped in JSON; initialize sends
        // "Initialize".
        if (iInitiailizeResultCallback != null) {
            iInitiailizeResultCallback.OnNotify(state);
        }
    }
    /*设备状态变化回调*/
    private void DeviceStateChangeCallbackEvent(DeviceState state) {
        // Same {"deviceId","state"} shape as the bind-state event, sent to the device-state
        // callback.
        if (iDeviceStateChangeCallback != null) {
            JsonObjectWrapper json = new JsonObjectWrapper();
            try {
                json.put("deviceId",state.Getid().toString());
                json.put("state",state.GetState());
                iDeviceStateChangeCallback.OnNotify(json.toString());
            }catch(JSONException ex) {
                ex.printStackTrace();
            }
        }
    }
    /*收到设备数据回调*/
    private void ReceiveDataFromWXDeviceCallbackEvent(DeviceInfo deviceinfo) {
        /*样例：{"deviceId":"12345900","base64Data":"base64 string"}*/
        JsonObjectWrapper json = new JsonObjectWrapper();
        // Payload example: {"deviceId":"12345900","base64Data":"AQI="}. A null deviceinfo returns
        // without notifying.
        if(iReceiveDataFromWXDeviceCallback!=null){
            try {
                if(deviceinfo==null)return;
                json.put("deviceId",deviceinfo.Getid().toString());
                json.put("base64Data",deviceinfo.Getbase64Data());
                iReceiveDataFromWXDeviceCallback.OnNotify(json.toString());
            }catch(JSONException ex) {
                ex.printStackTrace();
            }
        }
    }
    /*本地初始化*/
    public Boolean initialize() {
        BusinessConfig config = BusinessConfig.getInstance();
        LogManager.printf("DeviceCollectService.initialize");
        // The config check comes before the already-initialized check, so even after a successful
        // start this returns false once any of these values is empty.
        if(config.GetMPID().equals("") ||
           config.GetOENID().equals("")||
           config.GetHost().equals("")) return false;
        // Repeated calls after success return true without rebuilding anything and without
        // queueing another Initialize message.
        if(service_status==STATUS_INIT) {
            LogManager.printf("service_status is STATUS_INIT");
            return true;
        }
        // Devices that lack the BLE system feature stop here. Status stays STATUS_NONE, and
        // openWXDeviceLib then reports isSupportBLE "unkown".
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            LogManager.printf("not support FEATURE_BLUETOOTH_LE");
            return false;
        }
        LogManager.printf("support FEATURE_BLUETOOTH_LE");
        /*设备管理器*/
        mDeviceManager = DeviceManager.getInstance(this);
        /*蓝牙连接器*/
        mLinker = BluetoothLeLink.getInstance(this,mDeviceManager);
        // On linker failure mLinker is cleared and status stays STATUS_NONE, so a later call
        // retries the whole sequence; mDeviceManager keeps its instance.
        if (!mLinker.initialize()) {
            LogManager.printf("mLinker.initialize() fail");
            mLinker = null;
            return false;
        }
        LogManager.printf("mLinker.initialize() sucess");
        /*消息分发*/
        if(mMessageThreadHandler == null) {
            mMessageThreadHandler = new HandlerThread(MESSAGE_QUEUE_NAME);
            mMessageThreadHandler.start();
            // handleMessage runs on the DeviceCollectMessageQueue thread, one message at a time in
            // posting order. Every callback and the start/stop scan calls below execute there.
            mMesssageHandler = new Handler(mMessageThreadHandler.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Object result = null;
                    // msg.obj is cast to the type each code expects, and a different type throws
                    // ClassCastException on this thread. Codes with no case, such as
                    // MESSAGE_DEVICE_BINDSTATE_CHANGE, MESSAGE_NEWCOMINGCALL and MESSAGE_NEWSMS,
                    // go to the default branch.
                    switch (msg.what) {
                        case MESSAGE_DEVICEBIND_STATE_CHANGE://设备绑定状态变化消息
                            result = msg.obj;
                            DeviceBindStateChangeCallbackEvent((DeviceState)result);
                            break;
                        case MESSAGE_DEVICEBLUETOOTH_STATE_CHANGE://设备蓝牙状态变化消息
                            result = msg.obj;
                            DeviceBluetoothStateChangeCallbackEvent((String)result);
                            break;
                        case MESSAGE_DEVICE_STATE_CHANGE://设备状态变化消息
                            result = msg.obj;
                            DeviceStateChangeCallbackEvent((DeviceState)result);
                            break;
                        case MESSAGE_RECEIVEDATA_FROMDEVICE://设备有数据报警
                            result = msg.obj;
                            ReceiveDataFromWXDeviceCallbackEvent((DeviceInfo) result);
                            break;
                        case MESSAGE_SCANRESULT://有新设备被扫描到
                            result = msg.obj;
                            ScanWXeviceResultCallbackEvent((DeviceInfos) result);
                            break;
                        case MESSAGE_INITIALIZERESULT://初始化返回结果
                            result = msg.obj;
                            ServiceInitializeResultCallbackEvent((String) result);
                            break;
                        case MESSAGE_STARTSCAN://开始扫描设备
                            // The scan codes carry no payload and call the linker directly instead
                            // of a callback.
                            mLinker.startSysScan();
                            break;
                        case MESSAGE_STOPSCAN://停止扫描设备
                            mLinker.stopSysScan();
                            break;
                        default:
                            // The base Handler.handleMessage does nothing, so unmatched codes are
                            // dropped.
                            super.handleMessage(msg);
                            break;
                    }
                }
            };
        }
        /*初始化设备管理器*/
        mDeviceManager.initialize(mLinker);
        // The status flips only after the manager has been initialized with a working linker;
        // every request method relies on mLinker and mDeviceManager being set once it reads
        // STATUS_INIT.
        service_status = this.STATUS_INIT;
        /*发送系统初始化消息*/
        SendMessage(MESSAGE_INITIALIZERESULT,"Initialize");
        return true;
    }
    /*释放对象*/
    public void Release() {
        LogManager.printf("DeviceCollectService:realise");
        // Teardown order: the manager first, then the message thread, then the linker.
        if(mDeviceManager!=null) {
            mDeviceManager.Release();
            mDeviceManager = null;
        }
        if(mMessageThreadHandler != null) {
            // quitSafely still handles messages that are already due and drops later ones.
            // Clearing mMesssageHandler makes SendMessage return false from now on.
            mMessageThreadHandler.quitSafely();
            mMessageThreadHandler = null;
            mMesssageHandler = null;
        }
        if(mLinker!=null) {
            mLinker.Release();
            mLinker = null;
        }
        // After this the request methods reply fail_notInit, and openWXDeviceLib would run
        // initialize again.
        service_status = STATUS_NONE;
    }
    /*获取当前状态*/
    public int GetStatus() {
        return service_status;
    }
    /*发送消息*/
    synchronized public Boolean SendMessage(int what,Object message) {
        // Returns false before initialize and after Release. Otherwise it returns sendMessage's
        // result, which is false when the looper is quitting.
        if(mMesssageHandler == null) return false;
        Message msg = mMesssageHandler.obtainMessage(what, message);
        return mMesssageHandler.sendMessage(msg);
    }
    /*初始化设备库*/
    public String openWXDeviceLib(){
        JsonObjectWrapper json = new JsonObjectWrapper();
        try {
            // The library initializes lazily on first open. If initialize fails, the reply is fail
            // with both fields "unkown", and the STATUS_INIT branch below is skipped.
            if(service_status == this.STATUS_NONE) {
                if(!initialize()){ //初始化不成功
                    json.put("err_msg","openWXDeviceLib:fail");
                    json.put("isSupportBLE","unkown");
                    json.put("bluetoothState","unkown");
                }
            }
            // This is checked again after the lazy initialize, so both an earlier start and one
            // that just succeeded reach the BLE report. Example: BLE supported and adapter off
            // gives
            // {"err_msg":"openWXDeviceLib:ok","isSupportBLE":"yes","bluetoothState":"off",...}.
            if(service_status == this.STATUS_INIT) { //初始化成功
                if(!mLinker.isSupportBLE()) { //不支持BLE
                    json.put("err_msg","openWXDeviceLib:fail");
                    json.put("isSupportBLE","no");
                }else{ //支持BLE
                    json.put("err_msg","openWXDeviceLib:ok");
                    json.put("isSupportBLE","yes");
                    if(mLinker.BLESwitchStauts()) {
                        json.put("bluetoothState","on");
                    }else{
                        json.put("bluetoothState","off");
                    }
                }
            }
            // The version range is added to every reply, failures included.
            json.put("minVersion",MIN_VERSION);
            json.put("maxVersion",MAX_VERSION);
        }catch(JSONException ex) {
            ex.printStackTrace();
        }
        return json.toString();
    }
    /*关闭设备库*/
    public String closeWXDeviceLib(){
        JsonObjectWrapper json = new JsonObjectWrapper();
        try {
            // Replies ok without changing service_status or releasing anything; teardown happens
            // only in Release.
            json.put("err_msg","closeWXDeviceLib:ok");
        }catch(JSONException ex) {
            ex.printStackTrace();
        }
        return json.toString();
    }
    /*返回本地设备列表*/
    public String getWXDeviceInfos() {
        JsonArrayWrapper responeDevices = new JsonArrayWrapper();
        JsonObjectWrapper respone = new JsonObjectWrapper();
        try {
            // Before initialize, the reply carries only the fail_notInit err_msg and no
            // deviceInfos.
            if(service_status == this.STATUS_NONE){
                respone.put("err_msg","closeWXDeviceLib:fail_notInit");
                return respone.toString();
            }
            respone.put("err_msg","getWXDeviceInfos:ok");
            respone.put("deviceInfos",responeDevices);
            // Lists every device known to the manager, not scan results. The state is the
            // DeviceStatus text for the linker's status of that device's gatt.
            ArrayList<DeviceLinker> deviceList = mDeviceManager.getDeviceList();
            for(DeviceLinker deviceLinker : deviceList) {
                JsonObjectWrapper responeDevice = new JsonObjectWrapper();
                responeDevice.put("deviceId",deviceLinker.getDevice().id);
                responeDevice.put("state", DeviceStatus.GetStatus(mLinker.getStatus(deviceLinker.getGatt())));
                responeDevices.put(responeDevice);
            }
        }catch(JSONException ex) {
            ex.printStackTrace();
        }
        // The same flattening as in the scan event, applied to the whole reply.
        String respone_s = respone.toString();
        respone_s = respone_s.replace("\\","");
        respone_s = respone_s.replace("\"{","{");
        respone_s = respone_s.replace("}\"","}");
        respone_s = respone_s.replace("\"[","[");
        respone_s = respone_s.replace("]\"","]");
        return respone_s;
    }

    /*发送数据到蓝牙设备*/
    public String sendDataToWXDevice(String jsonrequest) {
        JsonObjectWrapper json = (JsonObjectWrapper)JsonParser.parse(jsonrequest);
        JsonObjectWrapper respone = new JsonObjectWrapper();
        try {
            if(service_status == this.STATUS_NONE){
                respone.put("err_msg","sendDataToWXDevice:fail_notInit");
                return respone.toString();
            }
            // Both deviceId and base64Data are required; a missing one gives a plain fail.
            if(!(json.has("deviceId") && json.has("base64Data"))) {
                respone.put("err_msg","sendDataToWXDevice:fail");
                return respone.toString();
            }
            String deviceId = json.getString("deviceId");
            String base64Data = json.getString("base64Data");
            ArrayList<DeviceLinker> deviceList = mDeviceManager.getDeviceList();
            // Linear search on id.toString(). The first matching device decides the reply, and
            // later entries are not checked.
            for(int i=0;i<deviceList.size();i++) {
                DeviceLinker deviceLinker = deviceList.get(i);
                if(deviceId.equals(deviceLinker.getDevice().id.toString())) {
                    // Data is sent only when the status text is exactly "connected"; a matched
                    // device in any other state gives fail.
                    if(DeviceStatus.GetStatus(mLinker.getStatus(deviceLinker.getGatt())).equals("connected")){
                        // Base64 text is decoded to raw bytes; for example, "AQI=" becomes 0x01
                        // 0x02. Malformed base64 makes Base64.decode throw
                        // IllegalArgumentException, which the JSONException handler does not
                        // catch.
                        mLinker.SendLocalData(deviceLinker.getGatt(), Base64.decode(base64Data, Base64.DEFAULT));
                        respone.put("err_msg","sendDataToWXDevice:ok");
                        return respone.toString();
                    } else {
                        respone.put("err_msg","sendDataToWXDevice:fail");
                        return respone.toString();
                    }
                }
            }
            // Reached when no listed device has the requested id.
            respone.put("err_msg","sendDataToWXDevice:fail");
        }catch(JSONException ex) {
            ex.printStackTrace();
        }
        return respone.toString();
    }

    /*开始蓝牙设备扫描*/
    public String startScanWXDevice(String jsonrequest) {
        JsonObjectWrapper json = (JsonObjectWrapper)JsonParser.parse(jsonrequest);
        JsonObjectWrapper respone = new JsonObjectWrapper();
        LogManager.printf("startScanWXDevice");
        LogManager.printf(jsonrequest);
        try {
            if(service_status == this.STATUS_NONE){
                respone.put("err_msg","startScanWXDevice:fail_notInit");
                return respone.toString();
            }
            // btVersion must be present and exactly "ble"; anything else gives fail without
            // touching the linker.
            if(!json.has("btVersion")) {
                respone.put("err_msg","startScanWXDevice:fail");
                return respone.toString();
            }
            if(!json.getString("btVersion").equals("ble")){
                respone.put("err_msg","startScanWXDevice:fail");
                return respone.toString();
            }
            // The scan callback is switched on before the scan starts, and stopScanWXDevice
            // switches it off before stopping. The reply mirrors startScan's boolean.
            mLinker.SwitchScanCallback(true);
            if(mLinker.startScan()) {
                respone.put("err_msg","startScanWXDevice:ok");
            }else {
                respone.put("err_msg","startScanWXDevice:fail");
            }
        }catch(JSONException ex) {
            ex.printStackTrace();
        }
        return respone.toString();
    }

    /*停止蓝牙设备扫描*/
    public String stopScanWXDevice() {
        JsonObjectWrapper respone = new JsonObjectWrapper();
        try {
            if(service_status == this.STATUS_NONE){
                respone.put("err_msg","stopScanWXDevice:fail_notInit");
                return respone.toString();
            }
            // Switched off before stopScan, mirroring startScanWXDevice's order; the reply mirrors
            // stopScan's boolean.
            mLinker.SwitchScanCallback(false);
            if(mLinker.stopScan()) {
                respone.put("err_msg","stopScanWXDevice:ok");
            }else {
                respone.put("err_msg","stopScanWXDevice:fail");
            }
        }catch(JSONException ex) {
            ex.printStackTrace();
        }
        return respone.toString();
    }

    /*连接蓝牙设备*/
    public String connectWXDevice(String jsonrequest){
        JsonObjectWrapper json = (JsonObjectWrapper)JsonParser.parse(jsonrequest);
        JsonObjectWrapper respone = new JsonObjectWrapper();
        try {
            // Same not-initialized gate as the other request methods.
            if(service_status == this.STATUS_NONE){
                respone.put("err_msg","connectWXDevice:fail_notInit");
                return respone.toString();
            }
            // A request without deviceId gives fail; with it, the reply is ok.
            if(!json.has("deviceId")) {
                respone.put("err_msg","connectWXDevice:fail");
                return respone.toString();
            }
            json.getString("deviceId");
            respone.put("err_msg","connectWXDevice:ok");
        }catch(JSONException ex) {
            ex.printStackTrace();
        }
        return respone.toString();
    }

    /*断开蓝牙设备连接*/
    public String disconnectWXDevice(String jsonrequest) {
        JsonObjectWrapper json = (JsonObjectWrapper)JsonParser.parse(jsonrequest);
        JsonObjectWrapper respone = new JsonObjectWrapper();
        try {
            if(service_status == this.STATUS_NONE){
                respone.put("err_msg","disconnectWXDevice:fail_notInit");
                return respone.toString();
            }
            if(!json.has("deviceId")) {
                respone.put("err_msg","disconnectWXDevice:fail");
                return respone.toString();
            }
            String deviceId = json.getString("deviceId");
            ArrayList<DeviceLinker> deviceList = mDeviceManager.getDeviceList();
            for(int i=0;i<deviceList.size();i++) {
                DeviceLinker deviceLinker = deviceList.get(i);
                if(deviceId.equals(deviceLinker.getDevice().id.toString())){
                    // The device's gatt is cleared only when disConnect reports success. The reply
                    // is ok either way, including when no device matched.
                    if(mLinker.disConnect(deviceLinker.getGatt())){
                        deviceLinker.setGatt(null);
                    }
                    break;
                }
            }
            respone.put("err_msg","disconnectWXDevice:ok");
        }catch(JSONException ex) {
            ex.printStackTrace();
        }
        return respone.toString();
    }

    /*获取设备票据*/
    public String getWXDeviceTicket(String jsonrequest) {
        JsonObjectWrapper json = (JsonObjectWrapper)JsonParser.parse(jsonrequest);
        JsonObjectWrapper respone = new JsonObjectWrapper();
        try{
            // The request is parsed but not read. The reply always carries this fixed ticket,
            // which bindWXDevice and unbindWXDevice accept and no other value.
            respone.put("err_msg","getWXDeviceTicket:ok");
            respone.put("ticket","aikoubluetoothticket");
        }catch(JSONException ex) {
            ex.printStackTrace();
        }
        return respone.toString();
    }

    /*绑定设备*/
    public String bindWXDevice(String jsonrequest) {
        JsonObjectWrapper json        = (JsonObjectWrapper)JsonParser.parse(jsonrequest);
        JsonObjectWrapper respone     = new JsonObjectWrapper();
        LogManager.printf(jsonrequest);
        try {
            if(service_status == this.STATUS_NONE){
                respone.put("err_msg","bindWXDevice:fail_notInit");
                return respone.toString();
            }
            if (!(json.has("deviceId") && json.has("ticket"))) {
                respone.put("err_msg", "bindWXDevice:fail");
                return respone.toString();
            }
            String ticket = json.getString("ticket");
            // A ticket other than the one getWXDeviceTicket returns gives fail.
            if (!ticket.equals("aikoubluetoothticket")) {
                respone.put("err_msg", "bindWXDevice:fail");
                return respone.toString();
            }
            // deviceId must be decimal text; anything else makes Long.parseLong throw
            // NumberFormatException, which is not caught here. The device must appear in the
            // linker's scan results, keyed by that Long.
            Long deviceId = Long.parseLong(json.getString("deviceId"));
            Device aDevice = mLinker.getScanResult().get(deviceId);
            if(aDevice==null) {//没有找到指定的DEVICE
                respone.put("err_msg", "bindWXDevice:fail");
                return respone.toString();
            }
            // Binding is only queued to the DeviceManager's own message queue, so ok means the
            // request was queued, not that binding finished.
            mDeviceManager.SendMessage(mDeviceManager.MESSAGE_DEVICE_BIND,aDevice);
            respone.put("err_msg", "bindWXDevice:ok");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return respone.toString();
    }

    /*解除绑定设备*/
    public String unbindWXDevice(String jsonrequest) {
        JsonObjectWrapper json = (JsonObjectWrapper)JsonParser.parse(jsonrequest);
        JsonObjectWrapper respone = new JsonObjectWrapper();
        LogManager.printf(jsonrequest);
        try {
            if(service_status == this.STATUS_NONE){
                respone.put("err_msg","unbindWXDevice:fail_notInit");
                return respone.toString();
            }
            if(!(json.has("deviceId") && json.has("ticket"))) {
                respone.put("err_msg","unbindWXDevice:fail");
                return respone.toString();
            }
            String ticket = json.getString("ticket");
            if(!ticket.equals("aikoubluetoothticket")){
                respone.put("err_msg","unbindWXDevice:fail");
                return respone.toString();
            }
            // Unbind looks in the manager's device list, not the scan results. The first matching
            // device is queued for MESSAGE_DEVICE_UNBIND and the reply is ok; no match gives fail.
            Long deviceId = Long.parseLong(json.getString("deviceId"));
            ArrayList<DeviceLinker> devicelinkerList = mDeviceManager.getDeviceList();
            mLinker.getScanResult();
            for(int i=0;i<devicelinkerList.size();i++) {
                if(!deviceId.equals(devicelinkerList.get(i).getDevice().id)){
                    continue;
                }
                mDeviceManager.SendMessage(mDeviceManager.MESSAGE_DEVICE_UNBIND, devicelinkerList.get(i).getDevice());
                respone.put("err_msg","unbindWXDevice:ok");
                return respone.toString();
            }
            respone.put("err_msg","unbindWXDevice:fail");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return respone.toString();
    }

    /*获取当前版本号*/
    public String GetVersion() {
        // Returns the fixed Versionn string, which is separate from the MIN_VERSION/MAX_VERSION
        // protocol range.
        return Versionn;
    }
    /**
     * <b>Local Binder.</b>
     * You can get the CollectService object in your client.
     */
    public class LocalBinder extends Binder   {
        /**
         * get CollectService object
         */
        public DeviceCollectService getService() {
            LogManager.printf("DeviceCollectService.getService");
            // Returns the outer service itself, so a bound client calls its public methods
            // directly.
            return DeviceCollectService.this;
        }

    }
}
