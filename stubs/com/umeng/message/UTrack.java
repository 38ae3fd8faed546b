/*
 * Stand-in for the Umeng push SDK's UTrack: only the alias callback type that the app implements
 * (see PushAgent).
 */
package com.umeng.message;

public class UTrack {
    public interface ICallBack {
        void onMessage(boolean success, String message);
    }
}
