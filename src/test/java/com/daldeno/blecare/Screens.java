package com.daldeno.blecare;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.daldeno.blecare.ui.view.login.LoginActivity;
import com.daldeno.blecare.ui.view.main.HealthActivity;
import com.daldeno.blecare.ui.view.main.HomeParentFragment;
import com.daldeno.blecare.ui.widget.FloatingBar;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import backend.BackendServer;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: runs the paused main looper while background work (network, timers) goes on. */
public final class Screens {
    private Screens() {
    }

    /** Idles the main looper until the condition holds, or fails after timeoutMillis. */
    public static void waitUntil(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity of the app that the given one starts (system requests are passed over). */
    public static Intent nextStarted(Activity from, long timeoutMillis) {
        Intent[] next = new Intent[1];
        waitUntil("an activity started by " + from.getClass().getSimpleName(), timeoutMillis, () -> {
            next[0] = shadowOf(from).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null;
        });
        return next[0];
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the backend stand-in, fresh, on both server addresses of the app's setting; stop it after the test. */
    public static BackendServer startBackend(boolean primary, boolean backup) {
        BackendServer.reset();
        BackendServer server = new BackendServer();
        if (primary) server.start(Uri.parse(App.get().getString(R.string.server_url)).getPort());
        if (backup) server.start(Uri.parse(App.get().getString(R.string.server_url_backup)).getPort());
        return server;
    }

    /**
     * Robolectric empties the main looper after each test, so a message of EventBus's main-thread poster
     * can be lost there; its flag then stays set and no later background post reaches the main thread.
     * Clears the flag and the stale posts, as a fresh main looper needs.
     */
    public static void freshEventBusPoster() {
        Object poster = ReflectionHelpers.getField(EventBus.getDefault(), "mainThreadPoster");
        synchronized (poster) {
            Object queue = ReflectionHelpers.getField(poster, "queue");
            while (ReflectionHelpers.callInstanceMethod(queue, "poll") != null) {
                // each was for a subscriber of an earlier test
            }
            ReflectionHelpers.setField(poster, "handlerActive", false);
        }
    }

    /** Grants the permissions that the start asks for. */
    public static void grantStartPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Logs in through the login screen; returns the login screen, whose next started activity is the main screen. */
    public static LoginActivity logIn(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_name)).setText(account);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        click(login.findViewById(R.id.login_submit_btn));
        return login;
    }

    /**
     * Clicks and idles the main looper: ButterKnife's click listeners ignore every click until a
     * runnable they post has run, and a test that ends first would leave them off for the next.
     */
    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first fragment of the type on the main screen, searched through the child fragments too. */
    public static <T extends Fragment> T fragment(HealthActivity main, Class<T> type) {
        List<Fragment> all = new ArrayList<>(main.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            if (type.isInstance(all.get(i))) return type.cast(all.get(i));
            List<Fragment> children = all.get(i).getChildFragmentManager().getFragments();
            if (children != null) all.addAll(children);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    public static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /** The text of the home tab's status line (a FloatingBar draws it and keeps it in mText), or null. */
    public static String statusLine(HealthActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof HomeParentFragment) || f.getView() == null) continue;
            ViewGroup root = (ViewGroup) f.getView();
            for (int i = 0; i < root.getChildCount(); i++) {
                if (root.getChildAt(i) instanceof FloatingBar) {
                    return String.valueOf((CharSequence) ReflectionHelpers.getField(root.getChildAt(i), "mText"));
                }
            }
        }
        return null;
    }

    /**
     * Sets the default time zone so that the local clock reads hour:minute now, at least 10 s
     * before that minute ends; a test that calls it puts the zone back after.
     */
    public static void clockAt(int hour, int minute) {
        waitUntil("the start of a minute", 11000, () -> Calendar.getInstance().get(Calendar.SECOND) < 50);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        int offset = (hour * 60 + minute) - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE));
        offset = ((offset % 1440) + 1440 + 720) % 1440 - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+",
                Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }
}
