/*
 * Reduces a timestamped code series to one summary. The constructor takes a window after the given
 * time and finds a start using the heart-rate rule, then re-windows from that start to find an
 * end. It discards implausible results, then derives minute totals and a count from the trimmed
 * window. getJsonObject only formats these precomputed fields.
 */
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
        ArrayList<Long> windowTime = new ArrayList<Long>();
        ArrayList<Integer> windowCmcc = new ArrayList<Integer>();
        long endT;
        // Action "57" searches 3 hours after time, any other action 12 hours; entries exactly at
        // time or endT are excluded.
        if (action.equals("57")) {
            endT = time + 1000 * 60 * 60 * 3;
        } else {
            endT = time + 1000 * 60 * 60 * 12;
        }
        for(int i =0; i < _time.size(); i++) {
            if (_time.get(i) > time && _time.get(i) < endT) {
                windowTime.add(_time.get(i));
                windowCmcc.add(_cmcc.get(i));
            }
        }
        start = SleepUtils.getSleepStartTime(windowTime, windowCmcc, _HRTime, _HRcmcc);


        windowTime.clear();
        windowCmcc.clear();
        // With no start, both lists stay empty, so getWakeTime returns 0; the second window runs 6
        // or 18 hours past time and includes start itself.
        if (start > 0) {
            if (action.equals("57")) {
                endT = time + 1000 * 60 * 60 * 6;
            } else {
                endT = time + 1000 * 60 * 60 * 18;
            }
            for(int i =0; i < _time.size(); i++) {
                if (_time.get(i) >= start && _time.get(i) < endT) {
                    windowTime.add(_time.get(i));
                    windowCmcc.add(_cmcc.get(i));
                }
            }
        }
        end = SleepUtils.getWakeTime(windowTime, windowCmcc);

        // An end before start (including end 0 with a nonzero start) or a span over 18 hours
        // resets both to 0, and the cleared lists make deep and count 0 as well.
        if (end < start || end - start > 1000 * 60 * 60 * 18) {
            start = 0;
            end = 0;
            windowTime.clear();
            windowCmcc.clear();
        }

        // Drops entries after end; stepping i back after each removal keeps the shifted element
        // from being skipped.
        for (int i = 0; i < windowTime.size(); i++) {
            if (windowTime.get(i) > end) {
                windowTime.remove(i);
                windowCmcc.remove(i);
                i--;
            }
        }

        // Converts milliseconds to whole minutes with truncation, so a span of 27,000,000 ms gives
        // 450.
        sleepTime = (int) ((end - start) / (1000 * 60));
        deep = (int) (SleepUtils.getDeepSleepMinute(start, end, windowTime, windowCmcc) / (1000 * 60));
        count = SleepUtils.getSleepWaveMinute(windowCmcc);
    }

    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // When no start was found, the requested time is formatted instead.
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
