/*
 * Declares the device operations a provider offers: login, clock and heart-timer setup, history
 * index moves and resets, history reads, name encoding and an upload flag.
 */
package com.daldeno.blecare.uidble;

public interface UidSDKProvider {
    void login();

    void setTime();

    void setHeartTimer();

    void openRealTimeStep();

    void getSteps();

    void getHearts(boolean sleep);

    void getSleeps();

    void moveStepIndex(String time);

    void moveHeartIndex(String time, boolean sleep);

    void moveSleepIndex(String time);

    void initHeartIndex();

    void initSleepIndex();

    void initStepIndex();

    byte[] getNameBytes(String name);

    boolean isUploading();
}
