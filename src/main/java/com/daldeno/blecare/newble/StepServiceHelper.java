/*
 * Binds to StepTakingService when constructed and keeps the binder interface once connected.
 * transSteps checks that the service is ready and not at the top of the hour. It then fetches the
 * server's LAST_TIME and starts a ServiceTransThread from that hour, which uploads hourly counts.
 * destroy unbinds, so it pairs with the constructor's bind.
 */
package com.daldeno.blecare.newble;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.daldeno.blecare.App;
import com.daldeno.blecare.IStepsInterface;
import com.daldeno.blecare.data.db.UserInfo;
import com.daldeno.blecare.data.http.HttpResult;
import com.daldeno.blecare.data.http.SdkApi;
import com.daldeno.blecare.data.http.newRequest.SdkActionRequest;
import com.daldeno.blecare.steps.StepTakingService;
import com.daldeno.devbox.library.util.http.Http;

import java.util.Calendar;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * service转换帮助类
 */
public class StepServiceHelper {

    public static final long HOUR_TIMEMILLIS = 3600000;
    public static final long DAY_TIMEMILLIS = 86400000;
    /**
     * Null until onServiceConnected runs. transSteps treats null as "not ready".
     */
    private IStepsInterface iStepsInterface;
    private ServiceConnection serviceConnection;

    private Activity mActivity;

    public StepServiceHelper(Activity activity) {
        this.mActivity = activity;
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {

            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                iStepsInterface = IStepsInterface.Stub.asInterface(service);
            }
        };
        // BIND_AUTO_CREATE starts the service if it is not already running. The connection arrives
        // asynchronously, so a transSteps call right after construction usually sees null.
        activity.bindService(new Intent(activity, StepTakingService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void destroy() {
        mActivity.unbindService(serviceConnection);
    }

    /**
     * Each of the three checks below shows a toast and returns without any network call.
     */
    public void transSteps() throws RemoteException {
        if (iStepsInterface == null) {
            Toast.makeText(mActivity, "数据库尚未初始化成功,请稍后...",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (!iStepsInterface.nowDataIsExist()) {
            Toast.makeText(mActivity, "正在处理运动数据,请稍后再进行上传",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Calendar calendar = Calendar.getInstance();
        int minute = calendar.get(Calendar.MINUTE);
        // Uploads are refused during minute 0 of every hour.
        if (minute == 0) {
            Toast.makeText(mActivity, "正在处理运动数据,请稍后再进行上传",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        UserInfo userInfo = App.get().getUserInfo();
        Http.createRetroService(SdkApi.class)
                .getLastTime(App.get().getSdkVerifyUrl(userInfo), SdkActionRequest.getLastTime())
                .map(new HttpResult.Handler<JsonObject>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(java.lang.Throwable e) {
                    }

                    @Override
                    public void onNext(JsonObject obj) {
                        // LAST_TIME must be in "yyyy-MM-dd HH" form, because ServiceTransThread
                        // parses it as the first hour to upload. The thread moves the binder calls
                        // and the upload off the main thread, where this callback runs.
                        String startTime = obj.get("LAST_TIME").getAsString();
                        ServiceTransThread serviceTransThread = new ServiceTransThread(startTime, iStepsInterface);
                        serviceTransThread.start();
                    }
                });
    }
}
