/*
 * Exercises phone step counting under Robolectric. A TYPE_STEP_COUNTER sensor is added to the
 * SensorManager, readings are pushed to whatever listeners the step services registered, and
 * results are read back through the services' IStepsInterface binders, the local step database and
 * the hours BackendServer stored. Screens.clockAt pins the time of day, and at and hour turn hour
 * offsets from today's midnight into epoch ms and the "yyyy-MM-dd HH" keys that database and
 * server use. Each test gets a fresh backend from startBackend(true, false) and has it stopped
 * afterwards.
 */
package com.daldeno.blecare;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.daldeno.blecare.newble.MyBLEHelper;
import com.daldeno.blecare.steps.IStepDBHelper;
import com.daldeno.blecare.steps.PaceTakingService;
import com.daldeno.blecare.steps.StepDBHelper;
import com.daldeno.blecare.steps.StepRunnable;
import com.daldeno.blecare.steps.StepTakingService;
import com.daldeno.blecare.ui.view.main.HealthActivity;
import com.daldeno.blecare.ui.view.main.StepInfoFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import backend.BackendServer;

import static com.daldeno.blecare.Screens.clockAt;
import static com.daldeno.blecare.Screens.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's step counter (device type 1), and PaceTakingService. */
@RunWith(RobolectricTestRunner.class)
public class CollectTest {
    /**
     * Toast texts the upload test compares: NOT_READY before the step database exists, BUSY when
     * an upload is refused.
     */
    private static final String NOT_READY = "数据库尚未初始化成功,请稍后...";
    private static final String BUSY = "正在处理运动数据,请稍后再进行上传";
    /**
     * Taken when the test instance is built and put back in tearDown, so a changed default zone
     * does not leak into the next test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private BackendServer server;
    /**
     * Null unless a test opens the main screen; tearDown then runs its pause, stop and destroy.
     */
    private ActivityController<HealthActivity> screen;

    @Before
    public void setUp() {
        server = Screens.startBackend(true, false);
        Screens.freshEventBusPoster();
        Screens.grantStartPermissions();
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        server.stop();
        TimeZone.setDefault(zone);
    }

    /** Epoch ms of hour:00 today (local time); negative hours run into the days before. */
    private static long at(int hour) {
        // Truncates now to local midnight, then adds whole hours: at(9) is 09:00 today, at(-1) is
        // 23:00 yesterday, at(-8 * 24) is midnight eight days ago.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() + hour * 3600000L;
    }

    /** The hour key "yyyy-MM-dd HH" of at(hour). */
    private static String hour(int hour) {
        // %tF gives yyyy-MM-dd and %tH the two-digit hour, so substring(0, 10) of a key is its
        // date.
        return String.format("%1$tF %1$tH", at(hour));
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** The phone's step counter. */
    private static Sensor stepCounter() {
        // Registered with the SensorManager so a service asking for TYPE_STEP_COUNTER gets this
        // sensor.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors()).addSensor(sensor);
        return sensor;
    }

    /** One reading of the counter (steps since boot), once a service listens. */
    private static void count(Sensor sensor, float total) {
        // Waits for a registered listener so the reading is not lost; each call delivers one value
        // to every listener.
        Screens.waitUntil("a step listener", 5000, () -> !shadowOf(sensors()).getListeners().isEmpty());
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{total}).build());
    }

    /** The system's part of bindService: the service runs, and its binder goes to whoever binds it. */
    private static void hostStepService() {
        // Robolectric does not host bound services by itself, so the service's binder is
        // registered for its component name and any bindService for it receives that binder.
        ServiceController<StepTakingService> service = Robolectric.buildService(StepTakingService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), StepTakingService.class),
                service.get().onBind(new Intent()));
    }

    @Test
    public void phoneStepsReachTheServerBySyncAndTheStepsPageShowsThem() {
        clockAt(10, 30);
        // DEVICE_TYPE 1 makes this user count steps with the phone.
        BackendServer.addUser("20185001", "123456", "李四", "13800005001").DEVICE_TYPE = 1;
        Sensor sensor = stepCounter();
        hostStepService();
        screen = Robolectric.buildActivity(HealthActivity.class,
                Screens.nextStarted(Screens.logIn("20185001", "123456"), 10000)).setup();
        HealthActivity main = screen.get();
        // 5000 becomes the baseline, and 5320 adds 320 steps in the 10 o'clock hour.
        count(sensor, 5000);
        count(sensor, 5320);

        StepInfoFragment steps = fragment(main, StepInfoFragment.class);
        // Clicking the progress ring starts the sync to the server.
        steps.getView().findViewById(R.id.step_progress).performClick();
        String device = "PHONE" + App.get().getUUID();
        // Hours 00 through 10 of today make 11 keys; hours without steps arrive as 0.
        Screens.waitUntil("the hours on the server", 10000, () -> BackendServer.shared().stepHours(device).size() == 11);
        Map<String, Integer> hours = BackendServer.shared().stepHours(device);
        assertEquals(Integer.valueOf(0), hours.get(hour(0)));
        assertEquals(Integer.valueOf(0), hours.get(hour(9)));
        assertEquals(Integer.valueOf(320), hours.get(hour(10)));

        // the page shows the server's count when it is shown again
        ViewPager pages = (ViewPager) main.findViewById(R.id.main_view_pager);
        // Leaving and returning to page 1 shows the steps page again, which then loads the
        // server's count.
        pages.setCurrentItem(0);
        pages.setCurrentItem(1);
        TextView current = steps.getView().findViewById(R.id.health_current_value);
        Screens.waitUntil("the steps page", 10000, () -> "320".equals(current.getText().toString()));
    }

    @Test
    public void stepUploadIsRefusedBeforeTheBindWithoutTheLastHourAndAtMinuteZero() {
        BackendServer.addUser("20185002", "123456", "李四", "13800005002").DEVICE_TYPE = 1;
        Screens.nextStarted(Screens.logIn("20185002", "123456"), 10000);
        clockAt(10, 30);
        Sensor sensor = stepCounter();
        hostStepService();
        // The helper works on a plain activity with device type 1, the phone.
        MyBLEHelper helper = new MyBLEHelper(Robolectric.buildActivity(Activity.class).setup().get(), 1);
        IStepDBHelper db = StepDBHelper.factory(RuntimeEnvironment.getApplication());

        // No step reading yet, so no database: the not-ready toast.
        helper.transStep();
        assertEquals(NOT_READY, ShadowToast.getTextOfLatestToast());
        count(sensor, 3000);
        db.insertStepData(hour(0).substring(0, 10), hour(8), at(8), 120);
        helper.transStep();
        assertEquals("no row for 09", BUSY, ShadowToast.getTextOfLatestToast());

        db.insertStepData(hour(0).substring(0, 10), hour(9), at(9), 80);
        // At 10:00, minute zero, upload is refused again with exactly one new toast.
        clockAt(10, 0);
        int shown = ShadowToast.shownToastCount();
        helper.transStep();
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals(BUSY, ShadowToast.getTextOfLatestToast());

        // At 10:01 with both rows present no toast is added, and the upload sends hours 00 to 10
        // with 120 at 08 and 80 at 09.
        clockAt(10, 1);
        helper.transStep();
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        String device = "PHONE" + App.get().getUUID();
        Screens.waitUntil("the hours on the server", 10000, () -> BackendServer.shared().stepHours(device).size() == 11);
        assertEquals(Integer.valueOf(120), BackendServer.shared().stepHours(device).get(hour(8)));
        assertEquals(Integer.valueOf(80), BackendServer.shared().stepHours(device).get(hour(9)));
    }

    @Test
    public void serviceBackFillsTheHoursSinceItsCheckpointWithTheNightHoursAtZero() throws Exception {
        clockAt(10, 30);
        IStepDBHelper db = StepDBHelper.factory(RuntimeEnvironment.getApplication());
        // Checkpoint: the counter read 1000 at 05:00 today; the 8-day-old row must be gone once
        // the service is created.
        db.insertLastData(at(5), 1000);
        db.insertStepData(hour(-8 * 24).substring(0, 10), hour(-8 * 24), at(-8 * 24), 50);
        Sensor sensor = stepCounter();
        IStepsInterface steps = IStepsInterface.Stub.asInterface(
                Robolectric.buildService(StepTakingService.class).create().get().onBind(new Intent()));
        assertFalse("a row older than 7 days is dropped", db.dataIsExist(hour(-8 * 24)));

        // 1600 - 1000 = 600 steps since the checkpoint.
        count(sensor, 1600);
        // 05:00 to 10:30: five whole hours; 600 steps over those outside 1-6 o'clock
        assertEquals(0, steps.getTimeStep(hour(5)));
        assertEquals(0, steps.getTimeStep(hour(6)));
        // 05 and 06 get 0, so 600 / 3 = 200 for each of 07, 08 and 09, and the current hour 10
        // starts at 0.
        assertEquals(200, steps.getTimeStep(hour(7)));
        assertEquals(200, steps.getTimeStep(hour(9)));
        assertEquals(0, steps.getNowHourStep());
        assertTrue(steps.nowDataIsExist());
        // Only the 50 steps after 1600 fall in the current hour.
        count(sensor, 1650);
        assertEquals(50, steps.getNowHourStep());
    }

    @Test
    public void paceServiceStartedCountsTheHoursSinceItsCheckpoint() throws Exception {
        clockAt(10, 30);
        // Checkpoint at 07:00 with 1000; the service is started as well as created, as the system
        // would run it.
        StepDBHelper.factory(RuntimeEnvironment.getApplication()).insertLastData(at(7), 1000);
        Sensor sensor = stepCounter();
        ServiceController<PaceTakingService> pace = Robolectric.buildService(PaceTakingService.class,
                new Intent(RuntimeEnvironment.getApplication(), PaceTakingService.class)).create().startCommand(0, 1);
        IStepsInterface steps = IStepsInterface.Stub.asInterface(pace.get().onBind(new Intent()));

        count(sensor, 1600);
        // 07, 08 and 09 are all daytime hours, so 600 / 3 = 200 each.
        assertEquals(200, steps.getTimeStep(hour(7)));
        assertEquals(200, steps.getTimeStep(hour(9)));
        assertEquals(0, steps.getNowHourStep());
        count(sensor, 1650);
        assertEquals(50, steps.getNowHourStep());
        // Day total 650 = 600 in the filled hours + 50 live.
        assertEquals(650, steps.getDayStep(hour(0).substring(0, 10)));
    }

    @Test
    public void paceServiceKeepsWritingTheHoursWhileItRuns() throws Exception {
        clockAt(10, 30);
        IStepDBHelper db = StepDBHelper.factory(RuntimeEnvironment.getApplication());
        Sensor sensor = stepCounter();
        IStepsInterface steps = IStepsInterface.Stub.asInterface(
                Robolectric.buildService(PaceTakingService.class).create().get().onBind(new Intent()));
        // With no checkpoint, the first reading 1000 becomes this hour's checkpoint, and 1300
        // gives 300 live steps.
        count(sensor, 1000);
        count(sensor, 1300);
        assertEquals(300, steps.getNowHourStep());

        // the same instance an hour on: its checkpoint (this hour, 1000) now lies an hour back
        db.updateLastData(at(9), 1000);
        // 1310 - 1000 = 310 all go to 09, the one whole hour since 09:00, and the current hour
        // restarts at 0.
        count(sensor, 1310);
        assertEquals(310, steps.getTimeStep(hour(9)));
        assertEquals(0, steps.getNowHourStep());
    }

    @Test
    public void dayTotalsAddTheLiveStepsOnlyToTheirOwnDayAndNeverTakeAway() throws Exception {
        clockAt(10, 30);
        String today = hour(0).substring(0, 10), yesterday = hour(-24).substring(0, 10);
        IStepDBHelper db = StepDBHelper.factory(RuntimeEnvironment.getApplication());
        Sensor sensor = stepCounter();
        IStepsInterface steps = IStepsInterface.Stub.asInterface(
                Robolectric.buildService(StepTakingService.class).create().get().onBind(new Intent()));
        // A fresh install has no rows and no reading, so both totals are 0.
        assertEquals("a fresh install", 0, steps.getDayStep(today));
        assertEquals(0, steps.getNowHourStep());

        count(sensor, 1000);
        count(sensor, 1300);
        db.insertStepData(today, hour(9), at(9), 120);
        db.insertStepData(yesterday, hour(-1), at(-1), 80);
        // today = 300 live + 120 stored; yesterday keeps only its 80, as the live steps belong to
        // today.
        assertEquals(420, steps.getDayStep(today));
        assertEquals(80, steps.getDayStep(yesterday));
        // 20 is below the checkpoint 1000, so the live part counts as 0 rather than -980.
        count(sensor, 20);
        assertEquals("the counter restarted below the checkpoint", 120, steps.getDayStep(today));

        // the other step service on the same checkpoint (this hour, 1000)
        IStepsInterface pace = IStepsInterface.Stub.asInterface(
                Robolectric.buildService(PaceTakingService.class).create().get().onBind(new Intent()));
        // Before its own reading the pace service shows only the stored 120.
        assertEquals("before its first reading", 120, pace.getDayStep(today));
        count(sensor, 1200);
        // 1200 - 1000 = 200 live, + 120 stored = 320 today.
        assertEquals(320, pace.getDayStep(today));
        assertEquals(80, pace.getDayStep(yesterday));
    }

    @Test
    public void stepServicesStopListeningWhenDestroyedAndListenOnceWhenRunAgain() {
        stepCounter();
        ServiceController<StepTakingService> service = Robolectric.buildService(StepTakingService.class).create();
        // create registers the listener; destroy must remove it, and the pace service must leave
        // none either.
        Screens.waitUntil("a step listener", 5000, () -> !shadowOf(sensors()).getListeners().isEmpty());
        service.destroy();
        assertTrue(shadowOf(sensors()).getListeners().isEmpty());
        Robolectric.buildService(PaceTakingService.class).create().destroy();
        assertTrue(shadowOf(sensors()).getListeners().isEmpty());

        StepRunnable runnable = new StepRunnable(RuntimeEnvironment.getApplication(), stepCount -> { });
        // Running the runnable twice must still register only one listener.
        runnable.run();
        runnable.run();
        assertEquals(1, shadowOf(sensors()).getListeners().size());
    }
}
