/*
 * Turns raw step readings into one total per hour, from startTime up to now, and uploads them. The
 * hours come from getHourArray, and each hour is counted by getStepFromArray over the matching
 * time window. The last hour is then replaced by realTimeStep, the live count given to the
 * constructor. The request carries startTime with ":00:00" added, the RFID and the user code. The
 * handler gets 1 on a server answer and 3 on failure. If a ParseException is thrown, only its
 * stack trace is printed and no message is posted.
 */
package com.daldeno.blecare.uidble.thread;

import android.os.Handler;

import com.google.gson.JsonObject;
import com.daldeno.blecare.App;
import com.daldeno.blecare.data.db.UserInfo;
import com.daldeno.blecare.data.http.HttpResult;
import com.daldeno.blecare.data.http.SdkApi;
import com.daldeno.blecare.data.http.newRequest.TransStepsRequest;
import com.daldeno.blecare.newble.ArraryUtils;
import com.daldeno.blecare.newble.UtilsTool;
import com.daldeno.devbox.library.util.http.Http;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Uploads one step count per hour from startTime up to now, then posts message 1 to the handler
 * once the server answers, or message 3 (the end) when the upload fails.
 */
public class StepTransThread extends Thread {


    private ArrayList<Long> stepArray;               //储存步数的array
    private ArrayList<Integer> stepCountArray;
    private int realTimeStep;
    private String startTime;  //开始扫描时间

    private Handler handler;

    /**
     * realTimeStep takes the place of whatever was counted for the latest hour.
     */
    public StepTransThread(String startTime, int realTimeStep, ArrayList<Long> stepArray, ArrayList<Integer> stepCountArray, Handler handler) {
        this.startTime = startTime;
        this.realTimeStep = realTimeStep;
        this.stepArray = stepArray;
        this.stepCountArray = stepCountArray;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            // This local list, not the field, is what getStepFromArray pairs with stepCountArray
            // below.
            ArrayList<Long> stepArray = ArraryUtils.getLongArray(this.stepArray);

            /** 传输网站的步数 **/
            ArrayList<String> hours = ArraryUtils.getHourArray(startTime, System.currentTimeMillis());
            // Holds one count per entry of hours, in the same order.
            ArrayList<Integer> stepInteger = new ArrayList<>();
            for (int i = 0; i < hours.size(); i++) {
                // A string that cannot be parsed throws ParseException here, so no upload happens
                // and no message is posted.
                long hourStart = UtilsTool.dateToLong(hours.get(i));
                // Each window spans one hour.
                long hourEnd = hourStart + ArraryUtils.HOUR_TIMEMILLIS;
                int step = ArraryUtils.getStepFromArray(hourStart, hourEnd, stepArray, stepCountArray);
                stepInteger.add(step);
            }
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < stepInteger.size(); i++) {

                // The last hour uses realTimeStep, so the count worked out for it above is
                // dropped. With three hours counted as [40, 25, 10] and realTimeStep 18, this
                // sends [40,25,18]. If there are no hours, the request sends "[]".
                if (i == stepInteger.size() - 1) {
                    jsonArray.put(realTimeStep);
                } else {
                    jsonArray.put(stepInteger.get(i));
                }
            }
            String steps = jsonArray.toString();

            UserInfo info = App.get().getUserInfo();
            final String url = App.get().getSdkVerifyUrl(info);
            // Unlike the sleep upload, the start time is sent with ":00:00" appended.
            Http.createRetroService(SdkApi.class)
                    .transSteps(url,
                            new TransStepsRequest(startTime + ":00:00",
                                    info.RFID,
                                    info.USER_CODE,
                                    steps))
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
                        public void onNext(JsonObject js) {
                            // 1 marks a successful step upload, while a failure posts 3.
                            handler.sendEmptyMessage(1);
                        }
                    });
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }
}
