/*
 * Declares a single callback that receives an updated step count.
 */
package com.daldeno.blecare.steps;

public interface StepCountCallBack {

    /**
     * 更新数据
     */
    void updateData(long stepCount);
}
