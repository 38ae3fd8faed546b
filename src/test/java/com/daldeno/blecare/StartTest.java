package com.daldeno.blecare;

import android.Manifest;
import android.content.Intent;

import com.daldeno.blecare.ui.view.SplashActivity;
import com.daldeno.blecare.ui.view.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the first start, with no backend reachable, goes on to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartWithoutBackendEndsOnTheLoginForm() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent next = Screens.nextStarted(splash, 10000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue("the device id is kept", App.get().getUUID().length() > 0);
        LoginActivity login = Screens.launch(next);
        assertNotNull(login.findViewById(R.id.login_name));
        assertNotNull(login.findViewById(R.id.login_submit_btn));
    }
}
