package com.daldeno.blecare.uidble;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TransSleepData {
    private long start;
    private long end;
    private int sleepTime;
    private int deep;
    private int light;
    private int count;
    private String action;
    private long startTime;
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    public TransSleepData(long time, ArrayList<Long> _time, ArrayList<Integer> _cmcc,
                          ArrayList<Long> _HRTime, ArrayList<Integer> _HRcmcc, String action) {

        this.action = action;
        this.startTime = time;
        ArrayList<Long> time1 = new ArrayList<Long>();
        ArrayList<Integer> cmcc1 = new ArrayList<Integer>();
        long endT;
        // Action "57" searches a 3-hour window for the start, others 12 hours; a sample at exactly
        // time is excluded.
        if (action.equals("57")) {
            endT = time + 1000 * 60 * 60 * 3;
        } else {
            endT = time + 1000 * 60 * 60 * 12;
        }
        for(int i =0; i < _time.size(); i++) {
            if (_time.get(i) > time && _time.get(i) < endT) {
                time1.add(_time.get(i));
                cmcc1.add(_cmcc.get(i));
            }
        }
        start = SleepUtils.getSleepStartTime(time1, cmcc1, _HRTime, _HRcmcc);


        time1.clear();
        cmcc1.clear();
        // The wake search takes samples from start inclusive, with the cutoff still measured from
        // time, not start.
        if (start > 0) {
            if (action.equals("57")) {
                endT = time + 1000 * 60 * 60 * 6;
            } else {
                endT = time + 1000 * 60 * 60 * 18;
            }
            for(int i =0; i < _time.size(); i++) {
                if (_time.get(i) >= start && _time.get(i) < endT) {
                    time1.add(_time.get(i));
                    cmcc1.add(_cmcc.get(i));
                }
            }
        }
        end = SleepUtils.getWakeTime(time1, cmcc1);

        // Wake times come only from samples at or after start, so end < start only when no wake
        // point was found.
        if (end < start || end - start > 1000 * 60 * 60 * 18) {
            start = 0;
            end = 0;
            time1.clear();
            cmcc1.clear();
        }

        for (int i = 0; i < time1.size(); i++) {
            if (time1.get(i) > end) {
                // remove(int) removes by index on both lists; i-- revisits the element that
                // shifted into place.
                time1.remove(i);
                cmcc1.remove(i);
                i--;
            }
        }

        sleepTime = (int) ((end - start) / (1000 * 60));
        deep = (int) (SleepUtils.getDeepSleepMinute(start, end, time1, cmcc1) / (1000 * 60));
        count = SleepUtils.getSleepWaveMinute(cmcc1);
    }

    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // With no sleep found, falls back to the requested time, formatted in the default time
            // zone.
            jsonObject.put("start",simpleDateFormat.format(new Date(start == 0 ? startTime : start)));
            jsonObject.put("data1",sleepTime);
            jsonObject.put("data2",deep);
            jsonObject.put("cmd",action);
            jsonObject.put("count",count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
