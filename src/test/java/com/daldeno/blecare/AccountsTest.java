/*
 * Drives the account screens end to end under Robolectric. Each test starts BackendServer through
 * Screens.startBackend, adds users, types straight into the real EditTexts and clicks, then checks
 * the next started activity, the latest toast, the user and URL that App keeps, or what the
 * backend recorded, such as the code last sent to a phone. Clicks idle the main looper so posted
 * work runs before the assertion; @Before prepares the event bus and permissions, and @After stops
 * the backend.
 */
package com.daldeno.blecare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daldeno.blecare.data.db.PartInfo;
import com.daldeno.blecare.data.db.UserInfo;
import com.daldeno.blecare.data.http.HttpException;
import com.daldeno.blecare.data.http.HttpResult;
import com.daldeno.blecare.data.http.UserApi;
import com.daldeno.blecare.data.http.newRequest.NewLoginRequest;
import com.daldeno.blecare.data.http.request.VerifyLoginRequest;
import com.daldeno.blecare.ui.view.SplashActivity;
import com.daldeno.blecare.ui.view.login.ForgetActivity;
import com.daldeno.blecare.ui.view.login.LoginActivity;
import com.daldeno.blecare.ui.view.login.RegisterActivity;
import com.daldeno.blecare.ui.view.main.HealthActivity;
import com.daldeno.blecare.ui.view.profile.UpdateService;
import com.daldeno.blecare.util.AES64;
import com.daldeno.devbox.library.util.Strings;
import com.daldeno.devbox.library.util.http.Http;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import backend.Backend;
import backend.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Start, login, skip, forgotten password and registration, through the app's screens against the backend stand-in; then the token, code and 1003 rules. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * PHONE is 11 digits starting with 1, so it passes Strings.isPhoneNum; CODE is the account
     * code typed as the login name.
     */
    private static final String CODE = "20180001", PWD = "123456", NAME = "张三", PHONE = "13800000001";
    private BackendServer server;

    @Before
    public void grant() {
        Screens.freshEventBusPoster();
        Screens.grantStartPermissions();
    }

    @After
    public void stopBackend() {
        idle(); // runs ButterKnife's click re-enabling, which later tests need
        if (server != null) server.stop();
    }

    private static void idle() {
        // Runs the tasks already queued on the main looper, so work posted by a click is visible
        // to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setText fires the field's text watchers but no key or IME events.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private static void waitForToast(String text) {
        // Only the most recent toast is compared, so the wait fails if another toast replaces the
        // wanted one first; 10 s covers a backend round trip.
        Screens.waitUntil("the toast " + text, 10000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void assertStarts(Class<?> screen, Activity from) {
        // Takes the next activity started from the given one, waiting up to 10 s, and compares its
        // class by name.
        assertEquals(screen.getName(), Screens.nextStarted(from, 10000).getComponent().getClassName());
    }

    private static Activity start() {
        // setup takes the splash through create, start and resume, so its start-up decisions run
        // as they would on a device.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void startLogsInWithTheSavedAccountUnlessTheAutoLoginSwitchIsOff() {
        server = Screens.startBackend(true, true);
        BackendServer.addUser(CODE, PWD, NAME, PHONE);
        // With no saved login, a fresh splash goes to the login form.
        assertStarts(LoginActivity.class, start());

        LoginActivity login = Screens.logIn(CODE, PWD);
        assertStarts(HealthActivity.class, login);
        // A second splash now skips the form and opens the main screen with the saved account.
        Intent next = Screens.nextStarted(start(), 10000);
        assertEquals(HealthActivity.class.getName(), next.getComponent().getClassName());
        HealthActivity main = Screens.launch(next);

        // About (settings tab, about row): switch auto-login off
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.radio_select)).getChildAt(0);
        // The settings tab is the last button in the first child of radio_select; clicking it and
        // then the about row brings about_login into the view tree.
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        Screens.waitUntil("the settings tab", 5000, () -> main.findViewById(R.id.settings_about) != null);
        click(main, R.id.settings_about);
        Screens.waitUntil("the about page", 5000, () -> main.findViewById(R.id.about_login) != null);
        // about_login turns auto-login off, so the splash at the end must stop at the login form
        // again.
        click(main, R.id.about_login);

        assertStarts(LoginActivity.class, start());
    }

    @Test
    public void aNewerVersionBringsTheUpdateDialogAndOkFetchesTheApk() throws Exception {
        server = Screens.startBackend(true, true);
        BackendServer.setAnnouncedVersion("4.10"); // newer than 4.6 number by number, older as text
        byte[] apk = "the new app".getBytes("UTF-8");
        BackendServer.setUpdateApk(apk);
        Activity splash = start();

        // The version check answers asynchronously, so the test polls for the dialog instead of
        // asserting right after setup.
        Screens.waitUntil("the update dialog", 10000, () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("检测到新版本", dialog.getTitleView().getText().toString());
        // The positive button finishes the splash and starts UpdateService, which the test then
        // picks up from the started services.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(splash.isFinishing());
        Intent[] update = new Intent[1];
        Screens.waitUntil("UpdateService started", 5000,
                () -> (update[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        assertEquals(UpdateService.class.getName(), update[0].getComponent().getClassName());

        // Runs the started service by hand; startCommand delivers its intent with flags 0 and
        // start id 1.
        Robolectric.buildService(UpdateService.class, update[0]).create().startCommand(0, 1);
        Intent[] install = new Intent[1];
        // Each poll pops one started activity, so any start that is not ACTION_VIEW is consumed
        // and the loop keeps waiting for the installer intent.
        Screens.waitUntil("the installer", 10000, () -> (install[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(install[0].getAction()));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("com.daldeno.blecare.fileprovider", install[0].getData().getAuthority());
        // The installer URI's last segment names the file in the external cache dir; its bytes
        // must equal what the backend served.
        File saved = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), install[0].getData().getLastPathSegment());
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void loginGivesTheMessageOfAnEmptyFieldNoNetworkAndAWrongPassword() {
        server = Screens.startBackend(true, true);
        BackendServer.addUser(CODE, PWD, NAME, PHONE);

        // An empty password is refused by the form itself, so the toast is there right after the
        // click with no waiting.
        Screens.logIn(CODE, "");
        assertEquals("请输入用户名密码", ShadowToast.getTextOfLatestToast());

        Screens.logIn(CODE, "wrong");
        // A wrong password needs the server's answer, so the test waits for the toast.
        waitForToast("密码错误");

        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With all networks cleared, ConnectivityManager reports none, and login shows the network
        // error string.
        shadowOf(cm).clearAllNetworks();
        Screens.logIn(CODE, PWD);
        assertEquals(App.get().getString(R.string.msg_network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginOpensTheMainScreenAndPrefillsTheNextLogin() {
        server = Screens.startBackend(true, true);
        BackendServer.addUser(CODE, PWD, NAME, PHONE);

        assertStarts(HealthActivity.class, Screens.logIn(CODE, PWD));
        // The user info comes from the server's reply, and the primary URL is kept because it
        // answered.
        assertEquals(NAME, App.get().getUserInfo().USER_NAME);
        assertEquals(App.get().getString(R.string.server_url), App.get().getUrl());
        // A new login form is prefilled with the saved code and password.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(CODE, text(again, R.id.login_name));
        assertEquals(PWD, text(again, R.id.login_password));

        // a password the server refuses is not kept for the form
        Screens.logIn(CODE, "wrong");
        waitForToast("密码错误");
        again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(PWD, text(again, R.id.login_password));
    }

    @Test
    public void theBackupServerTakesTheLoginWhenThePrimaryIsDown() {
        // With the first flag false the primary address does not answer, so login must end on
        // server_url_backup.
        server = Screens.startBackend(false, true);
        BackendServer.addUser(CODE, PWD, NAME, PHONE);

        assertStarts(HealthActivity.class, Screens.logIn(CODE, PWD));
        assertEquals(App.get().getString(R.string.server_url_backup), App.get().getUrl());
    }

    @Test
    public void skipOpensTheMainScreenWithTheKeptUser() {
        server = Screens.startBackend(true, true);
        BackendServer.addUser(CODE, PWD, NAME, PHONE);
        // Consumes this login's main-screen start so the nextStarted after the skip click sees the
        // skip's own intent.
        Screens.nextStarted(Screens.logIn(CODE, PWD), 10000);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Skip uses the user kept from the login above: the code must match and the main screen
        // must stay open.
        click(login, R.id.login_skip_btn);
        HealthActivity main = Screens.launch(Screens.nextStarted(login, 10000));
        assertEquals(CODE, App.get().getUserInfo().USER_CODE);
        assertFalse(main.isFinishing());
    }

    @Test
    public void forgotPasswordChangesThePasswordAndTheNewOneLogsIn() {
        server = Screens.startBackend(true, true);
        BackendServer.addUser(CODE, PWD, NAME, PHONE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The phone typed as the login name is carried into the forget screen's phone field.
        type(login, R.id.login_name, PHONE);
        click(login, R.id.login_forget);

        ForgetActivity forget = Screens.launch(Screens.nextStarted(login, 5000));
        assertEquals(PHONE, text(forget, R.id.forget_phone_number));
        type(forget, R.id.forget_id, CODE);
        type(forget, R.id.forget_name, NAME);
        click(forget, R.id.forget_verify_send_btn);
        // The send button disables when the countdown starts; the code is read from the backend
        // only after that.
        Screens.waitUntil("the countdown", 10000, () -> !forget.findViewById(R.id.forget_verify_send_btn).isEnabled());
        // lastCode returns the code the backend last issued to PHONE for the MODIFY purpose.
        type(forget, R.id.forget_verify_code, BackendServer.lastCode(PHONE, Backend.MODIFY));
        type(forget, R.id.forget_phone_passwd, "654321");
        type(forget, R.id.forget_phone_confirm_passwd, "654321");
        click(forget, R.id.forget_phone_submit_btn);
        waitForToast("修改密码成功，请登录");
        // The screen finishes after success, returning to the login form.
        assertTrue(forget.isFinishing());

        assertStarts(HealthActivity.class, Screens.logIn(CODE, "654321"));
    }

    /**
     * Opens the register screen from a fresh login form and fills every field except the
     * verification code, for account 20180002 with matching passwords abc123; the screen is
     * returned unsubmitted so each test chooses its phone and next steps.
     */
    private static RegisterActivity registerForm(String phone) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.login_register_btn);
        RegisterActivity register = Screens.launch(Screens.nextStarted(login, 5000));
        type(register, R.id.register_username, "小李");
        type(register, R.id.register_id, "20180002");
        type(register, R.id.register_name, "李四");
        type(register, R.id.register_phone_number, phone);
        type(register, R.id.register_pwd, "abc123");
        type(register, R.id.register_confirm_passwd, "abc123");
        return register;
    }

    @Test
    public void registerWithTheSentCodeThenLogInToTheMainScreen() {
        server = Screens.startBackend(true, true);
        RegisterActivity register = registerForm("13800000002");
        click(register, R.id.register_verify_send_btn);
        // As in the forget test, the disabled send button marks that the code request went out.
        Screens.waitUntil("the countdown", 10000, () -> !register.findViewById(R.id.register_verify_send_btn).isEnabled());
        type(register, R.id.register_verify_code, BackendServer.lastCode("13800000002", Backend.REGISTER));
        click(register, R.id.register_submit_btn);
        waitForToast(App.get().getString(R.string.msg_register_success));
        assertTrue(register.isFinishing());

        // The new account logs in, and the name given at registration comes back in the user info.
        assertStarts(HealthActivity.class, Screens.logIn("20180002", "abc123"));
        assertEquals("李四", App.get().getUserInfo().USER_NAME);
    }

    @Test
    public void registerRefusesABadPhoneMissingFieldsUnequalPasswordsAndAWrongCode() {
        server = Screens.startBackend(true, true);
        // 1380000000 has only 10 digits, so PHONE's 11-digit pattern fails and the toast appears
        // at the click.
        RegisterActivity register = registerForm("1380000000");
        click(register, R.id.register_verify_send_btn);
        assertEquals("请输入正确的手机号码！", ShadowToast.getTextOfLatestToast());
        type(register, R.id.register_phone_number, "13800000002");
        click(register, R.id.register_verify_send_btn);
        // Waits for the code itself, since only its recording matters here.
        Screens.waitUntil("the code", 10000, () -> BackendServer.lastCode("13800000002", Backend.REGISTER) != null);

        // Submitting with the code field still empty gives the missing-fields toast.
        click(register, R.id.register_submit_btn);
        assertEquals("请先输入完信息！", ShadowToast.getTextOfLatestToast());
        String code = BackendServer.lastCode("13800000002", Backend.REGISTER);
        // Picks a code certain to differ from the real one: 000000, or 111111 when the real code
        // is 000000.
        type(register, R.id.register_verify_code, code.equals("000000") ? "111111" : "000000");
        // abc124 against abc123 gives the mismatch toast, checked at once like the other form
        // checks.
        type(register, R.id.register_confirm_passwd, "abc124");
        click(register, R.id.register_submit_btn);
        assertEquals("两次密码输入不一致！", ShadowToast.getTextOfLatestToast());
        type(register, R.id.register_confirm_passwd, "abc123");
        click(register, R.id.register_submit_btn);
        // With equal passwords the wrong code reaches the server, which refuses it; the screen
        // stays open and no user 20180002 exists.
        waitForToast("验证码错误");
        assertFalse(register.isFinishing());
        assertNull(BackendServer.shared().user("20180002"));
    }

    @Test
    public void requestTokensHoldOnlyForTheirOwnTimeAndTheSessionTokenSignsTheVerifyUrl() {
        server = Screens.startBackend(true, true);
        BackendServer.addUser(CODE, PWD, NAME, PHONE);
        long t = System.currentTimeMillis();
        // Builds the token for time t - 1 but sends time t: the token encrypts code plus time with
        // a key from the same string, so one made for another millisecond should come back as
        // ERROR_TOKEN.
        String stale = AES64.aesEncrypt(CODE + (t - 1), AES64.getTokenKey(CODE + (t - 1)));
        try {
            Http.createRetroService(UserApi.class)
                    .newLogin(new NewLoginRequest(CODE, Strings.encodeBase64(Strings.encodeMD5(PWD)), t, stale))
                    .map(new HttpResult.Handler<>()).toBlocking().single();
            fail("a token of another time was taken");
        } catch (HttpException e) {
            assertEquals(Backend.ERROR_TOKEN, e.code);
        }

        // A login through the screens leaves App holding the backend's session token.
        Screens.nextStarted(Screens.logIn(CODE, PWD), 10000);
        UserInfo user = App.get().getUserInfo();
        assertEquals(BackendServer.shared().user(CODE).token, user.token);
        PartInfo part = Http.createRetroService(UserApi.class)
                .newVrifyLogin(App.get().getNewUserVerifyUrl(user), new VerifyLoginRequest())
                .map(new HttpResult.Handler<>()).toBlocking().single();
        assertEquals(NAME, part.USER_NAME);
    }

    @Test
    public void anExpiredSessionAnswers1003AndReturnsToTheLoginScreen() {
        server = Screens.startBackend(true, true);
        BackendServer.addUser(CODE, PWD, NAME, PHONE);
        HealthActivity main = Screens.launch(Screens.nextStarted(Screens.logIn(CODE, PWD), 10000));
        BackendServer.shared().newSession(CODE); // a login elsewhere replaces the session

        try {
            // The request still carries the replaced session, so the backend answers with the 1003
            // error.
            Http.createRetroService(UserApi.class)
                    .newVrifyLogin(App.get().getNewUserVerifyUrl(App.get().getUserInfo()), new VerifyLoginRequest())
                    .map(new HttpResult.Handler<>()).toBlocking().single();
            fail("an old session was taken");
        } catch (HttpException e) {
            // toastErrorMsg must send the app back to login: it starts LoginActivity, finishes
            // main, clears the user and toasts the expiry message.
            HttpException.toastErrorMsg(main, e);
        }
        assertStarts(LoginActivity.class, main);
        assertTrue(main.isFinishing());
        assertNull(App.get().getUserInfo());
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
    }
}
