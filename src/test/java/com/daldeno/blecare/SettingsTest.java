/*
 * Drives the settings tab of the main screen against BackendServer on the app's primary address:
 * each test seeds users and bands in the server's shared state, logs in through LoginActivity with
 * settingsOf or mainOf, then taps views and reads texts, toasts and server state. setUp must run
 * before any login, since it resets that state, clears EventBus's main-thread poster and grants
 * the permissions; tearDown destroys the main screen if one was built and then stops the server.
 * Network results are awaited with Screens.waitUntil, which keeps running the paused main looper
 * until a condition holds or the timeout fails the test.
 */
package com.daldeno.blecare;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daldeno.blecare.data.event.CloseUserFMEvent;
import com.daldeno.blecare.data.event.UserUpdateEvent;
import com.daldeno.blecare.ui.view.login.LoginActivity;
import com.daldeno.blecare.ui.view.main.BindStudentActivity;
import com.daldeno.blecare.ui.view.main.HealthActivity;
import com.daldeno.blecare.ui.view.main.SettingsFragment;
import com.daldeno.blecare.ui.view.profile.DeviceFragment;
import com.daldeno.blecare.ui.view.profile.DeviceInfoFragment;
import com.daldeno.blecare.ui.view.profile.TypeFragment;
import com.daldeno.blecare.ui.widget.AvatarSignature;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.BackendServer;

import static com.daldeno.blecare.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, devices and BindStudentActivity, from a logged-in main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Started fresh in setUp and stopped in tearDown; one test stops and restarts it to make a
     * load fail.
     */
    private BackendServer server;
    /**
     * Set by mainOf; stays null when a test never reaches the main screen, which tearDown checks.
     */
    private ActivityController<HealthActivity> main;

    @Before
    public void setUp() {
        // startBackend resets the shared users and bands first, so each test sees only what it
        // seeds.
        server = Screens.startBackend(true, false);
        Screens.freshEventBusPoster();
        Screens.grantStartPermissions();
        // Makes the package manager report Bluetooth LE, so the app's device screens see the
        // feature.
        shadowOf(App.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void tearDown() {
        // The main screen is taken through its lifecycle while the server still runs.
        if (main != null) main.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void settingsShowsTheUserAndOpensTheProfileAndBindStudentPages() {
        Backend.User user = BackendServer.addUser("20180001", "123456", "张三", "13800000001");
        user.HEIGHT = "170";
        user.WEIGHT = "60";
        BackendServer.addBand("B1000001", "C4:7C:8D:00:00:01");
        // Binds the band for device type 3, so login brings it back as the user's band shown in
        // the header.
        BackendServer.bindBand("20180001", 3, "B1000001");
        SettingsFragment settings = settingsOf("20180001");

        assertEquals("张三", text(settings, R.id.settings_user));
        assertEquals("B1000001", text(settings, R.id.settings_user_position));
        // The header joins HEIGHT and WEIGHT as 170 and 60 into "170cm/60kg".
        assertEquals("170cm/60kg", text(settings, R.id.settings_user_health_info));

        click(settings, R.id.settings_profile);
        // The profile page is the child fragment tagged "SetChild"; its web view loads a path
        // under App.get().getUrl().
        assertEquals(App.get().getUrl() + "app2018/5/index.html", pageUrl(settings));
        assertEquals(View.VISIBLE, settings.getView().findViewById(R.id.setting_web).getVisibility());
        EventBus.getDefault().post(new CloseUserFMEvent()); // as the page's Android close does
        // The event reaches settings through the main-thread poster, so the looper must run before
        // the page can be gone.
        Screens.waitUntil("the page to close", 2000, () -> settings.getChildFragmentManager().findFragmentByTag("SetChild") == null);
        assertEquals(View.GONE, settings.getView().findViewById(R.id.setting_web).getVisibility());

        click(settings, R.id.settings_bind_student);
        assertEquals(App.get().getUrl() + "app2018/4/index.html", pageUrl(settings));
    }

    @Test
    public void aPageClosingWithNoProfileOpenLeavesSettingsWorking() {
        BackendServer.addUser("20180001", "123456", "张三", "13800000001");
        SettingsFragment settings = settingsOf("20180001");

        EventBus.getDefault().post(new CloseUserFMEvent()); // a menu page's Android close
        // A condition that is true at once runs the main looper exactly once, which delivers the
        // close event with no page open.
        Screens.waitUntil("the close to be handled", 1000, () -> true);
        click(settings, R.id.settings_profile);
        assertEquals(App.get().getUrl() + "app2018/5/index.html", pageUrl(settings));
    }

    @Test
    public void headerAsksForTheProfileWhenHeightOrWeightIsMissing() {
        BackendServer.addUser("20180002", "123456", "李四", "13800000002").HEIGHT = "165";
        SettingsFragment settings = settingsOf("20180002");

        // With no band bound the header position is empty, and a missing WEIGHT alone is enough
        // for the profile prompt.
        assertEquals("", text(settings, R.id.settings_user_position));
        assertEquals("点击完善个人资料", text(settings, R.id.settings_user_health_info));
    }

    @Test
    public void clearingTheCacheShowsTheLoadingDialogForASecond() {
        BackendServer.addUser("20180001", "123456", "张三", "13800000001");
        SettingsFragment settings = settingsOf("20180001");

        // performClick without Screens.click leaves the looper unrun, so the dialog is checked as
        // the click left it.
        settings.getView().findViewById(R.id.settins_clear).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Screens.waitUntil("the loading dialog to close", 10000, () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logoutClearsTheUserAndOpensTheLoginScreen() {
        BackendServer.addUser("20180001", "123456", "张三", "13800000001");
        SettingsFragment settings = settingsOf("20180001");

        click(settings, R.id.settings_logout);
        // Logout acts only after the confirmation dialog's positive button.
        confirm();

        Intent next = Screens.nextStarted(main.get(), 10000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(App.get().getUserInfo());
        // Logging out both opens LoginActivity and finishes the main screen, and clears the stored
        // user.
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void choosingADeviceTypeChangesTheUsersType() {
        BackendServer.addUser("20180001", "123456", "张三", "13800000001");
        BackendServer.addBand("B1000001", "C4:7C:8D:00:00:01");
        BackendServer.bindBand("20180001", 3, "B1000001");
        // Type 0 gives the "no device chosen" label checked below.
        BackendServer.shared().user("20180001").DEVICE_TYPE = 0;
        SettingsFragment settings = settingsOf("20180001");
        click(settings, R.id.settings_device);
        DeviceFragment devices = child(settings, DeviceFragment.class);
        assertEquals("暂未选择设备", text(devices, R.id.device_type_name));

        click(devices, R.id.device_type);
        // Row 2 of the type list stands for device type 3, which both the server and the local
        // user must end up with.
        chooseType(child(settings, TypeFragment.class), 2);
        Screens.waitUntil("the type list to close", 10000, () -> child(settings, TypeFragment.class) == null);
        assertEquals(3, BackendServer.shared().user("20180001").DEVICE_TYPE);
        // Both checks are needed: the server's record and the app's cached user are kept apart.
        assertEquals(3, App.get().getUserInfo().DEVICE_TYPE);
        // the band kept for that type comes back as the RFID
        assertEquals("B1000001", App.get().getUserInfo().RFID);
        assertEquals("C4:7C:8D:00:00:01", App.get().getUserInfo().MAC);
        assertEquals("B1000001", text(settings, R.id.settings_user_position));
        // After the change the device screen names the new type and shows its list.
        assertEquals("UID手环", text(devices, R.id.device_type_name));
        assertEquals(View.VISIBLE, devices.getView().findViewById(R.id.device_listView).getVisibility());
    }

    @Test
    public void deviceTypeStaysWithoutAStepCounterOrWhenTheServerRefuses() {
        BackendServer.addUser("20180001", "123456", "张三", "13800000001");
        SettingsFragment settings = settingsOf("20180001");
        click(settings, R.id.settings_device);
        click(child(settings, DeviceFragment.class), R.id.device_type);
        TypeFragment types = child(settings, TypeFragment.class);

        // the phone of the host has no step counter: no request is sent
        chooseType(types, 0);
        assertEquals("你的手机不支持计步,请选择其他设备", ShadowToast.getTextOfLatestToast());

        // newSession makes the app's current session invalid, so the next request is refused by
        // the server.
        BackendServer.shared().newSession("20180001"); // another login ends this session
        chooseType(types, 2);
        Screens.waitUntil("the failure message", 10000, () -> "切换失败,请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, BackendServer.shared().user("20180001").DEVICE_TYPE);
        assertEquals(0, App.get().getUserInfo().DEVICE_TYPE);
        // On failure the type list stays open, so the user can pick again.
        assertTrue(child(settings, TypeFragment.class) != null);
    }

    @Test
    public void bindingABandMakesItTheUsersRfidAndUnbindingClearsIt() {
        BackendServer.addUser("20180001", "123456", "张三", "13800000001").CLASS_NAME = "一年级1班";
        // Set on the server before login, so the logged-in user already has type 3 and binding is
        // allowed.
        BackendServer.shared().user("20180001").DEVICE_TYPE = 3;
        BackendServer.addBand("B1000001", "C4:7C:8D:00:00:01");
        SettingsFragment settings = settingsOf("20180001");
        click(settings, R.id.settings_device);
        DeviceInfoFragment info = openInfo(settings, "B1000001");
        assertEquals("ID: B1000001", text(info, R.id.deviceinfo_id));
        assertEquals("MAC:C4:7C:8D:00:00:01", text(info, R.id.deviceinfo_mac));
        // A band with no owner shows the unbound state and offers binding.
        assertEquals("状态: 未绑定", text(info, R.id.deviceinfo_ISZT));

        click(info, R.id.deviceinfo_bind);
        // appVerifyLogin brings the RFID and the band's MAC back into the user and the header
        Screens.waitUntil("the header to show the band", 10000, () -> "B1000001".equals(text(settings, R.id.settings_user_position)));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("C4:7C:8D:00:00:01", App.get().getUserInfo().MAC);
        // The server records the band's owner by USER_ID, not by the account number.
        assertEquals(BackendServer.shared().user("20180001").USER_ID, BackendServer.shared().findBand("B1000001").owner);
        assertEquals(View.GONE, settings.getView().findViewById(R.id.setting_web).getVisibility());

        click(settings, R.id.settings_device);
        DeviceFragment devices = child(settings, DeviceFragment.class);
        assertEquals("B1000001", text(devices, R.id.device_id));
        // Tapping the user's own band id opens its info again; loaded waits for the fresh answer.
        click(devices, R.id.device_myID);
        info = loaded(settings);
        assertEquals("状态: 已绑定", text(info, R.id.deviceinfo_ISZT));
        // The owner line is the user's name, a newline, then the class name.
        assertEquals("张三\n一年级1班", text(info, R.id.deviceinfo_user));
        assertEquals("解除绑定", text(info, R.id.deviceinfo_bind));

        click(info, R.id.deviceinfo_bind);
        // Unbinding clears the header position, the local RFID and the server's owner.
        Screens.waitUntil("the header to drop the band", 10000, () -> "".equals(text(settings, R.id.settings_user_position)));
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
        assertEquals("", App.get().getUserInfo().RFID);
        assertNull(BackendServer.shared().findBand("B1000001").owner);
    }

    @Test
    public void aBandAnotherUserHoldsShowsItsOwnerAndOffersOnlyReturn() {
        BackendServer.addUser("20180001", "123456", "张三", "13800000001");
        BackendServer.addUser("20180002", "123456", "李四", "13800000002").CLASS_NAME = "二年级2班";
        BackendServer.addBand("B1000002", "C4:7C:8D:00:00:02");
        BackendServer.bindBand("20180002", 3, "B1000002");
        BackendServer.shared().user("20180001").DEVICE_TYPE = 3;
        SettingsFragment settings = settingsOf("20180001");
        click(settings, R.id.settings_device);

        DeviceInfoFragment info = openInfo(settings, "B1000002");
        assertEquals("状态: 已绑定", text(info, R.id.deviceinfo_ISZT));
        assertEquals("李四\n二年级2班", text(info, R.id.deviceinfo_user));
        assertEquals("返回", text(info, R.id.deviceinfo_bind));
        click(info, R.id.deviceinfo_bind);
        // The return button removes the info screen and shows the device screen again, without
        // touching the band.
        assertNull(child(settings, DeviceInfoFragment.class));
        assertFalse(child(settings, DeviceFragment.class).isHidden());
        assertEquals(BackendServer.shared().user("20180002").USER_ID, BackendServer.shared().findBand("B1000002").owner);

        // a band held by a user without a real name shows the notice instead
        BackendServer.shared().user("20180002").USER_NAME = "";
        info = openInfo(settings, "B1000002");
        assertEquals("未做实名认证", text(info, R.id.deviceinfo_user));
    }

    @Test
    public void deviceInfoThatFailsToLoadShowsWhyAndReloads() {
        BackendServer.addUser("20180001", "123456", "张三", "13800000001");
        BackendServer.addUser("20180002", "123456", "李四", "13800000002");
        BackendServer.addBand("B1000002", "C4:7C:8D:00:00:02");
        BackendServer.bindBand("20180002", 3, "B1000002");
        SettingsFragment settings = settingsOf("20180001");
        click(settings, R.id.settings_device);

        // Stopping the server makes the info request fail, so the screen shows its error state and
        // offers a reload.
        server.stop();
        DeviceInfoFragment info = openInfo(settings, "B1000002");
        assertEquals(View.VISIBLE, info.getView().findViewById(R.id.deviceinfo_error).getVisibility());
        assertEquals("重载", text(info, R.id.deviceinfo_bind));

        // Restarted on the port of the address the app uses now, so the reload reaches it.
        server.start(Uri.parse(App.get().getUrl()).getPort());
        click(info, R.id.deviceinfo_bind);
        Screens.waitUntil("the reloaded info", 10000, () -> "返回".equals(text(info, R.id.deviceinfo_bind)));
        assertEquals(View.VISIBLE, info.getView().findViewById(R.id.deviceinfo_success).getVisibility());
        assertEquals(View.GONE, info.getView().findViewById(R.id.deviceinfo_error).getVisibility());
        // The owner has no class name, so the text after the newline is empty.
        assertEquals("李四\n", text(info, R.id.deviceinfo_user));
    }

    @Test
    public void bindingASecondBandUnbindsTheFirstAfterConfirming() {
        BackendServer.addUser("20180001", "123456", "张三", "13800000001");
        BackendServer.addBand("B1000001", "C4:7C:8D:00:00:01");
        BackendServer.addBand("B1000003", "C4:7C:8D:00:00:03");
        BackendServer.bindBand("20180001", 3, "B1000001");
        SettingsFragment settings = settingsOf("20180001");
        click(settings, R.id.settings_device);

        click(openInfo(settings, "B1000003"), R.id.deviceinfo_bind);
        // Binding while another band is held asks first; the positive button lets the old band go
        // and binds the new one.
        confirm();
        Screens.waitUntil("the header to show the new band", 10000, () -> "B1000003".equals(text(settings, R.id.settings_user_position)));
        assertEquals("C4:7C:8D:00:00:03", App.get().getUserInfo().MAC);
        assertNull(BackendServer.shared().findBand("B1000001").owner);
        assertEquals(BackendServer.shared().user("20180001").USER_ID, BackendServer.shared().findBand("B1000003").owner);
    }

    @Test
    public void bindingIsRefusedWithoutADeviceTypeOrWhenTakenAndAnExpiredSessionLogsOut() {
        BackendServer.addUser("20180001", "123456", "张三", "13800000001");
        BackendServer.addUser("20180002", "123456", "李四", "13800000002");
        BackendServer.addBand("B1000001", "C4:7C:8D:00:00:01");
        SettingsFragment settings = settingsOf("20180001");
        click(settings, R.id.settings_device);
        DeviceInfoFragment info = openInfo(settings, "B1000001");

        click(info, R.id.deviceinfo_bind);
        // Without a device type the server refuses the bind, and its message is shown as the
        // toast.
        Screens.waitUntil("the server's message", 10000, () -> "请先选择手环类型".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", App.get().getUserInfo().RFID);
        // A refused bind leaves the info screen open.
        assertTrue(child(settings, DeviceInfoFragment.class) != null);

        // another user binds the band while its info is on screen
        BackendServer.shared().user("20180001").DEVICE_TYPE = 3;
        BackendServer.bindBand("20180002", 3, "B1000001");
        click(info, R.id.deviceinfo_bind);
        Screens.waitUntil("the server's message", 10000, () -> "该手环已被其他用户绑定".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", App.get().getUserInfo().RFID);
        assertEquals(BackendServer.shared().user("20180002").USER_ID, BackendServer.shared().findBand("B1000001").owner);

        BackendServer.shared().newSession("20180001"); // another login ends this session
        click(info, R.id.deviceinfo_bind);
        // An expired session during a bind ends on the login screen with the user cleared.
        Intent next = Screens.nextStarted(main.get(), 10000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
        assertNull(App.get().getUserInfo());
    }

    @Test
    public void bindStudentSendsTheStudentAndTheSettingsHeaderReloads() {
        BackendServer.addUser("20180001", "123456", "张三", "13800000001");
        settingsOf("20180001");
        // The avatar signature is read before the send, so a change shows that the header asked
        // for the avatar again.
        String avatar = AvatarSignature.get().toString();

        sendStudent();
        assertEquals("S2018001", BackendServer.shared().user("20180001").STUDENT_ID);
        assertEquals("张小三", BackendServer.shared().user("20180001").STUDENT_NAME);
        assertFalse("the header's avatar is asked for again", avatar.equals(AvatarSignature.get().toString()));
        // The UserUpdateEvent is posted sticky; settings removes it once handled, so it cannot be
        // handled a second time.
        assertNull("handled once", EventBus.getDefault().getStickyEvent(UserUpdateEvent.class));
    }

    @Test
    public void bindStudentBeforeSettingsWasOpenedIsHandledWhenItOpens() {
        BackendServer.addUser("20180001", "123456", "张三", "13800000001");
        mainOf("20180001");
        String avatar = AvatarSignature.get().toString();
        // Settings does not exist yet, so the sticky event waits until the tab opens.
        sendStudent();

        HandlerFailures failures = new HandlerFailures();
        // Registered before the tab opens, since EventBus catches handler exceptions and only
        // reports them as events.
        EventBus.getDefault().register(failures);
        try {
            SettingsFragment settings = settingsTab();
            // An empty list shows that handling the waiting event threw nothing.
            assertEquals("[]", failures.thrown.toString());
            assertEquals("张三", text(settings, R.id.settings_user));
            assertFalse(avatar.equals(AvatarSignature.get().toString()));
        } finally {
            // EventBus.getDefault() is shared by every test, so the subscriber must leave even
            // when an assertion fails.
            EventBus.getDefault().unregister(failures);
        }
    }

    /** Sends the student 张小三, S2018001 from BindStudentActivity, opened from the main screen, and waits for it to close. */
    private void sendStudent() {
        // The main screen only asks for the activity; Screens.launch builds it from the recorded
        // intent.
        BindStudentActivity.start(main.get());
        BindStudentActivity bind = Screens.launch(Screens.nextStarted(main.get(), 1000));
        ((EditText) bind.findViewById(R.id.bind_student_name)).setText("张小三");
        ((EditText) bind.findViewById(R.id.bind_student_id)).setText("S2018001");
        submit(bind);
        // The activity finishes only after the server accepts the student.
        Screens.waitUntil("the screen to close", 10000, bind::isFinishing);
    }

    @Test
    public void bindStudentNeedsBothFieldsAndShowsTheServersMessage() {
        BackendServer.addUser("20180001", "123456", "张三", "13800000001");
        settingsOf("20180001");
        BindStudentActivity.start(main.get());
        BindStudentActivity bind = Screens.launch(Screens.nextStarted(main.get(), 1000));
        TextView msg = (TextView) bind.findViewById(R.id.bind_student_msg);

        ((EditText) bind.findViewById(R.id.bind_student_id)).setText("S2018001");
        // With the name empty the message is set locally, before any request.
        submit(bind);
        assertEquals("学号和名称不能为空", msg.getText().toString());

        ((EditText) bind.findViewById(R.id.bind_student_name)).setText("张小三");
        // An expired session makes the server refuse, and its message goes to the same text view.
        BackendServer.shared().newSession("20180001");
        submit(bind);
        Screens.waitUntil("the server's message", 10000, () -> "登录已过期，请重新登录".equals(msg.getText().toString()));
        assertFalse(bind.isFinishing());
        // Nothing reached the server's record, and the screen stays open.
        assertEquals("", BackendServer.shared().user("20180001").STUDENT_ID);
    }

    // ------------------------------------------------------------------ helpers

    /** Logs the account in (password 123456), opens the main screen and its settings tab. */
    private SettingsFragment settingsOf(String account) {
        mainOf(account);
        return settingsTab();
    }

    /** Logs the account in (password 123456) and opens the main screen. */
    private void mainOf(String account) {
        // The intent that login starts carries what the main screen needs, so HealthActivity is
        // built from it; setup runs create, start and resume.
        Intent intent = Screens.nextStarted(Screens.logIn(account, "123456"), 10000);
        main = Robolectric.buildActivity(HealthActivity.class, intent).setup();
    }

    /** Opens the settings tab of the main screen. */
    private SettingsFragment settingsTab() {
        // The first child of radio_select holds the tabs; the last tab is settings.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.get().findViewById(R.id.radio_select)).getChildAt(0);
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        // The fragment is added when the tab is tapped, but only one with a view counts as open.
        Screens.waitUntil("the settings tab", 2000, () -> fragment(main.get().getSupportFragmentManager().getFragments(),
                SettingsFragment.class) != null);
        return fragment(main.get().getSupportFragmentManager().getFragments(), SettingsFragment.class);
    }

    private static <T> T fragment(java.util.List<Fragment> fragments, Class<T> type) {
        // Returns the first match that has a view, so an added fragment that is not yet created
        // gives null.
        for (Fragment f : fragments) if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        return null;
    }

    /** Taps the view; the looper then runs, which also lets the next tap through the clicks' debouncing. */
    private static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        // A condition that is true at once runs the looper a single time.
        Screens.waitUntil("the click to be handled", 1000, () -> true);
    }

    private static void submit(BindStudentActivity bind) {
        bind.findViewById(R.id.bind_student_submit).performClick();
        Screens.waitUntil("the click to be handled", 1000, () -> true);
    }

    /** The child screen of the given type in settings (shown or hidden), or null. */
    private static <T> T child(SettingsFragment settings, Class<T> type) {
        return fragment(settings.getChildFragmentManager().getFragments(), type);
    }

    /** Taps row i of the device type list. */
    private static void chooseType(TypeFragment types, int i) {
        ListView list = (ListView) types.getView().findViewById(R.id.type_listView);
        // The row's view comes from the list's own adapter; position and id are both i.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Screens.waitUntil("the tap to be handled", 1000, () -> true);
    }

    /** Opens device info for the id from the device screen, as a tap on its scan list does. */
    private static DeviceInfoFragment openInfo(SettingsFragment settings, String id) {
        // startInfo is the same call the device screen's scan list makes with a band id.
        settings.startInfo(id);
        return loaded(settings);
    }

    /** The device info screen once its getShouhuanInfo answer is shown. */
    private static DeviceInfoFragment loaded(SettingsFragment settings) {
        // A loading view that is GONE means the answer, success or error, has been shown.
        Screens.waitUntil("the device info", 10000, () -> child(settings, DeviceInfoFragment.class) != null
                && child(settings, DeviceInfoFragment.class).getView().findViewById(R.id.deviceinfo_loading).getVisibility() == View.GONE);
        return child(settings, DeviceInfoFragment.class);
    }

    /** Taps the positive button of the dialog on screen. */
    private static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** What the app's event handlers threw: EventBus catches it and reports it so. */
    public static class HandlerFailures {
        /**
         * Filled on the main thread as EventBus delivers each SubscriberExceptionEvent.
         */
        final List<Throwable> thrown = new ArrayList<>();

        @Subscribe
        public void onFailure(SubscriberExceptionEvent event) {
            thrown.add(event.throwable);
        }
    }

    private static String pageUrl(SettingsFragment settings) {
        // Throws NullPointerException when no page is open, as "SetChild" then finds nothing.
        Fragment page = settings.getChildFragmentManager().findFragmentByTag("SetChild");
        WebView web = (WebView) page.getView().findViewById(R.id.webview);
        // The shadow keeps the last URL given to the web view, even though no page is fetched.
        return shadowOf(web).getLastLoadedUrl();
    }
}
