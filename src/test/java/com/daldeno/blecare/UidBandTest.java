/*
 * Drives the main screen against the simulated UID band and a local BackendServer. Each test
 * clears the band registry, starts the backend, grants the start permissions and turns on
 * Bluetooth LE. It then logs in, through the real login flow, a user bound to BAND. The tests
 * check a full sync (its command order, and the steps, heart rates and sleep on the backend and on
 * the three health pages), the device list's scan and search filter, closing the screen during the
 * list's scan, writing student data to the band, a sync whose time request fails, and
 * SleepTransThread's per-day sleep records. SimulatedBand's registry, BackendServer.shared() and
 * the default time zone outlive a test, so tearDown resets the band registry, stops the server and
 * restores the zone.
 */
package com.daldeno.blecare;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.daldeno.blecare.ui.view.main.HealthActivity;
import com.daldeno.blecare.ui.view.main.HeartRateFragment;
import com.daldeno.blecare.ui.view.main.HomeParentFragment;
import com.daldeno.blecare.ui.view.main.SleepInfoFragment;
import com.daldeno.blecare.ui.view.main.StepInfoFragment;
import com.daldeno.blecare.ui.view.profile.DeviceFragment;
import com.daldeno.blecare.uidble.UidBTProvider;
import com.daldeno.blecare.uidble.thread.SleepTransThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import wxz.us.ble.central.SimulatedBand;

import static com.daldeno.blecare.Screens.clockAt;
import static com.daldeno.blecare.Screens.fragment;
import static com.daldeno.blecare.Screens.statusLine;
import static com.daldeno.blecare.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The UID band (device type 3) through the main screen, with the simulated band in range. */
@RunWith(RobolectricTestRunner.class)
public class UidBandTest {
    /**
     * The band id as a decimal string. It is bound to every user here and parsed with
     * Long.parseLong to register the matching simulated band.
     */
    private static final String BAND = "305419896";
    /**
     * Captured when the test instance is built, before setUp runs. tearDown restores it, so
     * whatever a test does to the default zone does not leak into later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private BackendServer server;
    /**
     * Set by logIn. tearDown closes it only while it is non-null, so a test that destroys the
     * screen itself sets it to null to avoid a second destroy.
     */
    private ActivityController<HealthActivity> screen;

    @Before
    public void setUp() {
        // SimulatedBand is reset through static calls, so bands registered by an earlier test
        // would otherwise still be in range here.
        SimulatedBand.reset();
        server = Screens.startBackend(true, false);
        Screens.freshEventBusPoster();
        Screens.grantStartPermissions();
        // The BLE system feature and an enabled default adapter together give the app a phone with
        // Bluetooth LE switched on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        SimulatedBand.reset();
        server.stop();
        TimeZone.setDefault(zone);
    }

    /** Epoch ms of hour:minute (local time), daysAgo days before today; hours past 23 run into the next day. */
    private static long at(int daysAgo, int hour, int minute) {
        // Sets the hour to midnight and adds the hours as milliseconds instead of setting
        // HOUR_OF_DAY. This lets hours above 23 run into the next day: at(1, 26, 0) is 02:00 today
        // and at(1, 30, 30) is 06:30 today.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The product is computed in long because of the 3600000L literal.
        return c.getTimeInMillis() + hour * 3600000L;
    }

    /**
     * %tF formats the calendar as yyyy-MM-dd. That is the day part of the backend's step and sleep
     * keys, and without its dashes it is the start of each sleep record.
     */
    private static String day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return String.format("%tF", c);
    }

    /** A type-3 user bound to BAND, logged in: the main screen (destroyed after the test). */
    private HealthActivity logIn(String userCode) {
        // The phone number uses the first eight characters of the user code, so a code shorter
        // than eight characters would make substring throw.
        BackendServer.addUser(userCode, "123456", "王五", "138" + userCode.substring(0, 8));
        // Device type 3 is the UID band this class tests.
        BackendServer.bindBand(userCode, 3, BAND);
        // Logs in through the login screen and waits up to 10000 ms for the intent it starts.
        // HealthActivity is built from that intent, so it gets whatever extras the login put on
        // it.
        screen = Robolectric.buildActivity(HealthActivity.class, Screens.nextStarted(Screens.logIn(userCode, "123456"), 10000)).setup();
        return screen.get();
    }

    /**
     * Logs in with the band out of range, so that the start's sync (the first TransDataEvent) finds
     * no band; then the band comes into range and connects. A sync during the handshake would share
     * UidBTProvider's one pending action with it, and that upload would never end.
     */
    private HealthActivity logInAndConnect(String userCode, SimulatedBand band) {
        band.setInRange(false);
        HealthActivity home = logIn(userCode);
        // Runs the main looper's pending work while the band is still out of range, so the start's
        // sync has already run and found no band.
        shadowOf(Looper.getMainLooper()).idle();
        band.setInRange(true);
        // The band reporting realtime on is taken as the sign that the connection has finished.
        Screens.waitUntil("the band connected", 5000, band::isRealtimeOn);
        return home;
    }

    /** Like Screens.waitUntil, but the main looper's clock runs on a second a poll, so delayed steps come. */
    private static void runUntil(String what, BooleanSupplier condition) {
        Screens.waitUntil(what, 20000, () -> {
            // Each poll moves the main looper's clock one second and runs whatever has come due,
            // so steps posted with a delay still happen while the condition is polled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.getAsBoolean();
        });
    }

    @Test
    public void bandConnectsByRfidAndASyncUploadsStepsThenHeartRatesThenSleep() {
        clockAt(10, 30);
        // Recorded history: steps at 08:00 and 09:00 today, heart rates at 09:00 and 09:30 today,
        // and two more yesterday.
        SimulatedBand band = SimulatedBand.add(Long.parseLong(BAND))
                .addSteps(at(0, 8, 0), 500).addSteps(at(0, 9, 0), 700)
                .addHeartRate(at(0, 9, 0), 72).addHeartRate(at(0, 9, 30), 80)
                .addHeartRate(at(1, 12, 25), 66).addHeartRate(at(1, 22, 15), 58);
        // yesterday: a nap 12:20-13:00, a night 22:10 to 06:30 today (0 awake, 1 light, 2 deep)
        int[][] sleep = {{12, 10, 0}, {12, 20, 1}, {12, 30, 2}, {12, 50, 1}, {13, 0, 0}, {13, 20, 0},
                {22, 0, 0}, {22, 10, 1}, {22, 40, 2}, {26, 0, 1}, {30, 30, 0}, {30, 50, 0}};
        // Each row is hour, minute and state, all counted from yesterday's midnight through at(1,
        // ...). Hours 26 and 30 therefore fall early this morning.
        for (int[] s : sleep) band.addSleep(at(1, s[0], s[1]), s[2]);
        // Steps walked live; they are expected under today's hour 10 once synced.
        band.walk(320);

        HealthActivity main = logInAndConnect("20186001", band);
        assertEquals(main.getString(R.string.msg_connected), statusLine(main));
        assertFalse("the scan that found the band goes on", SimulatedBand.scanning());

        StepInfoFragment stepsPage = fragment(main, StepInfoFragment.class);
        stepsPage.getView().findViewById(R.id.step_progress).performClick();
        // The sync has three uploads and sleep comes last, so waiting for both sleep records means
        // the steps and heart rates are already on the backend.
        runUntil("the sleep", () -> BackendServer.shared().sleepRecords(BAND).size() == 2);
        List<Integer> history = new ArrayList<>();
        // Only writes with a command at or above CMD_REALTIME count, and just the first 13 are
        // compared. Math.min keeps subList in range when fewer were written.
        for (SimulatedBand.Write w : band.getWrites()) {
            if (w.cmd >= SimulatedBand.CMD_REALTIME) history.add(w.cmd);
        }
        // steps: index, read, clear; heart rates: index, read, clear; sleep: heart index and read, sleep index, read, clear both
        assertEquals(Arrays.asList(0x31, 0x32, 0x35, 0x32, 0x49, 0x43, 0x49, 0x49, 0x43, 0x39, 0x34, 0x39, 0x49),
                history.subList(0, Math.min(13, history.size())));
        Map<String, Integer> steps = BackendServer.shared().stepHours(BAND);
        // Eleven hourly keys, 00 through 10 today. The 08:00 and 09:00 samples land under 07 and
        // 08, and the 320 walked steps under 10.
        assertEquals(11, steps.size());
        assertEquals(Integer.valueOf(500), steps.get(day(0) + " 07"));
        assertEquals(Integer.valueOf(700), steps.get(day(0) + " 08"));
        assertEquals(Integer.valueOf(320), steps.get(day(0) + " 10"));
        // Two of the band's four heart rates reach the backend.
        assertEquals(2, BackendServer.shared().heartSamples(BAND).size());
        // Key 57 holds the nap and 58 the night. Each value is the start as yyyyMMddHHmmss
        // followed by two minute counts. The nap from 12:20 to 13:00 gives 40, and the night from
        // 22:10 to 06:30 gives 500.
        assertEquals(day(1).replace("-", "") + "122000 40 30", BackendServer.shared().sleepRecords(BAND).get("57|" + day(1)));
        assertEquals(day(1).replace("-", "") + "221000 500 470", BackendServer.shared().sleepRecords(BAND).get("58|" + day(1)));

        // The switches below show page 0 is heart rate, 1 steps and 2 sleep.
        ViewPager pages = fragment(main, HomeParentFragment.class).getView().findViewById(R.id.main_view_pager);
        pages.setCurrentItem(0);
        HeartRateFragment heartPage = fragment(main, HeartRateFragment.class);
        Screens.waitUntil("the heart page", 10000, () -> text(heartPage, R.id.heart_circle_rate_text).equals("80"));
        // 76 is the mean of today's 72 and 80.
        assertEquals("76bpm", text(heartPage, R.id.heart_rate_average));
        pages.setCurrentItem(2);
        SleepInfoFragment sleepPage = fragment(main, SleepInfoFragment.class);
        Screens.waitUntil("the sleep page", 10000, () -> text(sleepPage, R.id.health_night_value).equals("夜间睡眠 500 分钟"));
        assertEquals("午睡 40 分钟", text(sleepPage, R.id.health_noon_value));
        // 470 minutes, the night record's second number, shows as 7 hours 50 minutes.
        assertEquals("深眠时长: 7小时50分钟", text(sleepPage, R.id.health_sleep_night_deep_time));
        assertEquals("入睡时间: 22:10", text(sleepPage, R.id.health_sleep_night_start_time));
        assertEquals("醒来时间: 06:30", text(sleepPage, R.id.health_sleep_night_end_time));
        pages.setCurrentItem(1);
        // 1520 is today's 500 + 700 + 320.
        Screens.waitUntil("the steps page", 10000, () -> text(stepsPage, R.id.health_current_value).equals("1520"));
    }

    @Test
    public void deviceListShowsTheScannedBandsFilteredBySearchText() {
        // Four bands are registered, but the list settles at three rows: BAND, already bound to
        // this user, is not among them.
        SimulatedBand.add(Long.parseLong(BAND));
        SimulatedBand.add(123456);
        SimulatedBand.add(81234);
        SimulatedBand.add(777);
        HealthActivity main = logIn("20186002");
        DeviceFragment devices = openDeviceList(main);
        ListView list = devices.getView().findViewById(R.id.device_listView);
        runUntil("the scanned bands", () -> list.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("手环ID: 123456", "手环ID: 81234", "手环ID: 777"), rows(list));

        ((SearchView) devices.getView().findViewById(R.id.device_search)).setQuery("1234", false);
        // The query keeps ids that contain 1234, so 123456 and 81234 stay and 777 drops out.
        assertEquals(Arrays.asList("手环ID: 123456", "手环ID: 81234"), rows(list));
        ((SearchView) devices.getView().findViewById(R.id.device_search)).setQuery("", false);
        // Clearing the query brings back every scanned row.
        assertEquals(3, rows(list).size());
    }

    @Test
    public void deviceListShowsABandWhoseIdTakesAll32Bits() {
        // 3000000000 is above Integer.MAX_VALUE, so the row must show the whole number and not a
        // wrapped negative int.
        SimulatedBand.add(3000000000L);
        ListView list = openDeviceList(logIn("20186005")).getView().findViewById(R.id.device_listView);
        runUntil("the scanned band", () -> list.getAdapter().getCount() == 1);
        assertEquals(Collections.singletonList("手环ID: 3000000000"), rows(list));
    }

    @Test
    public void closingTheMainScreenRightAfterTheDeviceListOpensDropsItsScan() {
        openDeviceList(logIn("20186006"));
        // The screen is destroyed before the list's 2 s scan delay has passed. Idling 2 s
        // afterwards lets that delayed step come due with no screen, and the test passes if
        // nothing throws.
        screen.pause().stop().destroy();
        screen = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void closingTheMainScreenAfterBluetoothWentOffDuringTheListScan() {
        openDeviceList(logIn("20186007"));
        // Idling 2 s lets the list's delayed scan start before Bluetooth is reported off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().stop().destroy();
        screen = null;
    }

    /** The settings tab's device list; its scan starts 2 s later. */
    private DeviceFragment openDeviceList(HealthActivity main) {
        // Selects the index one past the user's menu entries, which this helper treats as the
        // settings tab.
        main.onSelect(main.userInfo.AppMenu.size() + 1);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.settings_device).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment(main, DeviceFragment.class);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Asks the adapter to build each row, so the text read is what the list would show
            // under the current filter.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.device_item_name)).getText().toString());
        }
        return rows;
    }

    @Test
    public void writeShouhuanWritesNameAndIdToTheConnectedBandAndFalseWithoutOne() {
        SimulatedBand band = SimulatedBand.add(Long.parseLong(BAND));
        HealthActivity main = logInAndConnect("20186003", band);
        // Adding the page to the content view gives it a parent. writeShouHuan reports its result
        // by loading a javascript: URL that calls the named function with true or false.
        WebView page = new WebView(main);
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(page);

        App.get().getMyBLEHelper().writeShouHuan("20180001", "张小明", "page.written", page);
        runUntil("the callback", () -> "javascript:page.written(true)".equals(shadowOf(page).getLastLoadedUrl()));
        // The true callback came, and the band holds the name and the student id that were passed
        // in.
        assertEquals("张小明", band.getWrittenName());
        assertEquals("20180001", band.getWrittenStudentId());

        // Out of range, the band is lost and the status line offers to bind again. With no band
        // connected, the second write must answer false and send no name command.
        band.setInRange(false);
        Screens.waitUntil("the band lost", 5000, () -> main.getString(R.string.btn_bind_device).equals(statusLine(main)));
        band.clearWrites();
        App.get().getMyBLEHelper().writeShouHuan("20180002", "李小红", "page.written", page);
        runUntil("the callback", () -> "javascript:page.written(false)".equals(shadowOf(page).getLastLoadedUrl()));
        assertTrue(band.getWrites(SimulatedBand.CMD_NAME).isEmpty());
    }

    /** The server out of reach when a sync asks for its start time: that sync ends, and the next one runs. */
    @Test
    public void aSyncWhoseTimeRequestFailsEndsSoThatTheNextOneRuns() {
        SimulatedBand band = SimulatedBand.add(Long.parseLong(BAND));
        logInAndConnect("20186008", band);
        // Read by reflection so the test can poll its isUploading flag.
        UidBTProvider provider = ReflectionHelpers.getField(App.get().getMyBLEHelper(), "uidBTProvider");
        String server = App.get().getUrl();
        // No server is started on the backup URL here, so any request sent to it fails.
        String unreachable = App.get().getString(R.string.server_url_backup); // not started here

        App.get().setUrl(unreachable);
        App.get().getMyBLEHelper().transStep();
        // The step sync must end even though its time request failed; otherwise isUploading stays
        // true.
        runUntil("the step sync ended", () -> !provider.isUploading());

        App.get().setUrl(server);
        // Back on the running server, the next step sync goes through to the backend.
        App.get().getMyBLEHelper().transStep();
        Screens.waitUntil("the steps uploaded", 10000, () -> !BackendServer.shared().stepHours(BAND).isEmpty());
        // Pointing at the unreachable URL again makes the heart rate stage that follows fail, and
        // that sync must end as well.
        App.get().setUrl(unreachable);
        runUntil("the heart rate sync ended", () -> !provider.isUploading());
    }

    @Test
    public void sleepUploadSendsANoonAndANightRecordForEachDayUpToYesterday() {
        clockAt(10, 30);
        BackendServer.addUser("20186004", "123456", "赵六", "13800006004");
        BackendServer.bindBand("20186004", 3, BAND);
        // Only the login is needed; no main screen is built, and SleepTransThread is run directly.
        Screens.nextStarted(Screens.logIn("20186004", "123456"), 10000);
        // a night from the evening two days ago; nothing the night before or at noon
        ArrayList<Long> time = new ArrayList<>();
        ArrayList<Integer> status = new ArrayList<>();
        int[][] sleep = {{20, 0, 0}, {23, 30, 1}, {23, 50, 2}, {27, 0, 1}, {31, 10, 0}, {31, 30, 0}};
        for (int[] s : sleep) {
            time.add(at(2, s[0], s[1]));
            status.add(s[2]);
        }
        // A single heart rate at 23:40 two days ago, inside the night.
        ArrayList<Long> heartTime = new ArrayList<>(Collections.singletonList(at(2, 23, 40)));
        ArrayList<Integer> heart = new ArrayList<>(Collections.singletonList(61));
        // A one-element array so the lambda can write it. It becomes true when a message with what
        // 3 arrives, and a later message with another what would set it back to false.
        boolean[] done = new boolean[1];
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            done[0] = msg.what == 3;
            return true;
        });

        // Starts from hour 00 two days ago. The upload is expected to write a noon record (57) and
        // a night record (58) for each day up to yesterday, four in all.
        new SleepTransThread(day(2) + " 00", time, status, heartTime, heart, handler).start();
        Screens.waitUntil("the upload", 10000, () -> done[0]);
        Map<String, String> records = BackendServer.shared().sleepRecords(BAND);
        assertEquals(4, records.size());
        // A day with no sleep still gets records of 0 minutes starting at 12:00 for noon;
        // yesterday's shows an empty night starts at 18:00. The night two days ago starts at the
        // first light sleep, 23:30, and runs to 07:10, which is 460 minutes.
        assertEquals(day(2).replace("-", "") + "120000 0 0", records.get("57|" + day(2)));
        assertEquals(day(2).replace("-", "") + "233000 460 440", records.get("58|" + day(2)));
        assertEquals(day(1).replace("-", "") + "120000 0 0", records.get("57|" + day(1)));
        assertEquals(day(1).replace("-", "") + "180000 0 0", records.get("58|" + day(1)));
    }
}
