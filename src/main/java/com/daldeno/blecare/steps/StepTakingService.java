/*
 * Runs as a sticky background service that turns the step counter's running total into hourly rows
 * in the step database and exposes them through the IStepsInterface binder. onCreate loads the
 * checkpoint state, prunes rows older than days, starts the sensor listener and posts an ongoing
 * notification. The first reading creates the checkpoint if it is missing, then either back-fills
 * the hours missed while the service was down or starts a 60-second timer. Each timer tick writes
 * one averaged row per elapsed full hour and moves the checkpoint to the start of the current
 * hour. The field step holds the latest counter value, which the binder and the timer read.
 */
package com.daldeno.blecare.steps;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.daldeno.blecare.IStepsInterface;
import com.daldeno.blecare.R;
import com.daldeno.blecare.util.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Description : 后台计步服务
 */
public class StepTakingService extends Service implements StepCountCallBack {
    /**
     * Caches the checkpoint time that insertHourData reads on each tick.
     */
    private long lastTimeMills;
    private long step;
    /**
     * onCreate deletes rows whose millis are more than this many days before now.
     */
    private int days = 7;//取现在到几天前
    /**
     * isLastMissing holds isLastMissing(), so it is true when no checkpoint row exists yet.
     */
    private boolean isLastMissing, isCreated, isPassHour, isDestroy = false;
    private Disposable disposable;
    private IStepDBHelper iStepDBHelper;
    private SimpleDateFormat dateFormat, dayFormat;
    private long lastSaveStep;
    private StepRunnable stepRunnable;

    /**
     * 3 600 000 ms; DAY_MILLIS is 86 400 000 ms.
     */
    private static final long HOUR_MILLIS = 1000 * 60 * 60;//小时毫秒数
    private static final long DAY_MILLIS = HOUR_MILLIS * 24;//天毫秒数

    /**
     * 有效时间段(如睡眠时间) 格式 1-2-3-4-5-6
     */
    private static String validHours = "1-2-3-4-5-6";
    /**
     * The same id is used to post the notification and to cancel it in onDestroy.
     */
    public static final int NOTICE_ID = 10080;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder.asBinder();
    }

    /**
     * Each binder method returns a fallback of 0, an empty string or false while iStepDBHelper is
     * null; onCreate sets it.
     */
    private IStepsInterface.Stub binder = new IStepsInterface.Stub() {
        @Override
        public long getLastTime() throws RemoteException {
            if (iStepDBHelper != null) {
                return iStepDBHelper.getLastTime();
            } else {
                return 0;
            }
        }

        @Override
        public long getLastStep() throws RemoteException {
            if (iStepDBHelper != null) {
                return iStepDBHelper.getLastStep();
            } else {
                return 0;
            }
        }

        @Override
        public String getStepData() throws RemoteException {
            if (iStepDBHelper != null) {
                // Returns the JSON array text built by queryAllSteps.
                return iStepDBHelper.queryAllSteps();
            } else {
                return "";
            }
        }

        @Override
        public long getDayStep(String day) throws RemoteException {
            if (iStepDBHelper != null) {
                // Steps since the checkpoint, when the checkpoint lies in that day, plus the stored
                // hours of the day. For example, counter 12 500, checkpoint 12 000 and stored rows of
                // 3 000 give 3 500.
                return (day.equals(dayFormat.format(new Date(iStepDBHelper.getLastTime()))) ? getNowHourStep() : 0) + iStepDBHelper.queryDayStep(day);
            } else {
                return 0;
            }
        }

        @Override
        public long getTimeStep(String date) throws RemoteException {
            if (iStepDBHelper != null) {
                // The argument must match the stored hour text, which is formatted with
                // "yyyy-MM-dd HH".
                return iStepDBHelper.queryTimeStep(date);
            } else {
                return 0;
            }
        }

        @Override
        public long getNowHourStep() throws RemoteException {
            if (iStepDBHelper != null) {
                long lastStep = iStepDBHelper.getLastStep();
                // Steps since the checkpoint; a counter below the checkpoint gives 0 instead of a
                // negative count, so step 800 against checkpoint 1 200 returns 0.
                return (step - lastStep < 0) ? 0 : (step - lastStep);
            } else {
                return 0;
            }
        }

        @Override
        public boolean nowDataIsExist() throws RemoteException {

            if (iStepDBHelper != null) {
                //如果当前数据库为空,返回true
                if (iStepDBHelper.queryAllDataCount() == 0) {
                    return true;
                } else {
                    // Looks for the previous hour's row, formatted like the stored hour text; at
                    // 14:20 it checks the row for hour 13.
                    String now = dateFormat.format(new Date(System.currentTimeMillis() - HOUR_MILLIS));
                    return iStepDBHelper.dataIsExist(now);
                }

            } else {
                return false;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // isCreated stays true until updateData handles the first sensor reading.
        isCreated = true;

        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH");
        dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        iStepDBHelper = StepDBHelper.factory(getApplicationContext());
        // This must be set before the first reading, because updateData uses it to decide whether
        // to insert the checkpoint row.
        isLastMissing = iStepDBHelper.isLastMissing();

        //判断是否不存在最后存储数据或者跨小时
        if (!isLastMissing) {
            //删除指定天数前存储数据
            iStepDBHelper.deleteDatas(System.currentTimeMillis() - (days * DAY_MILLIS));
            // True when the checkpoint is more than an hour old, so the first reading back-fills
            // the gap instead of starting the timer directly.
            isPassHour = System.currentTimeMillis() - iStepDBHelper.getLastTime() > HOUR_MILLIS;
        }

        stepRunnable = new StepRunnable(StepTakingService.this, StepTakingService.this);
        // run only registers the listener and returns; readings then arrive through updateData.
        new Thread(stepRunnable).start();
        initNotification();
    }

    private void initNotification() { //在通知栏中增加常驻通知
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // PRIORITY_MIN keeps the entry low in the notification list, and setOngoing below stops
        // the user from swiping it away.
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setSmallIcon(R.drawable.ic_logo);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.icon));
        builder.setTicker(getString(R.string.app_name));
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText("计步中...");
        builder.setOngoing(true);
        nm.notify(NOTICE_ID, builder.build());
    }

    private void startDisposable() {
        Logger.d("StepTakingService", "开启定时任务");
        // Ticks at once and then every 60 s; observeOn moves each tick to the main thread, so
        // insertHourData and its database writes run there.
        disposable = Observable.interval(0, 60, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        Logger.d("StepTakingService", step + "");
                        // Ticks still delivered after onDestroy sets isDestroy write nothing.
                        if (!isDestroy) {
                            insertHourData(step);
                        }
                    }
                });
    }

    public StepTakingService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // runs again and detects any missed hours.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isDestroy = true;
        // The notification is cancelled only on API 18 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTICE_ID);
        }
        //定时任务可能尚未开启
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }
        // Unregisters the sensor listener so no further updateData calls arrive.
        stepRunnable.stop();
    }

    @Override
    public void updateData(long step) {
        if (isCreated) {
            Logger.d("StepTakingService", "Service启动获取步数:" + step);
        }
        // The latest counter value is stored on every reading, before any checkpoint handling.
        this.step = step;

        //添加本地数据记录
        if (isLastMissing) {
            // Cleared first, so only the first reading inserts the checkpoint row.
            isLastMissing = false;

            //获取当前整点时间戳
            Calendar calendar = Calendar.getInstance();
            int m = calendar.get(Calendar.MINUTE);
            int s = calendar.get(Calendar.SECOND);
            // Subtracting the minutes and seconds moves the time back to the hour, so 14:37:25
            // becomes 14:00:00; the millisecond field is left unchanged.
            calendar.add(Calendar.MINUTE, -m);
            calendar.add(Calendar.SECOND, -s);
            //此处增加初识建立数据
            iStepDBHelper.insertLastData(calendar.getTimeInMillis(), this.step);
        }

        //如果上次服务关闭时间大于1小时，补全之后的时间数据
        if (isPassHour) {
            // isCreated is cleared here as well, so later readings skip both branches;
            // insertPassData starts the timer itself.
            isPassHour = false;
            isCreated = false;
            insertPassData(this.step);
        } else if (isCreated) {
            //当第一次获取到数据时开始线程记录每小时步数变化
            isCreated = false;
            // Started only once, at the first reading, so later sensor events do not add more
            // subscriptions.
            startDisposable();
        }
    }

    /**
     * Spreads the steps taken since the checkpoint over the missed hours, giving 0 to hours listed
     * in validHours and an equal share to the others, then moves the checkpoint and starts the
     * timer.
     */
    private void insertPassData(long step) {
        Logger.d("StepTakingService", "开始计算跨时数据");
        Calendar calendar = Calendar.getInstance();
        long nowMillis = System.currentTimeMillis();
        Logger.d("StepTakingService", "nowMillis=" + nowMillis);
        long lastMillis = iStepDBHelper.getLastTime();
        Logger.d("StepTakingService", "lastMillis=" + lastMillis);
        // Counts full hours only; with the checkpoint at 09:00 and the time now 12:40 this gives
        // 3, one row each for 09, 10 and 11.
        int count = (int) ((nowMillis - lastMillis) / HOUR_MILLIS);
        Logger.d("StepTakingService", "count=" + count);
        long lastStep = iStepDBHelper.getLastStep();
        Logger.d("StepTakingService", "lastStep=" + lastStep);
        // When the counter is below the stored value, the whole current counter is taken as the
        // change; lastStep 5 000 and step 1 200 give 1 200.
        long changeStep = lastStep <= step ? (step - lastStep) : step;
        Logger.d("StepTakingService", "changeStep=" + changeStep);
        //计算要减去的有效时间
        int validCount = getValidCount(lastMillis, count);
        Logger.d("StepTakingService", "validCount=" + validCount);
        long mean = 0;
        long insertStep = 0;
        long time;
        //判断是否全部无效
        if (validCount == 0) {
            //如果validCount == 0,则用0预存改时间范围内步数
            for (int i = 0; i < count; i++) {
                time = lastMillis + (i * HOUR_MILLIS);
                iStepDBHelper.insertStepData(dayFormat.format(new Date(time)), dateFormat.format(new Date(time)), time, 0);
                Logger.d("StepTakingService", "validCount == 0:" + dateFormat.format(new Date(time)) + " -- " + "0");
            }
            insertStep = lastStep;
        } else {
            // Integer division. For example, 1 000 steps over 3 slots gives 333 each, and the
            // remainder of 1 stays with the current hour.
            mean = changeStep / validCount;
            Logger.d("StepTakingService", "mean=" + mean);
            for (int i = 0; i < count; i++) {
                time = lastMillis + (i * HOUR_MILLIS);
                calendar.setTimeInMillis(time);
                //睡眠
                if (validHours.indexOf(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY))) != -1) {
                    iStepDBHelper.insertStepData(dayFormat.format(new Date(time)), dateFormat.format(new Date(time)), time, 0);
                    Logger.d("StepTakingService", "validCount != 0:" + dateFormat.format(new Date(time)) + " -- " + "0");
                } else {
                    iStepDBHelper.insertStepData(dayFormat.format(new Date(time)), dateFormat.format(new Date(time)), time, mean);
                    Logger.d("StepTakingService", "validCount != 0:" + dateFormat.format(new Date(time)) + " -- " + mean);
                }
            }
            // With step 6 000, a change of 1 000 and 3 slots, the checkpoint becomes 5 999.
            insertStep = step - changeStep % validCount;

        }
        Logger.d("StepTakingService", "insertStep=" + insertStep);
        //修改上次计时数据
        //系统当前时间
        calendar.setTimeInMillis(nowMillis);
        //获取分
        int m = calendar.get(Calendar.MINUTE);
        //获取秒
        int s = calendar.get(Calendar.SECOND);
        //减去多余时间
        calendar.add(Calendar.MINUTE, -m);
        calendar.add(Calendar.SECOND, -s);
        Logger.d("StepTakingService", "TimeInMillis=" + calendar.getTimeInMillis() + " -- " + insertStep);
        // The checkpoint time becomes the start of the current hour, as in updateData.
        iStepDBHelper.updateLastData(calendar.getTimeInMillis(), insertStep);
        Logger.d("StepTakingService", "存储数据成功");

        // The timer starts here because updateData skips its isCreated branch when back-filling.
        startDisposable();
    }



    /**
     * 此方法计算从xxx点到xxx.xx的步数差
     */

    private void insertHourData(long step) {
        // Runs on every tick but writes only once the checkpoint is more than an hour old.
        lastTimeMills = iStepDBHelper.getLastTime();
        //计算时间步数差
        if ((System.currentTimeMillis() - lastTimeMills) > HOUR_MILLIS) {
            Logger.d("StepTakingService", "开始存储数据");
            //计算目前与上次存储间相差多少小时
            int count = (int) ((System.currentTimeMillis() - lastTimeMills) / HOUR_MILLIS);
            //获取上次数据库存储的步数
            long lastStep = iStepDBHelper.getLastStep();
            //计算上次获取的步数与当前步数差
            long changeStep = lastStep <= step ? (step - lastStep) : step;
            //每小时步数均值
            long mean = changeStep / count;
            //存储数据
            for (int i = 0; i < count; i++) {
                // Every elapsed hour gets the same mean, including hours listed in validHours,
                // which insertPassData sets to 0.
                iStepDBHelper.insertStepData(dayFormat.format(new Date(lastTimeMills + (i * HOUR_MILLIS))), dateFormat.format(new Date(lastTimeMills + (i * HOUR_MILLIS))), lastTimeMills + (i * HOUR_MILLIS), mean);
            }

            //修改上次计时数据
            //系统当前时间
            Calendar calendar = Calendar.getInstance();
            //获取分
            int m = calendar.get(Calendar.MINUTE);
            //获取秒
            int s = calendar.get(Calendar.SECOND);
            //减去多余时间
            calendar.add(Calendar.MINUTE, -m);
            calendar.add(Calendar.SECOND, -s);
            // The remainder of the integer division stays in the current hour; a change of 250
            // over 2 hours gives 125 per row and a remainder of 0.
            iStepDBHelper.updateLastData(calendar.getTimeInMillis(), step - changeStep % count);
            Logger.d("StepTakingService", "存储数据成功");
        }
    }

    /**
     * 根据开始时间和小时数计算不在 validHours 中的小时数
     *
     * @param startIn 开始时间戳
     * @param count   偏移小时
     * @return 不在 validHours 中的小时数
     */
    public int getValidCount(long startIn, int count) {
        int validCount = 0;
        String sHour;
        Calendar calendar = Calendar.getInstance();
        // Starts from count and subtracts each listed hour; a start at 23:00 with count 4 covers
        // hours 23, 0, 1 and 2, and since 1 and 2 are listed the result is 2.
        validCount = count;
        for (int i = 0; i < count; i++) {
            calendar.setTimeInMillis(startIn + (i * HOUR_MILLIS));
            sHour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
            if (validHours.indexOf(sHour) != -1) {
                validCount--;
            }
        }
        return validCount;
    }
}
