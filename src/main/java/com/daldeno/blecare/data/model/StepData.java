/*
 * Step summary strings, where stepCur starts with a loading text and the rest start empty.
 */
package com.daldeno.blecare.data.model;

/** 步数数据 */
public class StepData {

    public String stepCur = "加载中";
    public String stepTarget = "";
    public String stepMax = "";
    public String myRanking = "";

}
