/*
 * Robolectric tests that drive the app's web pages from the page's side. Each test logs a user in
 * against a local backend and opens a web host: a menu tab, a settings child page or one of the
 * two web activities. It then sends JSON requests to the bridge's NativeMethod and checks the
 * javascript: URL the app loads back, or the views the app adds to the host. Page wraps one host
 * fragment, its WebView and the bridge. Its call method idles the main looper after every request,
 * so work the app posts there has run before any assertion reads views or URLs.
 */
package com.daldeno.blecare;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import com.daldeno.blecare.data.http.WebAuthInterface;
import com.daldeno.blecare.ui.view.ServerViewActivity;
import com.daldeno.blecare.ui.view.WebViewActivity;
import com.daldeno.blecare.ui.view.WebViewFragment;
import com.daldeno.blecare.ui.view.main.HealthActivity;
import com.daldeno.blecare.ui.view.main.ServerFragment;
import com.daldeno.blecare.ui.view.main.SetChildFragment;
import com.daldeno.blecare.ui.view.main.SettingsFragment;
import com.daldeno.blecare.ui.widget.MySwitch;
import com.yancy.imageselector.ImageConfig;
import com.yancy.imageselector.ImageSelectorActivity;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import backend.Backend;
import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pages' bridge window.Android, their file input and downloads, in a menu tab
 * (ServerFragment) and in a settings page (SetChildFragment); WebViewActivity and
 * ServerViewActivity. Robolectric's WebView runs no JavaScript, so each test plays the page: it calls
 * the bridge object on a "JavaBridge" thread, as WebView does, and reads the javascript: URLs the app
 * loads back into the page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    /**
     * A new backend is started before every test, and tearDown stops it afterwards.
     */
    private BackendServer server;
    /**
     * Set only by logIn, so it stays null in a test that never logs in, such as the web-activity
     * test; tearDown checks for that.
     */
    private ActivityController<HealthActivity> main;

    @Before
    public void setUp() {
        // Runs before every test on a fresh test instance, so no backend, poster or controller
        // carries over from one test to the next.
        server = Screens.startBackend(true, true);
        Screens.freshEventBusPoster();
        Screens.grantStartPermissions();
    }

    @After
    public void tearDown() {
        // The activity is paused, stopped and destroyed in that order before the backend it talked
        // to is stopped.
        if (main != null) main.pause().stop().destroy();
        server.stop();
    }

    // ------------------------------------------------------------ the bridge

    @Test
    public void pageGetsTheUserIdAndASignatureTheBackendAccepts() throws Exception {
        // Device type 0 binds no band to the new account.
        Page page = menuTab(logIn(0));

        // call turns each single quote into a double quote, so this reaches NativeMethod as a JSON
        // object; the app answers by loading javascript:onUser(...).
        page.call("{'FunctionName':'getUserId','callback':'onUser'}");
        String userId = page.answer("onUser").getString("UserId");
        // The id must be the backend's own USER_ID for the account that logIn added.
        assertEquals(BackendServer.shared().user("20189001").USER_ID, userId);

        // A fixed timestamp and nonce let the test rebuild exactly the query the backend will
        // check.
        page.call("{'FunctionName':'RequestSignature','callback':'onSign','timestamp':'1700000000000','nonce':'4711'}");
        JSONObject signed = page.answer("onSign");
        assertEquals("4711", signed.getJSONObject("param").getString("nonce"));
        // The query repeats the user id, timestamp and nonce, adds the signature the app computed,
        // and the test expects status 1000 from the appVerifyLogin action.
        Map<String, String> query = new HashMap<>();
        query.put("USER_ID", userId);
        query.put("timestamp", "1700000000000");
        query.put("nonce", "4711");
        query.put("signature", signed.getString("signature"));
        assertEquals(1000, BackendServer.shared().call(Backend.LOGIN, query, "{\"action\":\"appVerifyLogin\"}")
                .get("status").getAsInt());
    }

    @Test
    public void loadingMaskFollowsStartAndStopLoadAnimatingInBothHosts() throws Exception {
        // The lambda runs twice, first in the menu tab and then in the settings profile page, each
        // time with its own Page.
        inBothHosts(page -> {
            // The mask belongs to the host fragment's layout, not to the WebView.
            View mask = page.fragment.getView().findViewById(R.id.web_mask);
            page.call("{'FunctionName':'StartLoadAnimating'}");
            assertEquals(View.VISIBLE, mask.getVisibility());
            page.call("{'FunctionName':'StopLoadAnimating'}");
            // Stopping hides the mask with INVISIBLE rather than GONE.
            assertEquals(View.INVISIBLE, mask.getVisibility());
        });
    }

    @Test
    public void inputBoxIsPlacedFocusedReadHiddenShownAndRemovedInBothHosts() throws Exception {
        inBothHosts(page -> {
            // The frame is given in fractions (x 0.1, y 0.2, width 0.8, height 0.1) and the text
            // marks line breaks with <br/>; the answer returns the width as the string "0.8", the
            // same fraction that was sent.
            page.call("{'FunctionName':'InputBox','action':'Create','callback':'onBox','property':{'borderColor':'CCCCCC',"
                    + "'textColor':'#333333','fontSize':14,'text':'第一行<br/>第二行<br/>第三行','placeholder':'身高'},"
                    + "'frame':{'x':0.1,'y':0.2,'width':0.8,'height':0.1}}");
            JSONObject created = page.answer("onBox");
            // The tag in the answer is the view id of the new EditText in mFramelayout, and later
            // requests address the box by this tag.
            int tag = created.getInt("tag");
            assertEquals("0.8", created.getString("width"));
            EditText box = page.fragment.mFramelayout.findViewById(tag);
            assertEquals("第一行\n第二行\n第三行", box.getText().toString());
            assertEquals("身高", box.getHint().toString());
            // Any request about an existing box carries only its tag, inside property.
            String byTag = "'property':{'tag':" + tag + "}";

            InputMethodManager keyboard = (InputMethodManager) box.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // setFocus both focuses the box and raises the soft keyboard, which the test checks
            // through the shadow InputMethodManager.
            page.call("{'FunctionName':'InputBox','action':'setFocus'," + byTag + "}");
            assertTrue(box.hasFocus());
            assertTrue(shadowOf(keyboard).isSoftInputVisible());
            page.call("{'FunctionName':'HideKeyBoard'}");
            assertFalse(shadowOf(keyboard).isSoftInputVisible());

            // Text in the box goes back to the page with each newline turned into <br/>, the
            // reverse of what Create did.
            box.setText("170\n厘米");
            page.call("{'FunctionName':'InputBox','action':'GetValue','callback':'onValue'," + byTag + "}");
            assertEquals("170<br/>厘米", page.answer("onValue").getString("value"));

            // HideAllCtrl and ShowAllCtrl take an array of tags; hiding uses GONE, so the box
            // takes no space.
            page.call("{'FunctionName':'HideAllCtrl','tags':[" + tag + "]}");
            assertEquals(View.GONE, box.getVisibility());
            page.call("{'FunctionName':'ShowAllCtrl','tags':[" + tag + "]}");
            assertEquals(View.VISIBLE, box.getVisibility());

            // Destroy takes the box out of mFramelayout, so its id no longer resolves.
            page.call("{'FunctionName':'InputBox','action':'Destroy'," + byTag + "}");
            assertNull(page.fragment.mFramelayout.findViewById(tag));
        });
    }

    @Test
    public void datePickerShowsTheGivenDayAndReturnsItInBothHosts() throws Exception {
        inBothHosts(page -> {
            // All three requests share this prefix; only the action that closes the object
            // differs. curDate also holds a time, but GetValue answers with the date part only.
            String picker = "{'FunctionName':'DatePicker','callback':'onDate','curDate':'2010-03-05 08:30',"
                    + "'property':{'textColor':'333333','BackgroundColor':'FFFFFF'},'frame':{'width':1,'height':0.4},'action':";
            page.call(picker + "'Create'}");
            // While the picker exists it sits in selectLayout under id 1003.
            assertNotNull(page.fragment.selectLayout.findViewById(1003));
            page.call(picker + "'GetValue'}");
            assertEquals("2010-03-05", page.answer("onDate").getString("value"));
            page.call(picker + "'Destroy'}");
            assertNull(page.fragment.selectLayout.findViewById(1003));
        });
    }

    @Test
    public void dataPickerReturnsHeightOrWeightToADottedCallbackInBothHosts() throws Exception {
        // The dot in profile.onPicked means answer cannot read the reply, because its prefix
        // expects the callback name directly followed by "("; dottedAnswer looks for the quoted
        // name inside the URL instead.
        String common = "'FunctionName':'DataPicker','property':{'textColor':'333333','BackgroundColor':'FFFFFF'},"
                + "'frame':{'x':0,'y':0.6,'width':1,'height':0.4},'callback':'profile.onPicked','action':";
        inBothHosts(page -> {
            // one list: height
            String height = "{" + common + "'%s','Datas':[['160','170','180']],'curData':['170']}";
            page.call(String.format(height, "Create"));
            assertNotNull(page.fragment.selectLayout.findViewById(1004));
            page.call(String.format(height, "GetValue"));
            // GetValue answers with a value array holding the selected item of each column.
            assertEquals("[\"170\"]", page.dottedAnswer("profile.onPicked").getJSONArray("value").toString());
            page.call(String.format(height, "Destroy"));
            assertNull(page.fragment.selectLayout.findViewById(1004));

            // two lists: weight, the decimals either one list or one list per whole number
            for (String decimals : new String[]{"['0','5']", "[['0'],['0','5']]"}) {
                String weight = "{" + common + "'%s','Datas':[['50','60']," + decimals + "],'curData':['60','5']}";
                page.call(String.format(weight, "Create"));
                page.call(String.format(weight, "GetValue"));
                // With curData ['60','5'] the picker starts at 60; in the nested case that selects
                // the second inner list, ['0','5'], and its item '5'.
                assertEquals("[\"60\",\"5\"]", page.dottedAnswer("profile.onPicked").getJSONArray("value").toString());
                // Each variant is destroyed before the next one is created, so the two never share
                // selectLayout.
                page.call(String.format(weight, "Destroy"));
            }
        });
    }

    @Test
    public void switchInASettingsPageReportsItsTagAndEachToggle() throws Exception {
        Page page = settingsPage(logIn(0), R.id.settings_profile);
        page.call("{'FunctionName':'Switch','callback':'onSwitch','origin':{'x':'0.7','y':'0.3'},"
                + "'property':{'ThumbColor':'#FFFFFF','OnTintColor':'#EEEEEE','TintColor':'#03A9F4','status':'true'}}");
        // Creating the switch answers at once with its tag, 1001, which is also its view id in
        // mFramelayout.
        assertEquals("1001", page.answer("onSwitch").getString("tag"));
        MySwitch toggle = page.fragment.mFramelayout.findViewById(1001);
        // The width stays 0 until layout has run, and slide needs it to place touches at the ends
        // of the track.
        Screens.waitUntil("the switch laid out", 2000, () -> toggle.getWidth() > 0);
        // A status of 'true' starts the thumb at process 1.
        assertEquals("the thumb starts where the page's status puts it", 1f, toggle.getProcess(), 0f);

        // Each toggle is reported through the same callback, now carrying a boolean value: sliding
        // right to left gives false, left to right gives true.
        slide(toggle, toggle.getWidth(), 0);
        assertFalse(page.answer("onSwitch").getBoolean("value"));
        slide(toggle, 0, toggle.getWidth());
        assertTrue(page.answer("onSwitch").getBoolean("value"));
        slide(toggle, toggle.getWidth() / 4f, toggle.getWidth() / 4f); // a tap on the left half, without dragging
        assertFalse(page.answer("onSwitch").getBoolean("value"));
    }

    @Test
    public void closeRemovesTheSettingsPage() throws Exception {
        HealthActivity activity = logIn(0);
        Page page = settingsPage(activity, R.id.settings_profile);
        // The settings page's host is a child of SettingsFragment, and its child manager holds it
        // under the tag SetChild.
        SettingsFragment settings = (SettingsFragment) page.fragment.getParentFragment();
        // close takes no callback, so the test checks the fragments and views left behind.
        page.call("{'FunctionName':'close'}");
        assertNull(settings.getChildFragmentManager().findFragmentByTag("SetChild"));
        assertEquals(View.GONE, settings.getView().findViewById(R.id.setting_web).getVisibility());
        assertTrue("the page's WebView is released", shadowOf(page.web).wasDestroyCalled());
    }

    @Test
    public void writeShouhuanAnswersFalseWithoutAConnectedBandAndNothingToABadCallbackName() throws Exception {
        // The Bluetooth LE feature is declared before logIn(3) binds a band, so the case under
        // test is a band that is bound but not connected.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Page page = settingsPage(logIn(3), R.id.settings_bind_student);
        // Device type 3 with the bind-student row loads the page whose URL ends in
        // app2018/4/index.html.
        assertTrue(shadowOf(page.web).getLastLoadedUrl().endsWith("app2018/4/index.html"));

        page.call("{'FunctionName':'WriteShouhuan','StudentID':'20180101','StudentName':'王五','callback':'onWrite'}");
        // The answer is a bare false rather than a JSON object, so the whole URL is compared.
        assertEquals("javascript:onWrite(false)", shadowOf(page.web).getLastLoadedUrl());

        // A callback that is not a plain name gets no URL at all, so the last loaded URL is still
        // the earlier onWrite(false).
        page.call("{'FunctionName':'WriteShouhuan','StudentID':'20180101','StudentName':'王五','callback':'alert(1);x'}");
        assertEquals("javascript:onWrite(false)", shadowOf(page.web).getLastLoadedUrl());
    }

    @Test
    public void backAndRefreshDriveTheWebViewOnItsOwnThread() throws Exception {
        Page page = menuTab(logIn(0));
        // The shadow reports that the WebView can go back, so back has a page to return to.
        shadowOf(page.web).setCanGoBack(true);
        // Both calls return before the WebView is touched; the bridge only posts the work, and the
        // count of zero below proves that.
        page.onBridgeThread(page.bridge::back);
        page.onBridgeThread(page.bridge::refresh);
        assertEquals("not on the bridge thread", 0, shadowOf(page.web).getGoBackInvocations() + shadowOf(page.web).getReloadInvocations());

        // Idling the main looper runs the posted work: one goBack, plus a refresh that both clears
        // the cache and reloads once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(page.web).getGoBackInvocations());
        assertTrue(shadowOf(page.web).wasClearCacheCalled());
        assertEquals(1, shadowOf(page.web).getReloadInvocations());
    }

    @Test
    public void aLinkToAnotherSiteOpensInTheBrowserNotInTheBridgedPage() throws Exception {
        HealthActivity activity = logIn(0);
        Page page = menuTab(activity);
        // The client is the one the app set on this page's WebView.
        WebViewClient client = shadowOf(page.web).getWebViewClient();
        // own lies under the app's own server address, taken from App.get().getUrl().
        String own = App.get().getUrl() + "app2018/menu/2.html";
        // A link on the app's own server loads in the same WebView and shows up as its last loaded
        // URL.
        client.shouldOverrideUrlLoading(page.web, own);
        assertEquals(own, shadowOf(page.web).getLastLoadedUrl());

        // A link to another site returns true and leaves the WebView on own; instead the activity
        // starts an ACTION_VIEW intent for that URL.
        assertTrue(client.shouldOverrideUrlLoading(page.web, "http://example.org/news.html"));
        assertEquals(own, shadowOf(page.web).getLastLoadedUrl());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://example.org/news.html"), browser.getData());
    }

    @Test
    public void unknownFunctionsAndBrokenRequestsChangeNothing() throws Exception {
        Page page = menuTab(logIn(0));
        String url = shadowOf(page.web).getLastLoadedUrl();
        // A snapshot of the URL and of the control counts in both layouts, taken before the
        // requests below.
        int controls = page.fragment.mFramelayout.getChildCount() + page.fragment.selectLayout.getChildCount();
        // The requests are, in turn: a function name the bridge does not handle, another such name
        // with a callback, a known function without a callback, a callback without a function
        // name, and text that is not JSON. None of them may throw, since call rethrows errors,
        // load a URL, or add or remove a control.
        page.call("{'FunctionName':'SetNavigationBarColor','color':'#FF0000'}");
        page.call("{'FunctionName':'Vibrate','callback':'onVibrate'}");
        page.call("{'FunctionName':'getUserId'}");
        page.call("{'callback':'onUser'}");
        page.call("not json");
        assertEquals(url, shadowOf(page.web).getLastLoadedUrl());
        assertEquals(controls, page.fragment.mFramelayout.getChildCount() + page.fragment.selectLayout.getChildCount());
    }

    // ------------------------------------------------------------ file input and downloads

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command runs the app: real image decoding
    public void fileInputOpensTheSelectorCroppedAsAskedAndHandsTheCroppedPictureBack() throws Exception {
        HealthActivity activity = logIn(0);
        Page page = menuTab(activity);
        WebChromeClient chrome = shadowOf(page.web).getWebChromeClient();
        // The photo is written before any chooser opens, so the selector can list it.
        photo();

        List<Uri[]> answers = new ArrayList<>();
        // Each answer the app hands to the ValueCallback is appended to answers; a null entry
        // means nothing was chosen.
        chrome.onShowFileChooser(page.web, answers::add, accepting("image/png"));
        assertFalse("png is not cropped", ((ImageConfig) shadowOf(activity).getNextStartedActivityForResult().intent
                .getSerializableExtra(ImageSelectorActivity.EXTRA_CONFIG)).isCrop());

        // a second file input while one is open answers the first with nothing; a sized accept type asks for that crop
        chrome.onShowFileChooser(page.web, answers::add, accepting("image/300x200.jpg"));
        // When the second chooser opens, the first is answered with null at once, so answers holds
        // one entry while the second still waits.
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        ImageConfig config = (ImageConfig) pick.intent.getSerializableExtra(ImageSelectorActivity.EXTRA_CONFIG);
        assertTrue(config.isCrop());
        assertFalse(config.isMultiSelect());

        // The selector is built from the very intent the app started, so it runs with the crop
        // settings the app put in it.
        ImageSelectorActivity selector = Robolectric.buildActivity(ImageSelectorActivity.class, pick.intent).setup().get();
        ListView list = find(selector.getWindow().getDecorView(), ListView.class);
        // The test waits until the list has two entries, then clicks position 1, the photo.
        Screens.waitUntil("the photo listed", 2000, () -> list.getCount() == 2);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The selector's result goes back to the main screen as the result of the request it was
        // started for; that result produces the chooser's second answer.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        Screens.waitUntil("the answer", 1000, () -> answers.size() == 2);

        // the page gets a 300 x 200 picture in which the disc is still round
        assertNotNull("the selector cropped the picture", answers.get(1));
        // The answer is a file Uri, and its path is decoded here.
        Bitmap picture = BitmapFactory.decodeFile(answers.get(1)[0].getPath());
        assertEquals(300, picture.getWidth());
        assertEquals(200, picture.getHeight());
        // The bounds start inverted (left 300, right 0, top 200, bottom 0), so the first red pixel
        // sets all four.
        int left = 300, right = 0, top = 200, bottom = 0;
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 300; x++) {
                // A pixel counts as part of the disc when red is above 200 and green is below 60;
                // white, with green at 255, is left out.
                if (Color.red(picture.getPixel(x, y)) > 200 && Color.green(picture.getPixel(x, y)) < 60) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // The width and height of the box must agree within 3 px, so the disc was scaled evenly
        // and not stretched.
        assertEquals(right - left, bottom - top, 3);
        // 150 is the 300 px disc at half scale, since 600 px of source width map onto the 300 px
        // result.
        assertEquals(150, right - left, 4);
    }

    @Test
    public void cancelledFileChoiceAnswersThePageWithNothing() throws Exception {
        HealthActivity activity = logIn(0);
        Page page = menuTab(activity);
        List<Uri[]> answers = new ArrayList<>();
        // a plain image input, without a size, opens the selector with its own crop
        shadowOf(page.web).getWebChromeClient().onShowFileChooser(page.web, answers::add, accepting("image/*"));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(((ImageConfig) pick.getSerializableExtra(ImageSelectorActivity.EXTRA_CONFIG)).isCrop());
        // Cancelling the selector answers the waiting callback with one null entry.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void downloadLinkBecomesADownloadManagerRequestAndABadOneAToast() throws Exception {
        Page page = menuTab(logIn(0));
        String apk = App.get().getUrl() + "app2018/update/app.apk";
        // The listener gets an http URL under the app's server, with the apk mime type and a size
        // of 1024.
        shadowOf(page.web).getDownloadListener().onDownloadStart(apk, "Mozilla/5.0", "attachment; filename=app.apk",
                "application/vnd.android.package-archive", 1024);
        // The shadow DownloadManager records every request the app enqueues.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) App.get().getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse(apk), request.getUri());
        assertEquals("application/vnd.android.package-archive", request.getMimeType());
        assertEquals("正在下载", request.getTitle());
        // The file is saved under the app's external Downloads folder.
        assertTrue(request.getDestination().getPath().startsWith(
                App.get().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath()));

        // An ftp URL adds no request, so the count stays at one, and a toast is shown instead.
        shadowOf(page.web).getDownloadListener().onDownloadStart("ftp://127.0.0.1/app.apk", "Mozilla/5.0", "",
                "application/octet-stream", 1024);
        assertEquals(1, downloads.getRequestCount());
        assertEquals("无法下载", ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------ the two web activities

    @Test
    public void webViewActivityAndServerViewActivityShowTheUrlAndTitleTheyWereGiven() throws Exception {
        // A bare Activity serves only as the context that starts the two web activities.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // This URL is built from the server_url string resource, not from App.get().getUrl().
        String help = App.get().getString(R.string.server_url) + "app2018/menu/2.html";

        WebViewActivity.start(from, help, "帮助");
        // The intent fired by start is launched as a real activity before its title and URL are
        // checked.
        WebViewActivity web = Screens.launch(Screens.nextStarted(from, 1000));
        assertEquals("帮助", web.getTitle().toString());
        assertEquals(help, shownUrl(web));
        // no user is logged in here: a signature request still gets its answer
        assertNull(App.get().getUserInfo());
        // WebViewActivity keeps a WebViewFragment in fragment_container, so Page can wrap it like
        // the other hosts.
        Page page = new Page((WebViewFragment) web.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        page.call("{'FunctionName':'RequestSignature','callback':'onSign','timestamp':'1700000000000','nonce':'4711'}");
        assertEquals("4711", page.answer("onSign").getJSONObject("param").getString("nonce"));

        // ServerViewActivity.start takes a URL but no title.
        ServerViewActivity.start(from, help);
        ServerViewActivity served = Screens.launch(Screens.nextStarted(from, 1000));
        assertEquals(help, shownUrl(served));
    }

    // ------------------------------------------------------------ helpers

    /** Logs in a new user of the device type (3: a UID band is bound, out of range) and gives the main screen. */
    private HealthActivity logIn(int deviceType) {
        // Every call adds the same account; any device type other than 0 also binds a band to it.
        BackendServer.addUser("20189001", "pw1234", "李四", "13900000009");
        if (deviceType != 0) BackendServer.bindBand("20189001", deviceType, "B2000009");
        // Logs in through the login screen, waits up to 10000 ms for the intent it starts, and
        // builds HealthActivity from that intent.
        Intent next = Screens.nextStarted(Screens.logIn("20189001", "pw1234"), 10000);
        main = Robolectric.buildActivity(HealthActivity.class, next).setup();
        return main.get();
    }

    /**
     * Unlike Runnable, Scenario lets inBothHosts take a lambda that throws checked exceptions.
     */
    private interface Scenario {
        void play(Page page) throws Exception;
    }

    /** Plays the page in the first menu tab, then in the settings' profile page. */
    private void inBothHosts(Scenario scenario) throws Exception {
        // One login serves both hosts, so the second play runs on the same main screen after the
        // first has finished.
        HealthActivity activity = logIn(0);
        scenario.play(menuTab(activity));
        scenario.play(settingsPage(activity, R.id.settings_profile));
    }

    private static void selectTab(HealthActivity activity, int index) {
        // The tab buttons are the children of radio_select's first child, counted from 0.
        ViewGroup bar = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.radio_select)).getChildAt(0);
        Screens.click(bar.getChildAt(index));
    }

    /** The first menu tab (the backend's page app2018/menu/1.html). */
    private static Page menuTab(HealthActivity activity) {
        // Index 1, the second button, opens the first menu tab.
        selectTab(activity, 1);
        // Only the visible ServerFragment is taken, because other tabs' fragments may stay added
        // but hidden.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ServerFragment && !f.isHidden()) return new Page((ServerFragment) f);
        }
        throw new AssertionError("no menu tab");
    }

    /** A settings page: the settings tab, then its row (profile or bind student). */
    private static Page settingsPage(HealthActivity activity, int row) {
        ViewGroup bar = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.radio_select)).getChildAt(0);
        // The settings tab is the last button in the bar.
        selectTab(activity, bar.getChildCount() - 1);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) {
                // Clicking the row makes SettingsFragment add its SetChild fragment, which is read
                // right after.
                Screens.click(f.getView().findViewById(row));
                return new Page((SetChildFragment) f.getChildFragmentManager().findFragmentByTag("SetChild"));
            }
        }
        throw new AssertionError("no settings tab");
    }

    /** The page in a web host and its bridge. */
    private static final class Page {
        final WebViewFragment fragment;
        final WebView web;
        /**
         * The object the app registered on the WebView under the name Android.
         */
        final WebAuthInterface bridge;

        Page(WebViewFragment fragment) {
            this.fragment = fragment;
            web = fragment.getView().findViewById(R.id.webview);
            // Construction fails here if the app registered no bridge under that name.
            bridge = (WebAuthInterface) shadowOf(web).getJavascriptInterface("Android");
            assertNotNull("the bridge window.Android", bridge);
        }

        /** Runs a bridge call on a JavaBridge thread, as WebView does. */
        void onBridgeThread(Runnable call) throws Exception {
            // get blocks until the call has finished and rethrows anything it threw inside an
            // ExecutionException, so a failing bridge call fails the test.
            FutureTask<Void> task = new FutureTask<>(call, null);
            new Thread(task, "JavaBridge").start();
            task.get();
        }

        /** Android.NativeMethod(JSON.stringify(request)), the request written with ' for ", then lets the main thread work. */
        void call(String request) throws Exception {
            // Every single quote is replaced, including any inside a value, so a request can never
            // carry a literal one.
            onBridgeThread(() -> bridge.NativeMethod(request.replace('\'', '"')));
            // Work the bridge posted to the main thread runs here, before the caller reads any
            // views or URLs.
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** The argument of the last javascript:callback(...) the app loaded: an object, or a string holding one. */
        JSONObject answer(String callback) throws Exception {
            String url = shadowOf(web).getLastLoadedUrl();
            String head = "javascript:" + callback + "(";
            // The URL is the failure message, so a failed check shows what was loaded.
            assertTrue(url, url.startsWith(head) && url.endsWith(")"));
            // Strips the head and the final ")" and reads one JSON value:
            // javascript:onUser({"UserId":"x"}) yields the object directly, while
            // javascript:onUser("{\"UserId\":\"x\"}") yields a string that is parsed again.
            Object value = new JSONTokener(url.substring(head.length(), url.length() - 1)).nextValue();
            return value instanceof String ? new JSONObject((String) value) : (JSONObject) value;
        }

        /** The value handed to a dotted callback name through the app's name resolver. */
        JSONObject dottedAnswer(String callback) throws Exception {
            String url = shadowOf(web).getLastLoadedUrl();
            // quote adds the double quotes, so for profile.onPicked the text searched for is
            // "profile.onPicked", followed by a comma; the object is whatever comes after it, up
            // to the final ")".
            String name = JSONObject.quote(callback) + ",";
            assertTrue(url, url.startsWith("javascript:") && url.contains(name) && url.endsWith(")"));
            return new JSONObject(url.substring(url.indexOf(name) + name.length(), url.length() - 1));
        }
    }

    /**
     * Only getMode and getAcceptTypes supply data; the other methods return null or false.
     */
    private static WebChromeClient.FileChooserParams accepting(String acceptType) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() {
                return MODE_OPEN;
            }

            @Override public String[] getAcceptTypes() {
                return new String[]{acceptType};
            }

            @Override public boolean isCaptureEnabled() {
                return false;
            }

            @Override public CharSequence getTitle() {
                return null;
            }

            @Override public String getFilenameHint() {
                return null;
            }

            @Override public Intent createIntent() {
                return null;
            }
        };
    }

    /** A 600 x 600 picture of a red disc 300 px across on white, in the folder the selector lists first. */
    private static void photo() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "blecare/pictures");
        // Passes whether the folder already existed or was just made.
        assertTrue(folder.isDirectory() || folder.mkdirs());
        Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint red = new Paint(Paint.ANTI_ALIAS_FLAG);
        red.setColor(Color.RED);
        // Centre (300, 300) and radius 150, so the disc spans x and y from 150 to 450.
        canvas.drawCircle(300, 300, 150, red);
        try (FileOutputStream out = new FileOutputStream(new File(folder, "photo.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A finger sliding the switch's thumb from one x to another. */
    private static void slide(View view, float from, float to) {
        // All three events share one down time; the move and the up come 50 and 100 ms later, at y
        // 5 inside the view.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, to, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, to, 5, 0));
        // Runs the posted work, including the callback URL the toggle produces.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order, starting with root itself; returns the first match, or
     * null if there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String shownUrl(Activity activity) {
        // Both web activities keep their WebView fragment in fragment_container, so one lookup
        // serves either of them.
        Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        return shadowOf((WebView) fragment.getView().findViewById(R.id.webview)).getLastLoadedUrl();
    }
}
