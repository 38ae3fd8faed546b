package com.daldeno.blecare.uidble.thread;

import android.os.Handler;

import com.google.gson.JsonObject;
import com.daldeno.blecare.App;
import com.daldeno.blecare.data.db.UserInfo;
import com.daldeno.blecare.data.http.HttpResult;
import com.daldeno.blecare.data.http.SdkApi;
import com.daldeno.blecare.data.http.newRequest.TransHeartRequest;
import com.daldeno.blecare.newble.ArraryUtils;
import com.daldeno.devbox.library.util.http.Http;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Uploads heart readings taken from the start hour onward, then posts message 2 to the handler
 * once the server answers, or message 3 (the end) when the upload fails.
 */
public class HeartTransThread extends Thread {


    private ArrayList<Long> heartArray;               //储存心跳的array
    private ArrayList<Integer> heartRateArray;

    private String startTime;  //开始扫描时间

    private Handler handler;

    public HeartTransThread(String startTime, ArrayList<Long> heartArray, ArrayList<Integer> heartRateArray, Handler handler) {
        this.startTime = startTime;
        this.heartArray = heartArray;
        this.heartRateArray = heartRateArray;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            /** 一、传输心跳数据到网站 **/
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");

            /** 从整点开始传输 **/
            String s = startTime + ":00:00";
            // startTime holds only the date and hour. Appending ":00:00" lets sdf parse it; if it
            // doesn't match, the ParseException catch runs and nothing is sent.
            Calendar cal = Calendar.getInstance();
            cal.setTime(sdf.parse(s));
            long startTimeLong = cal.getTimeInMillis();

            ArrayList<Long> heartArray = ArraryUtils.getHeartLongArray(this.heartArray);
            // heartArray and heartRateArray are parallel by index, so both drop the same position.
            // i-- rechecks the element that shifted into that slot. heartRateArray is the caller's
            // own list and is shortened here.
            for (int i = 0; i < heartArray.size(); i++) {
                if (heartArray.get(i) < startTimeLong) {
                    heartArray.remove(i);
                    heartRateArray.remove(i);
                    i--;
                }
            }

            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < heartArray.size(); i++) {
                JSONObject jsonObject = new JSONObject();
                int heart = heartRateArray.get(i);
                if (heart == 255 || heart == 254) {      //255 、254视为无效数据
                    heart = 0;
                }
                // Times are sent as yyyyMMddHHmmss, so a reading at 14:05:30 ends in "140530".
                jsonObject.put("time", sdf2.format(new Date(heartArray.get(i))));
                jsonObject.put("heart", heart);
                jsonArray.put(jsonObject);
            }

            UserInfo info = App.get().getUserInfo();
            final String url = App.get().getSdkVerifyUrl(info);
            // The request runs on the io scheduler and callbacks arrive on the main thread. An error
            // posts 3, which ends the upload.
            Http.createRetroService(SdkApi.class)
                    .transHeartRates(url,
                            new TransHeartRequest(startTime,
                                    info.RFID,
                                    jsonArray.toString()))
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
                            handler.sendEmptyMessage(2);
                        }
                    });
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
