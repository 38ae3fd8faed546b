/*
 * Robolectric tests of the logged-in main screen, run against an in-process backend. Each test
 * adds users to BackendServer and logs in through the login screen to get the main screen's
 * intent. It opens HealthActivity through a controller kept in `screens`, then polls fragments,
 * views, toasts or counted RefreshEvents until they match. setUp starts the backend, grants the
 * start permissions, turns bluetooth and LE on, clears sticky events and registers the counter;
 * tearDown destroys every screen still open, then unregisters the counter and stops the server.
 * Uploads go through the app's SdkApi with the logged-in user's session, so they must come after
 * logIn; all their times derive from the single `now`.
 */
package com.daldeno.blecare;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daldeno.blecare.data.event.RefreshEvent;
import com.daldeno.blecare.data.event.TimerEvent;
import com.daldeno.blecare.data.http.HttpResult;
import com.daldeno.blecare.data.http.SdkApi;
import com.daldeno.blecare.data.http.newRequest.TransHeartRequest;
import com.daldeno.blecare.data.http.newRequest.TransSleepRequest;
import com.daldeno.blecare.data.http.newRequest.TransStepsRequest;
import com.daldeno.blecare.data.model.HeartRateData;
import com.daldeno.blecare.newble.MyBLEHelper;
import com.daldeno.blecare.ui.view.login.LoginActivity;
import com.daldeno.blecare.ui.view.main.HealthActivity;
import com.daldeno.blecare.ui.view.main.HeartRateFragment;
import com.daldeno.blecare.ui.view.main.HomeParentFragment;
import com.daldeno.blecare.ui.view.main.ServerFragment;
import com.daldeno.blecare.ui.view.main.SettingsFragment;
import com.daldeno.blecare.ui.view.main.SleepInfoFragment;
import com.daldeno.blecare.ui.view.main.StepInfoFragment;
import com.daldeno.blecare.ui.view.profile.UpdateService;
import com.daldeno.blecare.ui.widget.MaskView;
import com.daldeno.devbox.library.AppPref;
import com.daldeno.devbox.library.util.http.Http;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import backend.BackendServer;
import rx.Observable;

import static com.daldeno.blecare.Screens.statusLine;
import static com.daldeno.blecare.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen, the home pages, a menu tab as far as loading its page, about (the
 * refresh timer and the version check), the network and bluetooth receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The account most tests log in with; PWD is the password of every user added here.
     */
    private static final String CODE = "20180001";
    private static final String PWD = "123456";
    /**
     * The band id that bandUser binds and that every upload names, so uploaded data lands on the
     * logged-in user's band.
     */
    private static final String BAND = "B1000001";

    /**
     * A new backend for each test, started in setUp and stopped in tearDown.
     */
    private BackendServer server;
    /**
     * Controllers of every screen a test opened, kept so that close can find a screen's controller
     * and tearDown can destroy what a test left open.
     */
    private final List<ActivityController<HealthActivity>> screens = new ArrayList<>();
    /**
     * A new counter per test, registered in setUp, so its count holds only the RefreshEvents
     * posted during this test.
     */
    private final RefreshCounter refreshes = new RefreshCounter();
    /** The test's time: its uploads fall in this hour (and the day before for sleep). */
    private final Date now = new Date();

    @Before
    public void setUp() {
        // Started before anything logs in, since logIn and every upload talk to it.
        server = Screens.startBackend(true, true);
        Screens.freshEventBusPoster();
        Screens.grantStartPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        EventBus.getDefault().removeAllStickyEvents(); // one EventBus per process: drop what earlier tests left
        // Registered after the sticky events are dropped, so nothing left by an earlier test
        // reaches this test's counter.
        EventBus.getDefault().register(refreshes);
    }

    @After
    public void tearDown() {
        // try/finally: even if destroying a screen throws, the counter is unregistered and the
        // backend stopped before the next test's setUp.
        try {
            // close skips screens already destroyed, so screens the test closed itself are not
            // destroyed twice.
            for (ActivityController<HealthActivity> c : screens) close(c.get());
        } finally {
            EventBus.getDefault().unregister(refreshes);
            server.stop();
        }
    }

    // ------------------------------------------------------------------ main screen

    @Test
    public void mainScreenHasHomeOneTabPerMenuAndSettingsEachOpensAndBackAsksFirst() {
        BackendServer.addUser(CODE, PWD, "张三", "13800000001");
        HealthActivity main = open(logIn(CODE));
        // The counter only grows when the main screen's refresh timer posts, so a count of one
        // proves the timer ticked.
        Screens.waitUntil("the refresh timer's first tick", 10000, () -> refreshes.count >= 1);

        ViewGroup tabs = tabs(main);
        assertEquals(4, tabs.getChildCount());
        String[] titles = {"首页", "资讯", "服务", "设置"};
        for (int i = 0; i < titles.length; i++) {
            // Each tab is a group whose child at index 1 holds the title text.
            assertEquals(titles[i], ((TextView) ((ViewGroup) tabs.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        // Home is the first page shown, before any tab is clicked.
        assertTrue(shown(main) instanceof HomeParentFragment);
        Screens.click(tabs.getChildAt(1));
        Screens.waitUntil("the first menu tab", 5000, () -> shown(main) instanceof ServerFragment);
        // Kept to check later that the same page instance comes back, i.e. tab pages are hidden
        // and reshown, not rebuilt.
        Fragment first = shown(main);
        Screens.click(tabs.getChildAt(2));
        // Both menu tabs show a ServerFragment, so the second must be a different instance from
        // the first.
        Screens.waitUntil("the second menu tab", 5000, () -> shown(main) instanceof ServerFragment && shown(main) != first);
        Screens.click(tabs.getChildAt(3));
        Screens.waitUntil("the settings tab", 5000, () -> shown(main) instanceof SettingsFragment);
        Screens.click(tabs.getChildAt(1));
        Screens.waitUntil("the first menu tab again", 5000, () -> shown(main) == first);
        Screens.click(tabs.getChildAt(0));
        Screens.waitUntil("home again", 5000, () -> shown(main) instanceof HomeParentFragment);

        // A single back press only warns with a toast; the screen keeps running.
        main.onBackPressed();
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void closingTheMainScreenStopsTheRefreshAndTransferTimers() {
        bandUser();
        Intent next = logIn(CODE);
        // Snapshot taken after login, so timers started by the login screen are not counted as the
        // main screen's.
        List<Thread> before = timerThreads();
        HealthActivity main = open(next);
        List<Thread> started = timerThreads();
        // Leaves only the Timer threads that began while the main screen was opening; a band user
        // gets exactly two.
        started.removeAll(before);
        assertEquals("the refresh and the transfer timer", 2, started.size());

        close(main);
        // Destroying the screen must end both threads, not just stop their tasks.
        Screens.waitUntil("the timers to end", 5000, () -> started.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void updateSwitchEventsThatRepeatTheTimersStateChangeNothing() {
        BackendServer.addUser(CODE, PWD, "张三", "13800000001");
        HealthActivity main = open(logIn(CODE)); // automatic update is on: the timer runs

        // The sequence repeats the running state, stops, repeats the stopped state, then restarts;
        // the timer field must be set again at the end.
        main.setTimer(new TimerEvent(true));
        main.setTimer(new TimerEvent(false));
        main.setTimer(new TimerEvent(false));
        main.setTimer(new TimerEvent(true));
        assertTrue(ReflectionHelpers.getField(main, "timer") != null);
    }

    // ------------------------------------------------------------------ a menu tab's page

    @Test
    public void menuTabLoadsItsPageFromTheServer() {
        BackendServer.addUser(CODE, PWD, "张三", "13800000001");
        HealthActivity main = open(logIn(CODE));

        Screens.click(tabs(main).getChildAt(2));
        Screens.waitUntil("the second menu tab", 5000, () -> shown(main) instanceof ServerFragment);
        WebView page = shown(main).getView().findViewById(R.id.webview);
        // The second menu tab (tab index 2) loads page 2 under the app's server_url.
        assertEquals(App.get().getString(R.string.server_url) + "app2018/menu/2.html", shadowOf(page).getLastLoadedUrl());
    }

    // ------------------------------------------------------------------ home pages

    @Test
    public void homePagesShowWhatWasUploadedAndTheirSyncButtonsReload() {
        bandUser();
        Intent next = logIn(CODE);
        // Uploaded before the screen opens, so the first load of each page already shows this
        // data.
        uploadSteps(1234);
        uploadHeart(0, 70);
        uploadHeart(1, 80);
        uploadHeart(2, 90);
        uploadNoonSleep(90, 30);
        HealthActivity main = open(next);

        // The steps page is the pager's starting page, so it loads without switching.
        StepInfoFragment steps = page(main, StepInfoFragment.class);
        waitForText("the steps", steps, R.id.health_current_value, "1234");
        assertText("10000", steps, R.id.health_target_value);
        // The only user is first in the ranking, with the 1234 steps just uploaded.
        assertText("第一名\n1234步", steps, R.id.step_rank_top);
        assertText("我的排名\n第1名", steps, R.id.step_rank_your);
        uploadSteps(2000);
        Screens.click(steps.getView().findViewById(R.id.step_progress));
        // Advances the main looper's clock by five seconds so that work the tap posted with a
        // delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitForText("the synced steps", steps, R.id.health_current_value, "2000");

        pager(main).setCurrentItem(0);
        HeartRateFragment heart = page(main, HeartRateFragment.class);
        // The circle shows the latest sample, 90 at minute 2.
        waitForText("the heart rate", heart, R.id.heart_circle_rate_text, "90");
        assertText("70bpm", heart, R.id.heart_rate_min);
        assertText("90bpm", heart, R.id.heart_rate_max);
        // Average of 70, 80 and 90 is 80.
        assertText("80bpm", heart, R.id.heart_rate_average);
        // The samples fall at minutes 0 to 2 of the test's hour, giving HH:00 - HH:02.
        assertText("测量时间: " + hour("HH") + ":00 - " + hour("HH") + ":02", heart, R.id.heart_rate_start_end_time);
        assertText("心率高于100bpm共0次，低于50bpm共0次，请注意休息", heart, R.id.heart_rate_suggest);
        uploadHeart(3, 110);
        View sync = heart.getView().findViewById(R.id.heart_sync_btn_layout);
        // The sync layout is driven by raw down and up touch events at (1,1), a tap inside its
        // corner.
        sync.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        sync.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        waitForText("the synced heart rate", heart, R.id.heart_circle_rate_text, "110");
        // With 110 added the average is (70 + 80 + 90 + 110) / 4 = 87.5, shown as 88.
        assertText("88bpm", heart, R.id.heart_rate_average);
        // 110 is the single sample above 100; none is below 50.
        assertText("心率高于100bpm共1次，低于50bpm共0次，请注意休息", heart, R.id.heart_rate_suggest);

        pager(main).setCurrentItem(2);
        SleepInfoFragment sleep = page(main, SleepInfoFragment.class);
        // 90 minutes shows as 1 hour 30 minutes, starting at the uploaded 12:30.
        waitForText("the noon sleep", sleep, R.id.health_sleep_noon_total_time, "睡眠时长: 1小时30分钟");
        assertText("深眠时长: 30分钟", sleep, R.id.health_sleep_noon_deep_time);
        assertText("入睡时间: 12:30", sleep, R.id.health_sleep_noon_start_time);
        // The end is the start plus the length: 12:30 + 90 minutes = 14:00.
        assertText("醒来时间: 14:00", sleep, R.id.health_sleep_noon_end_time);
        assertText("入睡时间: 暂无数据", sleep, R.id.health_sleep_night_start_time);
        // No night sleep was uploaded, so the night end line is hidden.
        assertEquals(View.GONE, sleep.getView().findViewById(R.id.health_sleep_night_end_time).getVisibility());
        uploadNoonSleep(45, 10);
        Screens.click(sleep.getView().findViewById(R.id.sleep_progress));
        waitForText("the synced noon sleep", sleep, R.id.health_sleep_noon_total_time, "睡眠时长: 45分钟");
        // 12:30 + 45 minutes = 13:15.
        assertText("醒来时间: 13:15", sleep, R.id.health_sleep_noon_end_time);
    }

    @Test
    public void heartSyncTakesATapThatMovesWithinTheButton() {
        bandUser();
        Intent next = logIn(CODE);
        uploadHeart(0, 70);
        HealthActivity main = open(next);
        pager(main).setCurrentItem(0);
        HeartRateFragment heart = page(main, HeartRateFragment.class);
        waitForText("the heart rate", heart, R.id.heart_circle_rate_text, "70");

        uploadHeart(1, 90);
        View sync = heart.getView().findViewById(R.id.heart_sync_btn_layout);
        // Taps the button's centre so that a small move stays inside its bounds.
        float x = sync.getWidth() / 2f, y = sync.getHeight() / 2f;
        sync.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A 2-pixel move between down and up must still count as a tap and start the sync.
        sync.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + 2, y + 2, 0));
        sync.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + 2, y + 2, 0));
        waitForText("the synced heart rate", heart, R.id.heart_circle_rate_text, "90");
    }

    @Test
    public void heartAndSleepPagesTakeANewViewAndStillRefresh() {
        bandUser();
        Intent next = logIn(CODE);
        uploadHeart(0, 70);
        HealthActivity main = open(next);
        FragmentManager pages = home(main).getChildFragmentManager();
        HeartRateFragment heart = page(main, HeartRateFragment.class);
        SleepInfoFragment sleep = page(main, SleepInfoFragment.class);

        for (Fragment page : new Fragment[] {heart, sleep}) {
            // Detaching and attaching each page destroys and rebuilds its view while the fragment
            // instance stays.
            pages.beginTransaction().detach(page).commitNow();
            pages.beginTransaction().attach(page).commitNow();
        }
        pager(main).setCurrentItem(0);
        waitForText("the heart rate", heart, R.id.heart_circle_rate_text, "70");
        uploadHeart(1, 90);
        // Posted directly instead of waiting for the timer; the rebuilt heart page must still
        // handle it.
        EventBus.getDefault().post(new RefreshEvent());
        waitForText("the refreshed heart rate", heart, R.id.heart_circle_rate_text, "90");
    }

    @Test
    public void pagesWithNothingUploadedShowTheirEmptyState() {
        bandUser();
        HealthActivity main = open(logIn(CODE));

        StepInfoFragment steps = page(main, StepInfoFragment.class);
        // With no steps uploaded the value reads 0, and the single user still tops the ranking
        // with 0 steps.
        waitForText("the steps", steps, R.id.health_current_value, "0");
        assertText("第一名\n0步", steps, R.id.step_rank_top);

        pager(main).setCurrentItem(0);
        HeartRateFragment heart = page(main, HeartRateFragment.class);
        // the page shows an empty record while it asks, so wait for the server's (it counts its samples)
        Screens.waitUntil("the heart rates", 10000, () -> "0".equals(
                ((HeartRateData) ReflectionHelpers.getField(heart, "mHeartRateData")).dataCount));
        assertText("0", heart, R.id.heart_circle_rate_text);
        assertText("0bpm", heart, R.id.heart_rate_average);
        // With no samples the measuring time and the advice are hidden, not emptied.
        assertEquals(View.INVISIBLE, heart.getView().findViewById(R.id.heart_rate_start_end_time).getVisibility());
        assertEquals(View.INVISIBLE, heart.getView().findViewById(R.id.heart_rate_suggest).getVisibility());

        pager(main).setCurrentItem(2);
        SleepInfoFragment sleep = page(main, SleepInfoFragment.class);
        waitForText("the noon sleep", sleep, R.id.health_sleep_noon_start_time, "入睡时间: 暂无数据");
        assertText("睡眠时长: 0分钟", sleep, R.id.health_sleep_noon_total_time);
        // The noon end line is hidden when there is no noon sleep, as the night one is.
        assertEquals(View.GONE, sleep.getView().findViewById(R.id.health_sleep_noon_end_time).getVisibility());
        assertText("入睡时间: 暂无数据", sleep, R.id.health_sleep_night_start_time);
    }

    @Test
    public void statusLineFollowsTheDeviceType() {
        BackendServer.addUser(CODE, PWD, "张三", "13800000001");
        // Device type 1 with no band: the status line reads as phone step counting.
        BackendServer.addUser("20180002", PWD, "李四", "13800000002").DEVICE_TYPE = 1;
        // Device type 3 without a bound band reads as unbound; 20180004 has a band bound and reads
        // as connecting.
        BackendServer.addUser("20180003", PWD, "王五", "13800000003").DEVICE_TYPE = 3;
        BackendServer.addUser("20180004", PWD, "赵六", "13800000004");
        BackendServer.bindBand("20180004", 3, BAND);
        String[][] cases = {{CODE, "暂未选择设备"}, {"20180002", "手机计步"}, {"20180003", "设备情况:未绑定"},
                {"20180004", "正在连接..."}};

        for (String[] c : cases) {
            HealthActivity main = open(logIn(c[0]));
            // The account is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], statusLine(main));
            // Closed in each round so only one main screen is live when the next logs in.
            close(main);
        }
    }

    @Test
    public void stepsGuideMaskShowsOnTheFirstMainScreenOnly() {
        BackendServer.addUser(CODE, PWD, "张三", "13800000001");
        HealthActivity first = open(logIn(CODE));
        // The first main screen after this login puts one MaskView on the window's decor view.
        Screens.waitUntil("the guide mask", 5000, () -> masks(first) == 1);
        close(first);

        HealthActivity second = open(logIn(CODE));
        // Counts only once the steps page has resumed, so the second screen has had the same
        // chance to add a mask.
        Screens.waitUntil("the steps page", 5000, () -> page(second, StepInfoFragment.class).isResumed());
        assertEquals(0, masks(second));
    }

    @Test
    public void stepsLoadWithAnExpiredSessionSaysRefreshAndTheUsersSyncLogsOut() {
        bandUser();
        HealthActivity main = open(logIn(CODE));
        StepInfoFragment steps = page(main, StepInfoFragment.class);
        waitForText("the steps", steps, R.id.health_current_value, "0");
        // A new session for the same account ends the one this screen holds.
        BackendServer.shared().newSession(CODE); // logged in elsewhere: this session is over

        // shown again (not asked by the user): the page only says so
        pager(main).setCurrentItem(0);
        pager(main).setCurrentItem(1);
        // A load that fails with the expired session shows the retry text in place of the steps
        // value, and the screen stays open.
        waitForText("the failed load", steps, R.id.health_current_value, "点击刷新");
        assertFalse(main.isFinishing());

        // A sync the user taps on the same expired session logs out: a toast, the login screen
        // started and the user info cleared.
        Screens.click(steps.getView().findViewById(R.id.step_progress));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Screens.waitUntil("the logout", 10000, main::isFinishing);
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), Screens.nextStarted(main, 1000).getComponent().getClassName());
        assertNull(App.get().getUserInfo());
    }

    // ------------------------------------------------------------------ about

    @Test
    public void aboutUpdateSwitchStopsAndRestartsTheRefreshTimer() {
        bandUser();
        HealthActivity main = open(logIn(CODE));
        StepInfoFragment steps = page(main, StepInfoFragment.class);
        waitForText("the steps", steps, R.id.health_current_value, "0");
        openAbout(main);

        // The first click turns the saved setting off; the second turns it back on.
        Screens.click(main.findViewById(R.id.about_update));
        assertFalse(AppPref.getBoolean("automatic_update", true));
        // Uploaded while the timer is off, so only the restart can bring 500 onto the page.
        uploadSteps(500);
        Screens.click(main.findViewById(R.id.about_update));
        assertTrue(AppPref.getBoolean("automatic_update", false));
        // the restarted timer refreshes at once: the steps page (hidden under settings) reloads
        waitForText("the refreshed steps", steps, R.id.health_current_value, "500");
    }

    @Test
    public void aboutVersionCheckSaysUpToDateOrOffersTheUpdate() {
        BackendServer.addUser(CODE, PWD, "张三", "13800000001");
        HealthActivity main = open(logIn(CODE));
        openAbout(main);

        Screens.click(main.findViewById(R.id.about_look));
        // With no newer version kept, checking only says the app is current.
        assertEquals("当前为最新版本,无需更新", ShadowToast.getTextOfLatestToast());

        AppPref.putString("AppVersion", "4.10"); // what the start's version check keeps of a newer server version
        Screens.click(main.findViewById(R.id.about_look));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("检查更新", dialog.getTitleView().getText().toString());
        // Accepting the dialog toasts the download start and starts UpdateService.
        Screens.click(dialog.getActionButton(DialogAction.POSITIVE));
        assertEquals("开始下载...", ShadowToast.getTextOfLatestToast());
        Intent[] update = new Intent[1];
        // A one-element array because the lambda can only assign into an effectively final holder;
        // each poll takes the next started service.
        Screens.waitUntil("UpdateService started", 5000,
                () -> (update[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        assertEquals(UpdateService.class.getName(), update[0].getComponent().getClassName());
    }

    // ------------------------------------------------------------------ receivers

    @Test
    public void goingOfflineAndBackShowsInTheStatusLineAndRestartsBluetooth() {
        BackendServer.addUser(CODE, PWD, "张三", "13800000001");
        HealthActivity main = open(logIn(CODE));
        assertEquals("暂未选择设备", statusLine(main));
        MyBLEHelper helper = App.get().getMyBLEHelper();

        // Going offline replaces the status line with the network message.
        network(false);
        assertEquals("网络不可用，请检查网络设置", statusLine(main));
        network(true);
        assertEquals("暂未选择设备", statusLine(main));
        // Coming back online swaps in a new MyBLEHelper, which is how bluetooth is restarted.
        assertNotSame(helper, App.get().getMyBLEHelper());
    }

    @Test
    public void aSecondMainScreenStillHearsTheNetwork() {
        BackendServer.addUser(CODE, PWD, "张三", "13800000001");
        // A first screen is opened and destroyed; the second must still receive connectivity
        // broadcasts afterwards.
        close(open(logIn(CODE)));

        HealthActivity second = open(logIn(CODE));
        network(false);
        assertEquals("网络不可用，请检查网络设置", statusLine(second));
    }

    @Test
    public void bluetoothOffAndOnShowInTheStatusLineButOfflineKeepsTheNetworkMessage() {
        BackendServer.addUser(CODE, PWD, "张三", "13800000001");
        HealthActivity main = open(logIn(CODE));

        bluetooth(false);
        assertEquals("蓝牙已关闭，请打开蓝牙", statusLine(main));
        bluetooth(true);
        // Back on with no band bound, the line asks to bind a device.
        assertEquals("设备未连接，请绑定设备", statusLine(main));

        network(false);
        bluetooth(false);
        // While offline, bluetooth turning off does not replace the network message.
        assertEquals("网络不可用，请检查网络设置", statusLine(main));
        network(true);
        // Back online, the line shows the bluetooth state that changed while offline.
        assertEquals("蓝牙已关闭，请打开蓝牙", statusLine(main));
    }

    // ------------------------------------------------------------------ helpers

    /** The user CODE with the UID band BAND bound (device type 3). */
    private static void bandUser() {
        BackendServer.addUser(CODE, PWD, "张三", "13800000001");
        BackendServer.bindBand(CODE, 3, BAND);
    }

    /** Logs in through the login screen; returns the main screen's intent. */
    private static Intent logIn(String account) {
        LoginActivity login = Screens.logIn(account, PWD);
        // Waits up to ten seconds for the activity the login screen starts next.
        return Screens.nextStarted(login, 10000);
    }

    private HealthActivity open(Intent intent) {
        // setup() runs create, start and resume, then the controller is kept before any wait, so
        // tearDown destroys the screen even if the wait times out.
        ActivityController<HealthActivity> c = Robolectric.buildActivity(HealthActivity.class, intent).setup();
        screens.add(c);
        HealthActivity main = c.get();
        // Tests start from the point where the steps page has a view; page returns null until home
        // is added, so the check is safe to poll early.
        Screens.waitUntil("the home pages", 10000, () -> page(main, StepInfoFragment.class) != null
                && page(main, StepInfoFragment.class).getView() != null);
        return main;
    }

    /** Ends the main screen as leaving it does. */
    private void close(HealthActivity main) {
        for (ActivityController<HealthActivity> c : screens) {
            // The isDestroyed check makes a second close of the same screen do nothing; pause,
            // stop and destroy follow the order of leaving a screen.
            if (c.get() == main && !main.isDestroyed()) c.pause().stop().destroy();
        }
    }

    private static ViewGroup tabs(HealthActivity main) {
        // The tab views are the children of the first child of the radio_select container.
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.radio_select)).getChildAt(0);
    }

    /** The tab page shown (the others are hidden). */
    private static Fragment shown(HealthActivity main) {
        Fragment found = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Tab pages share the radio_fragment container; exactly one is visible, and a second
            // visible one fails the test.
            if (f.getId() == R.id.radio_fragment && !f.isHidden()) {
                assertNull("one tab page at a time", found);
                found = f;
            }
        }
        return found;
    }

    private static HomeParentFragment home(HealthActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeParentFragment) return (HomeParentFragment) f;
        }
        return null;
    }

    private static <T extends Fragment> T page(HealthActivity main, Class<T> type) {
        HomeParentFragment home = home(main);
        // Null while home is missing or not yet added, so polling predicates can call this before
        // the pages exist.
        if (home == null || !home.isAdded()) return null;
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private static ViewPager pager(HealthActivity main) {
        // Needs the home fragment present with its view; callers use it only after open.
        return home(main).getView().findViewById(R.id.main_view_pager);
    }

    private static int masks(HealthActivity main) {
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        int n = 0;
        for (int i = 0; i < decor.getChildCount(); i++) {
            // Counts only the decor's direct children that are MaskViews.
            if (decor.getChildAt(i) instanceof MaskView) n++;
        }
        return n;
    }

    private static void openAbout(HealthActivity main) {
        Screens.click(tabs(main).getChildAt(3));
        // Waits for each page's view to exist before clicking into it, since tab switches settle
        // asynchronously.
        Screens.waitUntil("the settings tab", 5000, () -> main.findViewById(R.id.settings_about) != null);
        Screens.click(main.findViewById(R.id.settings_about));
        Screens.waitUntil("the about page", 5000, () -> main.findViewById(R.id.about_update) != null);
    }

    private static void assertText(String expected, Fragment page, int id) {
        assertEquals(expected, text(page, id));
    }

    private static void waitForText(String what, Fragment page, int id, String expected) {
        // The expected text is put in the wait's description, so a timeout shows what was awaited.
        Screens.waitUntil(what + " (" + expected + ")", 10000, () -> expected.equals(text(page, id)));
    }

    /** The threads of java.util.Timers that are alive. */
    private static List<Thread> timerThreads() {
        List<Thread> timers = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" followed by a number, which is how these
            // are picked out.
            if (t.getName().startsWith("Timer-") && t.isAlive()) timers.add(t);
        }
        return timers;
    }

    /** Sets the active network on or off and sends the connectivity broadcast. */
    private static void network(boolean on) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Both states report Wi-Fi; only the connected state and detailed state differ.
        shadowOf(manager).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the main looper until idle so the receivers have handled the broadcast before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the adapter on or off and sends its state broadcast. */
    private static void bluetooth(boolean on) {
        int state = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        // The adapter's state is set before the broadcast, so a receiver that queries the adapter
        // sees the same state as the extra.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // uploads through the app's own SdkApi, signed with the logged-in session, as the band's sync does

    private void uploadSteps(int steps) {
        // Steps for the start of the test's hour ("yyyy-MM-dd HH:00:00"), as a one-value array,
        // for the logged-in user.
        upload(sdk().transSteps(sdkUrl(), new TransStepsRequest(hour("yyyy-MM-dd HH") + ":00:00", BAND,
                App.get().getUserInfo().USER_CODE, "[" + steps + "]")));
    }

    private void uploadHeart(int minute, int bpm) {
        // Minute 2 gives the hour stamp followed by "0200", minute then zero seconds, all within
        // the test's hour.
        String time = hour("yyyyMMddHH") + String.format("%02d00", minute);
        upload(sdk().transHeartRates(sdkUrl(), new TransHeartRequest(hour("yyyy-MM-dd HH"), BAND,
                "[{\"heart\":" + bpm + ",\"time\":\"" + time + "\"}]")));
    }

    /** A noon sleep of yesterday from 12:30. */
    private void uploadNoonSleep(int minutes, int deep) {
        // The day before `now`: 86,400,000 ms is 24 hours; the start appends "123000", so
        // 12:30:00; data1 is the length in minutes and data2 the deep sleep minutes.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date(now.getTime() - 86400000L));
        upload(sdk().transSleep(sdkUrl(), new TransSleepRequest(BAND, "[{\"cmd\":\"57\",\"start\":\"" + day
                + "123000\",\"data1\":" + minutes + ",\"data2\":" + deep + ",\"count\":1}]")));
    }

    private static SdkApi sdk() {
        return Http.createRetroService(SdkApi.class);
    }

    private static String sdkUrl() {
        // Built from the logged-in user's info, so it needs a login first.
        return App.get().getSdkVerifyUrl(App.get().getUserInfo());
    }

    private static void upload(Observable<HttpResult<JsonObject>> call) {
        // Blocks until the first result, so the data is on the server before the test goes on.
        call.map(new HttpResult.Handler<>()).toBlocking().first();
    }

    /** The test's hour in the given pattern. */
    private String hour(String pattern) {
        // Every time string comes from the single `now`, so uploads and expected texts agree even
        // if the wall clock crosses an hour during the test.
        return new SimpleDateFormat(pattern).format(now);
    }

    /** Counts the RefreshEvents that the main screen's timer posts. */
    public static class RefreshCounter {
        /**
         * volatile so the test thread polling in waitUntil sees increments made on the thread that
         * posts the event.
         */
        volatile int count;

        @Subscribe
        public void onRefresh(RefreshEvent event) {
            count++;
        }
    }
}
