/*
 * Declares the storage the step service relies on: a single baseline record (an hour-aligned time
 * and a counter reading) that is read and rewritten as hours pass, plus hourly step rows that can
 * be inserted, pruned by time and queried by day, by hour or in total.
 */
package com.daldeno.blecare.steps;

public interface IStepDBHelper {

    /**
     * 更新最后一次记录数据
     */
    void updateLastData(long time, long steps);

    /**
     * 插入最后一次的数据
     */
    void insertLastData(long time, long step);

    /**
     * 获取第一次日期
     */
    long getLastTime();

    /**
     * 获取第一时数据
     */
    long getLastStep();

    /**
     * 是否有第一次的数据
     */
    boolean isLastMissing();

    /**
     * 删除数据
     */
    void deleteDatas(long time);

    /**
     * 删除所有数据
     */
    void deleteTable();

    /**
     * 插入步数数据
     */
    void insertStepData(String date, String time, long timeMillis, long stepCount);

    /**
     * 查询所有数据，以字符串的方式返回
     */
    String queryAllSteps();

    /**
     * 根据日期查询步数
     */
    long queryDayStep(String date);

    /**
     * 根据时间查询步数
     */
    long queryTimeStep(String date);

    /**
     * 查询所有数据条数
     */
    int queryAllDataCount();


    /**
     * 当前日期是否存在数据
     *
     * @param date 日期
     */
    boolean dataIsExist(String date);
}
