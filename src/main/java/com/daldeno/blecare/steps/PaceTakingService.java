/*
 * Runs as a sticky background service that reads the cumulative hardware step counter and spreads
 * its steps into hourly rows. On creation it loads the stored baseline, prunes rows older than
 * seven days and registers a sensor listener. Each sensor event stores the latest reading and
 * creates the baseline if none exists. Once the baseline is over an hour old, the event splits the
 * steps since then across the elapsed hours, giving zero to slots that end at hours 1 to 6, and
 * moves the baseline forward. The binder serves stored data plus the live count since the
 * baseline.
 */
package com.daldeno.blecare.steps;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.daldeno.blecare.IStepsInterface;
import com.daldeno.blecare.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PaceTakingService extends Service {


    private SensorManager sensorManager;
    /**
     * The step counter reports a running total rather than per-event steps, so every count here is
     * a difference from the stored baseline reading.
     */
    private Sensor stepCounter;
    private SensorEventListener stepCounterListener;
    /**
     * 回调数据
     */
    private long step;
    /**
     * 保存一周
     * 数据数据
     */
    private int days = 7;
    /**
     * 是否存在第一次，或者最后一次数据
     */
    private boolean isLastMissing;

    /**
     * 是否跨越了时间(从上次日期 间隔到现在的数据)
     */
    private boolean isPassHour;

    /**
     * Assigned in onCreate; until then the binder methods fall back to 0 or an empty string.
     */
    private IStepDBHelper iStepDBHelper;

    /**
     * Hour key written as the time column of each row; dayFormat gives the day column, and both
     * use the default time zone.
     */
    private SimpleDateFormat dateFormat;

    private SimpleDateFormat dayFormat;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /** 毫秒时间 */
    private final static long HOUR_MILLIS = 1000 * 60 * 60;
    /**
     * Both constants are computed in int arithmetic before widening; 86,400,000 still fits in an
     * int.
     */
    private final static long DAY_MILLIS = 1000 * 60 * 60 * 24;

    private static final String ACTION_NAME = "Time_Action";

    private IStepsInterface.Stub binder = new IStepsInterface.Stub() {
        @Override
        public long getLastTime() throws RemoteException {
            if (iStepDBHelper != null) {
                return iStepDBHelper.getLastTime();
            }
            return 0;
        }

        @Override
        public long getLastStep() throws RemoteException {
            if (iStepDBHelper != null) {
                return iStepDBHelper.getLastStep();
            }
            return 0;
        }

        @Override
        public String getStepData() throws RemoteException {
            if (iStepDBHelper != null) {
                return iStepDBHelper.queryAllSteps();
            }
            return "";
        }

        @Override
        public long getDayStep(String day) throws RemoteException {
            if (iStepDBHelper != null) {
                // The stored day total, plus the steps counted since the baseline reading when the
                // baseline lies in that day.
                return iStepDBHelper.queryDayStep(day) + (day.equals(dayFormat.format(new Date(iStepDBHelper.getLastTime()))) ? getNowHourStep() : 0);
            }
            return 0;
        }

        @Override
        public long getTimeStep(String time) throws RemoteException {
            if (iStepDBHelper != null) {
                return iStepDBHelper.queryTimeStep(time);
            }
            return 0;
        }

        @Override
        public long getNowHourStep() throws RemoteException {
            if (iStepDBHelper != null) {
                long lastStep = iStepDBHelper.getLastStep();
                // Clamped at zero when the latest reading is below the baseline, as after the
                // counter restarts; a reading of 5200 with baseline 5000 returns 200, and before
                // any sensor event step is 0.
                return step - lastStep >= 0 ? step - lastStep : 0;
            }
            return 0;
        }

        @Override
        public boolean nowDataIsExist() throws RemoteException {
            return false;
        }
    };

    /**
     * 有效步数的时间
     */
    private static int[] validHours = new int[]{1, 2, 3, 4, 5, 6};

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder.asBinder();
    }

    public PaceTakingService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH");
        dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        iStepDBHelper = StepDBHelper.factory(getApplicationContext());
        // True only when no baseline record exists yet; the first sensor event then creates it.
        isLastMissing = iStepDBHelper.isLastMissing();

        // Runs only when isLastMissing() returned false. It prunes rows older than the cutoff and
        // sets a catch-up flag if more than an hour has passed since getLastTime().
        if (!isLastMissing) {
            //不是第一次，删除之前数据，更新时间
            long deleteDay = System.currentTimeMillis() - days * DAY_MILLIS;
            // Cutoff is seven days before now, taken from the days field.
            iStepDBHelper.deleteDatas(deleteDay);
            long lastTime = iStepDBHelper.getLastTime();
            isPassHour = System.currentTimeMillis() - lastTime > HOUR_MILLIS;
        }

        initData();

        //默认前台运行
        NotificationManager noticeManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);

        builder.setSmallIcon(R.drawable.ic_logo);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
        builder.setTicker(getString(R.string.app_name));
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText("计步中...");
        builder.setOngoing(true);
        // notify only posts an ongoing notification; without startForeground the service itself
        // does not run in the foreground.
        noticeManager.notify(NOTICE_ID, builder.build());

    }

    protected void initData() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        stepCounterListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // The sensor reports the total as a float, which is truncated to a whole count.
                step = (long) event.values[0];

                if (isLastMissing) {
                    Calendar lastCalender = Calendar.getInstance();
                    // Only minutes are zeroed, so 14:37:12 becomes 14:00:12; seconds and
                    // milliseconds stay.
                    lastCalender.add(Calendar.MINUTE, -lastCalender.get(Calendar.MINUTE));//分钟值修改为0(day一类的日期只是用到【/小时/分钟】)，再获取毫秒

                    //第一次数据
                    iStepDBHelper.insertLastData(lastCalender.getTimeInMillis(), step);
                    isLastMissing = false;
                }

                // isPassHour is set only in onCreate, for the first sensor event; while the service
                // keeps running, the catch-up runs on any event once the baseline is over an hour old.
                if (isPassHour || System.currentTimeMillis() - iStepDBHelper.getLastTime() > HOUR_MILLIS) {//跨越了小时

                    Calendar calendar = Calendar.getInstance();
                    long nowMillis = System.currentTimeMillis();
                    long lastTime = iStepDBHelper.getLastTime();
                    // Whole hours only: a baseline at 09:00 and now 12:20 gives 3.
                    int passHours = (int) ((nowMillis - lastTime) / HOUR_MILLIS);
                    long lastStep = iStepDBHelper.getLastStep();
                    // If the counter went below the baseline, the whole current reading is treated
                    // as the new steps.
                    long stepCounts = lastStep <= step ? step - lastStep : step;

                    int validHours = getValidCount(lastTime, passHours);

                    // When every elapsed slot ends at hours 1 to 6, nothing is written and the
                    // baseline stays, so later events repeat this check until a counted hour has
                    // passed and the whole span is then written.
                    if (validHours > 0) {
                        // Integer division, and the remainder stays with the current hour: 1000
                        // steps over 3 counted hours gives 333 each.
                        long stepCount = stepCounts / validHours;
                        // Each row is stamped with its slot start, lastTime plus (i - 1) hours,
                        // while the excluded-hour test uses the slot end, lastTime plus i hours.
                        for (int i = 1; i <= passHours; i++) {

                            calendar.setTimeInMillis(lastTime + HOUR_MILLIS * i);
                            int hour = calendar.get(Calendar.HOUR_OF_DAY);

                            // The slot from 00:00 to 01:00 ends at hour 1, so it is stored with 0
                            // steps and its share goes to the other slots.
                            if (useLoop(PaceTakingService.validHours, hour)) {
                                iStepDBHelper.insertStepData(dayFormat.format(new Date(lastTime + HOUR_MILLIS * (i - 1))), dateFormat.format(new Date(lastTime + HOUR_MILLIS * (i - 1))), lastTime + HOUR_MILLIS * (i - 1), 0);
                            } else {
                                iStepDBHelper.insertStepData(dayFormat.format(new Date(lastTime + HOUR_MILLIS * (i - 1))), dateFormat.format(new Date(lastTime + HOUR_MILLIS * (i - 1))), lastTime + HOUR_MILLIS * (i - 1), stepCount);
                            }
                        }
                        // The new baseline is the current hour with minutes zeroed, paired with
                        // the latest reading less that remainder.
                        calendar.setTimeInMillis(nowMillis);
                        calendar.add(Calendar.MINUTE, -calendar.get(Calendar.MINUTE));
                        // With baseline 5000, reading 6000 and 3 counted hours, each row gets 333,
                        // the new baseline reading is 5999, and getNowHourStep then returns 1.
                        iStepDBHelper.updateLastData(calendar.getTimeInMillis(), step - stepCounts % validHours);
                    }
                    // Cleared after the first pass; later catch-ups rely only on the elapsed-time
                    // test.
                    isPassHour = false;
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };
        // SENSOR_DELAY_FASTEST asks for the highest event rate, so this handler runs on each
        // counter change and checks the baseline age each time.
        sensorManager.registerListener(stepCounterListener, stepCounter, SensorManager.SENSOR_DELAY_FASTEST);

    }

    /**
     * 通知提示
     */
    public final static int NOTICE_ID = 100;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The notification is cancelled only on API 18 and above; on older versions it stays
        // posted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            NotificationManager noticeManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            noticeManager.cancel(NOTICE_ID);
        }
        sensorManager.unregisterListener(stepCounterListener);
        // Starting the service again from onDestroy brings it back right after it is stopped.
        startService(new Intent(getApplicationContext(), PaceTakingService.class));
    }

    /**
     * 查询时间段是否在规定的时间段内
     *
     * @param validHours 小时数
     * @param hour       时间
     */
    public static boolean useLoop(int[] validHours, int hour) {
        // Linear scan of the small hour table; returns on the first match.
        for (int i : validHours) {
            if (i == hour) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取有效小时的计数
     *
     * @param lastTime   上次启动的时间
     * @param passHours  经过的小时数
     * @return 有效数 编号从0到n
     */
    public static int getValidCount(long lastTime, int passHours) {
        // Counts down from passHours for each slot end hour in the table: a baseline at 23:00 with
        // 4 hours passed has slots ending at 0, 1, 2 and 3, so 3 are dropped and 1 remains.
        int validCount = passHours;
        Calendar calendar = Calendar.getInstance();
        for (int i = 1; i <= passHours; i++) {

            calendar.setTimeInMillis(lastTime + HOUR_MILLIS * i);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);

            if (useLoop(PaceTakingService.validHours, hour)) {
                --validCount;
            }
        }
        return validCount;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
