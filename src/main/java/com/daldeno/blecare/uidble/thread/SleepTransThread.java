/*
 * Sends sleep records for the span from startTime to now in one upload. Records built from
 * getNoonArray's values come first and are tagged with ACTION_NOON. Records built from
 * getNightArray's values follow and are tagged with ACTION_NIGHT. Each record is made by a
 * TransSleepData from one such value plus all four reading lists. Whether the server answers or
 * the call fails, the handler gets the same message 3, so it cannot tell success from failure by
 * the message alone.
 */
package com.daldeno.blecare.uidble.thread;

import android.os.Handler;

import com.google.gson.JsonObject;
import com.daldeno.blecare.App;
import com.daldeno.blecare.data.db.UserInfo;
import com.daldeno.blecare.data.http.HttpResult;
import com.daldeno.blecare.data.http.SdkApi;
import com.daldeno.blecare.data.http.newRequest.TransSleepRequest;
import com.daldeno.blecare.newble.ArraryUtils;
import com.daldeno.blecare.uidble.TransSleepData;
import com.daldeno.devbox.library.util.http.Http;

import java.util.ArrayList;

import org.json.JSONArray;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Uploads noon and night sleep records in one request, then posts message 3 to the handler once
 * the server answers or the upload fails.
 */
public class SleepTransThread extends Thread {

    /**
     * These four lists are handed unchanged to every TransSleepData built in run, and this class
     * never changes them itself.
     */
    private ArrayList<Long> sleepArray;
    private ArrayList<Integer> sleepStatusArray;
    private ArrayList<Long> heartArray;
    private ArrayList<Integer> heartRateArray;
    /**
     * Passed, together with the current time, to both getNoonArray and getNightArray.
     */
    private String startTime;  //开始扫描时间
    private Handler handler;

    public SleepTransThread(String startTime, ArrayList<Long> sleepArray, ArrayList<Integer> sleepStatusArray, ArrayList<Long> heartArray, ArrayList<Integer> heartRateArray, Handler handler) {
        this.startTime = startTime;
        this.sleepArray = sleepArray;
        this.sleepStatusArray = sleepStatusArray;
        this.heartArray = heartArray;
        this.heartRateArray = heartRateArray;
        this.handler = handler;
    }

    /**
     * 午休睡眠数据
     */
    public String ACTION_NOON = "57";
    /**
     * 夜晚睡眠数据
     */
    public String ACTION_NIGHT = "58";


    /**
     * The user info and URL are read when run starts, not at construction time.
     */
    @Override
    public void run() {
        JSONArray jsonArray = new JSONArray();

        /** 先传午休的数据 **/
        ArrayList<Long> noonArray = ArraryUtils.getNoonArray(startTime, System.currentTimeMillis());
        // One record per value, kept in list order, so all noon records sit before all night
        // records in the request.
        for (int i = 0; i < noonArray.size(); i++) {
            TransSleepData data = new TransSleepData(noonArray.get(i), sleepArray, sleepStatusArray, heartArray, heartRateArray, ACTION_NOON);
            jsonArray.put(data.getJsonObject());
        }

        /** 再传夜晚的数据 **/
        ArrayList<Long> nightArray = ArraryUtils.getNightArray(startTime, System.currentTimeMillis());
        for (int i = 0; i < nightArray.size(); i++) {
            TransSleepData data = new TransSleepData(nightArray.get(i), sleepArray, sleepStatusArray, heartArray, heartRateArray, ACTION_NIGHT);
            jsonArray.put(data.getJsonObject());
        }

        UserInfo info = App.get().getUserInfo();
        final String url = App.get().getSdkVerifyUrl(info);
        // If both lists are empty, an empty array is still sent. The call runs on io, the reply
        // comes back on the main thread, and onError posts 3 as well.
        Http.createRetroService(SdkApi.class)
                .transSleep(url, new TransSleepRequest(info.RFID, jsonArray.toString()))
                .map(new HttpResult.Handler<JsonObject>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        handler.sendEmptyMessage(3);
                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        // Success posts the same 3 that onError posts.
                        handler.sendEmptyMessage(3);
                    }
                });
    }
}
