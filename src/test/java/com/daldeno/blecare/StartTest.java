/*
 * Runs the splash screen under Robolectric in two cases. With location and storage permissions
 * granted, it waits for the activity the splash starts next and checks that it is the login
 * screen. It also checks that a device id now exists and matches what UuidUtils reads back, then
 * launches the login screen and finds its name field and submit button. With no permissions
 * granted, it waits for the MaterialDialog, checks its message, and expects the positive button to
 * finish the splash.
 */
package com.daldeno.blecare;

import android.Manifest;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daldeno.blecare.ui.view.SplashActivity;
import com.daldeno.blecare.ui.view.login.LoginActivity;
import com.daldeno.blecare.util.UuidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first start, with no backend reachable, goes on to the login screen, or ends without the permissions. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartWithoutBackendEndsOnTheLoginForm() {
        // These three are granted before the splash is built. The second test grants none, and
        // that is the case where the permission dialog appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // Screens.nextStarted waits up to 10000 ms for the intent the splash starts next. The test
        // then launches that intent itself through Screens.launch to inspect the login form.
        Intent next = Screens.nextStarted(splash, 10000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue("the device id is kept", App.get().getUUID().length() > 0);
        assertEquals("and saved to its file", App.get().getUUID(), UuidUtils.getUuid());
        LoginActivity login = Screens.launch(next);
        assertNotNull(login.findViewById(R.id.login_name));
        assertNotNull(login.findViewById(R.id.login_submit_btn));
    }

    @Test
    public void deniedPermissionsGiveTheirMessageAndOkEndsTheStart() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // The dialog can appear after setup returns, so the test polls for the latest dialog
        // instead of reading it at once.
        Screens.waitUntil("the permission dialog", 10000, () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.msg_permission_required), dialog.getContentView().getText().toString());
        Screens.click(dialog.getActionButton(DialogAction.POSITIVE));
        // The positive button ends the start, so the splash must be finishing rather than moving
        // on to another screen.
        assertTrue(splash.isFinishing());
    }
}
