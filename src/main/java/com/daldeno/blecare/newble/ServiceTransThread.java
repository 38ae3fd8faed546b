/*
 * Uploads hourly phone step counts on a background thread. It takes the hour list from startTime
 * to now from ArraryUtils.getHourArray. It asks the bound step service for the count of each hour,
 * in order, then sends the counts as one JSON array with the start time, a device id and the user
 * code. The response is only logged, and failures are ignored.
 */
package com.daldeno.blecare.newble;

import android.os.RemoteException;

import com.google.gson.JsonObject;
import com.daldeno.blecare.App;
import com.daldeno.blecare.IStepsInterface;
import com.daldeno.blecare.data.db.UserInfo;
import com.daldeno.blecare.data.http.HttpResult;
import com.daldeno.blecare.data.http.SdkApi;
import com.daldeno.blecare.data.http.newRequest.TransStepsRequest;
import com.daldeno.blecare.util.Logger;
import com.daldeno.devbox.library.util.http.Http;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ServiceTransThread extends Thread {
    private String startTime;
    private IStepsInterface iSportStepInterface;

    public ServiceTransThread(String startTime,
                              IStepsInterface iSportStepInterface) {
        this.startTime = startTime;
        this.iSportStepInterface = iSportStepInterface;
    }

    @Override
    public void run() {
        try {
            // startTime must be "yyyy-MM-dd HH", because ":00:00" is appended to it for the
            // request below.
            ArrayList<String> list = ArraryUtils.getHourArray(startTime, System.currentTimeMillis());
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                // The last entry is the current, unfinished hour, so it uses the live count
                // instead of a stored per-hour value.
                if (i == list.size() - 1) {
                    jsonArray.put(iSportStepInterface.getNowHourStep());
                } else {
                    jsonArray.put(iSportStepInterface.getTimeStep(list.get(i)));
                }
            }

            // Array index i is the count for hour list.get(i). An empty hour list uploads "[]".
            String json = jsonArray.toString();
            UserInfo userInfo = App.get().getUserInfo();
            // The request runs on the io scheduler and delivers on the main thread. A parse or
            // binder failure above throws before this point, so nothing is sent.
            Http.createRetroService(SdkApi.class)
                    .transSteps(App.get().getSdkVerifyUrl(userInfo),
                            new TransStepsRequest(startTime + ":00:00", "PHONE" + App.get().getUUID(), userInfo.USER_CODE, json))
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
                            Logger.d("StepTakingService", "步数上传成功");

                        }
                    });
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
