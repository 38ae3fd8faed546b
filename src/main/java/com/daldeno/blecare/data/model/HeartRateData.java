/*
 * Plain holder for heart-rate summary fields, all strings. Every field starts empty except
 * hrateTime, which starts with a placeholder text, so a fresh instance has no null fields.
 */
package com.daldeno.blecare.data.model;

/**
 * 心率数据
 */
public class HeartRateData {
    public String hrateCur = "";
    public String hrateTime = "无数据";
    public String mymax = "";
    public String myMaxTime = "";
    public String myMaxDate = "";
    public String mymin = "";
    public String myMinTime = "";
    public String myMinDate = "";
    public String myavg = "";
    public String warnMax = "";
    public String warnMaxCount = "";
    public String warnMin = "";
    public String warnMinCount = "";

    public String timeStart = "";
    public String timeEnd = "";
    public String dataCount = "";

}
