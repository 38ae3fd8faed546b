/*
 * Listens to the device's cumulative step counter sensor and passes each reading, cast to long, to
 * a StepCountCallBack. run can be called again: it first unregisters any earlier listener, then
 * looks up the sensor and registers a new listener at the fastest rate, and stop removes it. Both
 * methods are synchronized, so stop cannot interleave with a registration.
 */
package com.daldeno.blecare.steps;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Description : 监听计步传感器
 */
public class StepRunnable implements Runnable {

    private StepCountCallBack callBack;
    private Context context;
    private SensorManager sensorManager;
    private Sensor stepCounter;
    private SensorEventListener stepCounterListener;

    public StepRunnable(Context context, StepCountCallBack callBack) {
        this.context = context;
        this.callBack = callBack;
    }

    @Override
    public synchronized void run() {
        // Unregistering first stops a repeated run from leaving the previous listener attached.
        stop();

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        stepCounterListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // The sensor reports a running total as a float; the cast drops any fraction.
                callBack.updateData((long) event.values[0]);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        sensorManager.registerListener(stepCounterListener, stepCounter, SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * 注销计步监听
     */
    public synchronized void stop() {
        // sensorManager is set only in run, so calling stop before run does nothing.
        if (sensorManager != null) {
            sensorManager.unregisterListener(stepCounterListener);
        }
    }
}
