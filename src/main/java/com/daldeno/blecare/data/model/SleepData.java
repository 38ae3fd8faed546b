/*
 * Plain holder of strings for night and noon sleep, each with start, end, deep and overall values.
 */
package com.daldeno.blecare.data.model;

/**
 * 睡眠数据
 */
public class SleepData {
    public String nightSleepStart;
    public String nightSleepEnd;
    public String nightSleepDeep;
    public String nightSleep;
    public String noonSleepStart;
    public String noonSleepEnd;
    public String noonSleepDeep;
    public String noonSleep;
}
