/*
 * Tests the WeChat-protocol band (device type 2) path against a DeviceCollectService that
 * Robolectric builds and the shadow application hands to any bind of its intent. Bands are faked
 * as advertised scan results and shadow GATT connections. Most tests log a type-2 user in, wait
 * for the service to reach STATUS_INIT, and then drive the device list, binding, connecting,
 * student-data writes, unbinding and Bluetooth switching through the UI. Results are read from the
 * status line, sticky EventBus events, the backend and the GATT's written bytes. Two tests call
 * the service's JSON methods directly and check the err_msg of each reply. tearDown closes the
 * screen and releases the service before stopping the backend, and still stops the backend if
 * either of those throws.
 */
package com.daldeno.blecare;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;

import com.daldeno.blecare.ble.BLEDeviceState;
import com.daldeno.blecare.ble.BLEScanDevice;
import com.daldeno.blecare.data.event.BTStateChangeEvent;
import com.daldeno.blecare.newble.MyBLEHelper;
import com.daldeno.blecare.ui.view.main.HealthActivity;
import com.daldeno.blecare.ui.view.main.ServerFragment;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import fentania.android.buletooth.DeviceCollectService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static com.daldeno.blecare.Screens.statusLine;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The WeChat-protocol band (device type 2): FentaniaBTProvider drives DeviceCollectService;
 * Robolectric's Bluetooth shadows play the bands (scan results, GATT connection, written bytes).
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatBandTest {
    private static final String USER = "20186001";
    private static final String PASSWORD = "123456";
    private static final String MAC_A = "00:11:22:33:44:55";
    private static final String MAC_B = "00:11:22:33:44:66";
    /** Band A advertises the 8-byte id 01 02 .. 08, band B the 6-byte id 0A 0B .. 0F; the list shows them in decimal. */
    private static final byte[] BYTES_A = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final byte[] BYTES_B = {10, 11, 12, 13, 14, 15};
    /**
     * The expected list texts, ID_A and ID_B, are BYTES_A and BYTES_B read as unsigned big-endian
     * numbers.
     */
    private static final String ID_A = "72623859790382856";
    private static final String ID_B = "11042563100175";
    /** The band's GATT service 0xFEE7 and its write characteristic 0xFEC7. */
    private static final UUID BAND_SERVICE = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    private static final UUID BAND_WRITE = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb");

    private BackendServer server;
    private BluetoothAdapter adapter;
    private DeviceCollectService service;
    private ActivityController<HealthActivity> screen;
    private HealthActivity main;

    @Before
    public void setUp() {
        server = Screens.startBackend(true, false);
        // DEVICE_TYPE 2 makes this user's band the WeChat type, so the app drives it through
        // DeviceCollectService.
        BackendServer.addUser(USER, PASSWORD, "李明", "13900006001").DEVICE_TYPE = 2;
        Screens.freshEventBusPoster();
        Screens.grantStartPermissions();
        // The phone has Bluetooth LE, switched on, and the system binds DeviceCollectService when asked.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Each test reuses this one adapter for advertising, enabling and disabling.
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Created once here; the bind mapping below hands this same instance's binder to the app
        // instead of a system bind.
        service = Robolectric.buildService(DeviceCollectService.class).create().get();
        // DeviceCollectService.onCreate sets process-wide StrictMode policies (death on leaked SQLite
        // objects); the test process, shared with the other classes' databases, outlives it.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), DeviceCollectService.class);
        // Any bindService with this intent now connects to the service built above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, bind.getComponent(), service.onBind(bind));
    }

    @After
    public void tearDown() {
        try {
            if (screen != null) screen.pause().stop().destroy();
            // Inside the try, so the backend still stops in finally if closing the screen or
            // releasing the service throws.
            service.Release();
        } finally {
            server.stop();
        }
    }

    @Test
    public void deviceListShowsTheScannedBandsFilteredBySearchTextUntilTheMainScreenCloses() {
        // Both bands are advertised before login, so they are already among the scan results when
        // the list's scan starts.
        advertise(MAC_A, BYTES_A);
        advertise(MAC_B, BYTES_B);
        logInToMainScreen();

        ListView list = openDeviceList();
        Screens.waitUntil("both bands listed", 10000, () -> listed(list).size() == 2);
        assertTrue(listed(list).containsAll(Arrays.asList(ID_A, ID_B)));
        SearchView search = (SearchView) main.findViewById(R.id.device_search);
        // Only band B's id contains 1104.
        search.setQuery("1104", false);
        assertEquals(Collections.singletonList(ID_B), listed(list));
        // a band sighted while the query filters the list shows at once when it matches
        advertise("00:11:22:33:44:77", new byte[] {10, 11, 12, 13, 14, 16});
        // The new band's id ends in 176 and also contains 1104, so it joins B in the filtered list
        // without the query being set again.
        Screens.waitUntil("the new band listed", 10000, () -> listed(list).equals(Arrays.asList(ID_B, "11042563100176")));
        search.setQuery("", false);
        assertEquals(3, listed(list).size());
        // leaving the main screen with the list open: the list stops its scan before the band is released
        screen.pause().stop().destroy();
        screen = null;
    }

    @Test
    public void bindingConnectsTheBandAndTheStatusLineGoesConnectingThenConnected() {
        BluetoothDevice band = advertise(MAC_A, BYTES_A);
        logInToMainScreen();

        // Right after bind the status line shows the binding title, and both the backend and the
        // app's user already hold ID_A as the type-2 band, before any connection.
        BluetoothGatt gatt = bind(band);
        assertEquals(main.getString(R.string.title_binding_device), statusLine(main));
        assertEquals(ID_A, BackendServer.shared().user(USER).bands.get(2));
        assertEquals(ID_A, App.get().getUserInfo().RFID);
        // The band answers only here, so the connected status must follow this call.
        connect(gatt);
        Screens.waitUntil("connected", 10000, () -> main.getString(R.string.msg_connected).equals(statusLine(main)));
    }

    @Test
    public void writeShouhuanSendsTheStudentDataToTheBandOnlyWhenConnected() {
        BluetoothDevice band = advertise(MAC_A, BYTES_A);
        logInToMainScreen();
        BluetoothGatt gatt = bind(band);
        WebView page = menuPage();
        MyBLEHelper ble = App.get().getMyBLEHelper();

        // The band is still connecting, so the page is told false and nothing has been written to
        // the GATT yet.
        ble.writeShouHuan("20180001", "李明", "onWritten", page);
        Screens.waitUntil("false while still connecting", 10000,
                () -> "javascript:onWritten(false)".equals(shadowOf(page).getLastLoadedUrl()));
        assertNull(shadowOf(gatt).getLatestWrittenBytes());

        connect(gatt);
        Screens.waitUntil("connected", 10000, () -> main.getString(R.string.msg_connected).equals(statusLine(main)));
        ble.writeShouHuan("20180001", "李明", "onWritten", page);
        // type, two-byte length, then the GBK text: the name first, the student id 1.5 s later
        assertArrayEquals(tlv(0x80, "李明"), shadowOf(gatt).getLatestWrittenBytes());
        // The true callback comes only after both writes. Waiting for it also waits out the delay
        // before the student id, which is then the latest write.
        Screens.waitUntil("true once both are written", 10000,
                () -> "javascript:onWritten(true)".equals(shadowOf(page).getLastLoadedUrl()));
        assertArrayEquals(tlv(0x81, "20180001"), shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void unbindingDisconnectsTheBandAndTheStatusLineAsksToBind() throws Exception {
        BluetoothDevice band = advertise(MAC_A, BYTES_A);
        logInToMainScreen();
        BluetoothGatt gatt = bind(band);
        connect(gatt);
        Screens.waitUntil("connected", 10000, () -> main.getString(R.string.msg_connected).equals(statusLine(main)));

        openDeviceList();
        // Opens the bound band's info page, whose button reads 解除绑定 for a bound band.
        main.findViewById(R.id.device_myID).performClick();
        Button unbind = infoButton("解除绑定");
        unbind.performClick();
        // Unbinding has to both close the GATT and bring the status line back to the bind prompt.
        Screens.waitUntil("unbound", 10000, () -> shadowOf(gatt).isClosed()
                && main.getString(R.string.btn_bind_device).equals(statusLine(main)));
        // The backend's band has no owner afterwards, and the service lists no devices.
        assertNull(BackendServer.shared().findBand(ID_A).owner);
        assertEquals(0, new JSONObject(service.getWXDeviceInfos()).getJSONArray("deviceInfos").length());
    }

    @Test
    public void bluetoothOffAndOnShowInTheStatusLine() {
        logInToMainScreen();

        // The adapter state and the broadcast change together, the way a real switch would present
        // them.
        shadowOf(adapter).setEnabled(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // Both the SDK's sticky state and the app's status line have to reach off before the wait
        // ends.
        Screens.waitUntil("bluetooth off", 10000, () -> "off".equals(sdkBluetoothState())
                && main.getString(R.string.msg_open_bluetooth).equals(statusLine(main)));

        shadowOf(adapter).setEnabled(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Screens.waitUntil("bluetooth on", 10000, () -> "on".equals(sdkBluetoothState())
                && main.getString(R.string.btn_bind_device).equals(statusLine(main)));
    }

    @Test
    public void serviceRefusesUntilInitialisedWithItsSettingsAndBluetoothLe() throws Exception {
        // Before openWXDeviceLib every call answers fail_notInit, except getWXDeviceTicket, which
        // already hands out a ticket.
        assertEquals("startScanWXDevice:fail_notInit", errMsg(service.startScanWXDevice("{\"btVersion\":\"ble\"}")));
        assertEquals("stopScanWXDevice:fail_notInit", errMsg(service.stopScanWXDevice()));
        assertEquals("sendDataToWXDevice:fail_notInit", errMsg(service.sendDataToWXDevice(data(ID_A))));
        assertEquals("connectWXDevice:fail_notInit", errMsg(service.connectWXDevice("{\"deviceId\":\"" + ID_A + "\"}")));
        assertEquals("disconnectWXDevice:fail_notInit", errMsg(service.disconnectWXDevice("{\"deviceId\":\"" + ID_A + "\"}")));
        String ticket = new JSONObject(service.getWXDeviceTicket("{}")).getString("ticket");
        assertEquals("bindWXDevice:fail_notInit", errMsg(service.bindWXDevice(ticketed(ID_A, ticket))));
        assertEquals("unbindWXDevice:fail_notInit", errMsg(service.unbindWXDevice(ticketed(ID_A, ticket))));

        // With an empty third setting, the one later given an http URL, opening fails.
        service.SetConfig("BLECare", "1001", "", "4.6", "token");
        assertEquals("openWXDeviceLib:fail", errMsg(service.openWXDeviceLib()));
        service.SetConfig("BLECare", "1001", "http://127.0.0.1/jkes/app2018/ServletAppSdkAction", "4.6", "token");
        // With that setting filled in but no BLE feature, opening still fails and the status stays
        // STATUS_NONE.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals("openWXDeviceLib:fail", errMsg(service.openWXDeviceLib()));
        assertEquals(DeviceCollectService.STATUS_NONE, service.GetStatus());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // With both present, opening succeeds, reports Bluetooth on and accepts a scan.
        JSONObject opened = new JSONObject(service.openWXDeviceLib());
        assertEquals("openWXDeviceLib:ok", opened.getString("err_msg"));
        assertEquals("on", opened.getString("bluetoothState"));
        assertEquals("startScanWXDevice:ok", errMsg(service.startScanWXDevice("{\"btVersion\":\"ble\"}")));
    }

    @Test
    public void bindAndUnbindNeedTheTicketAndABandTheScanFound() throws Exception {
        BluetoothDevice band = advertise(MAC_A, BYTES_A);
        service.SetConfig("BLECare", "1001", "http://127.0.0.1/jkes/app2018/ServletAppSdkAction", "4.6", "token");
        service.openWXDeviceLib();
        service.startScanWXDevice("{\"btVersion\":\"ble\"}");
        String ticket = new JSONObject(service.getWXDeviceTicket("{}")).getString("ticket");

        // Binding fails with a wrong ticket, with no ticket, and for band B, which was never
        // advertised; none of these attempts opens a GATT connection.
        assertEquals("bindWXDevice:fail", errMsg(service.bindWXDevice(ticketed(ID_A, ticket + "x"))));
        assertEquals("bindWXDevice:fail", errMsg(service.bindWXDevice("{\"deviceId\":\"" + ID_A + "\"}")));
        assertEquals("bindWXDevice:fail", errMsg(service.bindWXDevice(ticketed(ID_B, ticket))));
        assertTrue("nothing connects", shadowOf(band).getBluetoothGatts().isEmpty());
        // Before a successful bind, unbinding A and sending data to A fail as well.
        assertEquals("unbindWXDevice:fail", errMsg(service.unbindWXDevice(ticketed(ID_A, ticket))));
        assertEquals("sendDataToWXDevice:fail", errMsg(service.sendDataToWXDevice(data(ID_A))));

        assertEquals("bindWXDevice:ok", errMsg(service.bindWXDevice(ticketed(ID_A, ticket))));
        // The successful bind opens exactly one GATT connection to band A.
        assertEquals(1, shadowOf(band).getBluetoothGatts().size());
        // Unbinding still checks the ticket and the id, and sending to B, which is not bound,
        // fails.
        assertEquals("unbindWXDevice:fail", errMsg(service.unbindWXDevice(ticketed(ID_A, ticket + "x"))));
        assertEquals("unbindWXDevice:fail", errMsg(service.unbindWXDevice(ticketed(ID_B, ticket))));
        assertEquals("sendDataToWXDevice:fail", errMsg(service.sendDataToWXDevice(data(ID_B))));
        assertEquals("unbindWXDevice:ok", errMsg(service.unbindWXDevice(ticketed(ID_A, ticket))));
        // The successful unbind closes that one connection.
        assertTrue(shadowOf(shadowOf(band).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void aBandNameThatBreaksTheScanEventLeavesTheBandServiceRunning() {
        // Only the name differs from a normal advertisement, so whatever breaks the scan event
        // comes from the quotes in it.
        advertise(MAC_B, BYTES_B, "Band \"B\"");
        logInToMainScreen();
        openDeviceList();
        // the scan event with that name does not parse; the service's later events still come
        shadowOf(adapter).setEnabled(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // The test passes if the off state still arrives after the bad scan event.
        Screens.waitUntil("bluetooth off", 10000, () -> "off".equals(sdkBluetoothState()));
    }

    // ------------------------------------------------------------------ helpers

    private void logInToMainScreen() {
        Intent next = Screens.nextStarted(Screens.logIn(USER, PASSWORD), 10000);
        screen = Robolectric.buildActivity(HealthActivity.class, next).setup();
        main = screen.get();
        // Tests start only once the app has opened the service library, since the service refuses
        // scans and binds until then.
        Screens.waitUntil("the band service opened", 10000,
                () -> service.GetStatus() == DeviceCollectService.STATUS_INIT);
    }

    /** A band in range: its advertisement carries its id as manufacturer data (company 0x1234) and a name. */
    private BluetoothDevice advertise(String mac, byte[] id) {
        return advertise(mac, id, "Band");
    }

    private BluetoothDevice advertise(String mac, byte[] id, String name) {
        byte[] nameBytes = name.getBytes(Charset.forName("UTF-8"));
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // The record is two advertising structures, each a length, a type and data. The length
        // counts the type byte, so id.length + 3 covers type 0xFF, the company id 0x1234 written
        // low byte first, and the id. The second structure has type 0x09 and holds the complete
        // local name.
        record.write(id.length + 3);
        record.write(0xFF);
        record.write(0x34);
        record.write(0x12);
        record.write(id, 0, id.length);
        // The name's byte length plus its type byte.
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        // -50 is the RSSI the scan result reports.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50,
                SystemClock.elapsedRealtimeNanos());
        // Kept by the shadow scanner for scans that start later.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        // a scan already running sees it at once
        for (ScanCallback running : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            running.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return device;
    }

    /** Settings tab, then its device entry; the list scans 2 s after it opens. */
    private ListView openDeviceList() {
        // The first child of radio_select holds the tabs; the last tab is taken as settings.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.radio_select)).getChildAt(0);
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.settings_device).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Moves the clock two seconds so the list's delayed scan has started before callers read
        // the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return (ListView) main.findViewById(R.id.device_listView);
    }

    private static List<String> listed(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a scan result, and deviceid is the id text the tests compare.
            ids.add(((BLEScanDevice.ScanDetails) list.getAdapter().getItem(i)).deviceid);
        }
        return ids;
    }

    /**
     * Picks band A in the device list and binds it on its info page; returns the connection the SDK
     * opened, once the SDK's "connecting" has reached the app (its events may pass each other).
     */
    private BluetoothGatt bind(BluetoothDevice band) {
        ListView list = openDeviceList();
        Screens.waitUntil("band A listed", 10000, () -> listed(list).contains(ID_A));
        int row = listed(list).indexOf(ID_A);
        // The row index serves as both position and id for the simulated click.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        infoButton("绑定").performClick();
        // The open GATT and the sticky connecting state are both awaited, because the SDK's events
        // may reach the app in either order.
        Screens.waitUntil("the band connecting", 10000, () -> !shadowOf(band).getBluetoothGatts().isEmpty()
                && EventBus.getDefault().getStickyEvent(BLEDeviceState.class) != null
                && "connecting".equals(EventBus.getDefault().getStickyEvent(BLEDeviceState.class).state));
        return shadowOf(band).getBluetoothGatts().get(0);
    }

    /** The device info page's button, once the band's info has loaded with the given action. */
    private Button infoButton(String text) {
        // Runs pending main-thread work so the info page exists before its button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Button button = (Button) main.findViewById(R.id.deviceinfo_bind);
        // The text changes once the band's info has loaded. Waiting for the exact text also tells
        // the bind button from the unbind button.
        Screens.waitUntil("the info page's " + text, 10000, () -> text.contentEquals(button.getText()));
        return button;
    }

    /** The band answers: it offers its service with the write characteristic and reports the connection. */
    private static void connect(BluetoothGatt gatt) {
        // Only the service and characteristic the app writes through are offered; notifyConnection
        // then reports the band connected at its own address.
        BluetoothGattService bandService = new BluetoothGattService(BAND_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        bandService.addCharacteristic(new BluetoothGattCharacteristic(BAND_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(bandService);
        shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
    }

    /** The first menu tab's page. */
    private WebView menuPage() {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.radio_select)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // More than one ServerFragment can exist at once, so the visible one is taken as the
        // selected tab's page.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ServerFragment && !f.isHidden()) return (WebView) f.getView().findViewById(R.id.webview);
        }
        throw new AssertionError("no menu page");
    }

    /** The bluetooth state the SDK last reported (FentaniaBTProvider posts it sticky). */
    private static String sdkBluetoothState() {
        BTStateChangeEvent event = EventBus.getDefault().getStickyEvent(BTStateChangeEvent.class);
        return event == null ? null : event.state;
    }

    private static byte[] tlv(int type, String text) {
        // A Chinese character takes two bytes in GBK, so "李明" gives type 0x80, length bytes 0x00
        // 0x04, then its four bytes. The length is two bytes big-endian, which caps the text at
        // 65535 bytes.
        byte[] data = text.getBytes(Charset.forName("GBK"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        out.write(data.length >> 8);
        out.write(data.length & 0xFF);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    private static String ticketed(String id, String ticket) {
        return "{\"deviceId\":\"" + id + "\",\"ticket\":\"" + ticket + "\"}";
    }

    private static String data(String id) {
        return "{\"deviceId\":\"" + id + "\",\"base64Data\":\"YQ==\"}";
    }

    private static String errMsg(String reply) throws Exception {
        // Every service reply is read as a JSON object; a reply without err_msg makes getString
        // throw and fails the test.
        return new JSONObject(reply).getString("err_msg");
    }
}
