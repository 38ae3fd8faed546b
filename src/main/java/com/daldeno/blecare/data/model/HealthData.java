/*
 * View model for one health card. Static factories build heart, step or sleep variants, each
 * setting mode (2 for heart, 1 for step and sleep) and the connected flag. The step and sleep
 * variants also fill display labels, value strings, a whole-number percentage of the target and an
 * AutoMap of extra labelled values. The heart variant sets only progress, mode and connected. The
 * new... factories give placeholder instances: zeroed and disconnected for step and sleep,
 * progress 50 and disconnected for heart.
 */
package com.daldeno.blecare.data.model;

import com.daldeno.devbox.library.base.AutoMap;

/**
 * 健康数据
 */
public class HealthData {
    public String currentDataName;
    public String currentValue;
    public String targetDataName;
    public String targetValue;
    /**
     * Nothing clamps this value, so it exceeds 100 when current passes target; for example, 12000
     * of 10000 steps gives 120.
     */
    public int targetProgress;
    public AutoMap extraData;
    public int mode; // 1: step/sleep data, 2: heart data
    public boolean connected;

    public static HealthData newHeartData() {
        return heartData(50, false);
    }

    /**
     * Names, values and extraData stay null here, so only progress, mode and connected carry data
     * for a heart card.
     */
    public static HealthData heartData(int targetProgress, boolean connected) {
        HealthData data = new HealthData();
        data.targetProgress = targetProgress;
        data.connected = connected;
        data.mode = 2;
        return data;
    }

    public static HealthData newStepData() {
        return stepData(0, 0, 0, 0, 0, 0, false);
    }

    public static HealthData stepData(int currentStep, int targetStep, int totalSteps, int distance, int calories, int activeHours, boolean connected) {
        HealthData data = new HealthData();
        data.currentDataName = "当前步数";
        // Step values are plain numbers without a unit, while the sleep factory below appends an
        // hours suffix.
        data.currentValue = currentStep + "";
        data.targetDataName = "目标步数";
        data.targetValue = targetStep + "";
        // A zero target gives 0 instead of dividing by zero. Otherwise the percentage of the target.
        data.targetProgress = targetStep == 0 ? 0 : currentStep * 100 / targetStep;
        data.extraData = new AutoMap(8);
        data.extraData.putString("全天步数", totalSteps + "步");
        data.extraData.putString("全天里程", distance + "米");
        data.extraData.putString("全天消耗", calories + "卡");
        data.extraData.putString("活动时间", activeHours + "小时");
        data.mode = 1;
        data.connected = connected;
        return data;
    }

    public static HealthData newSleepData() {
        return sleepData(0, 0, 0, 0, false);
    }

    public static HealthData sleepData(int currentSleep, int targetSleep, int sleepDeep, int sleepLight, boolean connected) {
        HealthData data = new HealthData();
        data.currentDataName = "当前睡眠";
        data.currentValue = currentSleep + " 小时";
        data.targetDataName = "目标睡眠";
        data.targetValue = targetSleep + " 小时";
        // This is the same zero guard as for steps. Integer division truncates, so 7 of an 8-hour
        // target gives 700 / 8 = 87. A current value above about 21 million overflows int in
        // current * 100 before dividing.
        data.targetProgress = targetSleep == 0 ? 0 : currentSleep * 100 / targetSleep;
        data.extraData = new AutoMap(4);
        data.extraData.putString("深眠时长", sleepDeep + " 小时");
        data.extraData.putString("浅眠时长", sleepLight + " 小时");
        data.mode = 1;
        data.connected = connected;
        return data;
    }
}
