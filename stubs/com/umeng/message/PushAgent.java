/*
 * Stand-in for the Umeng push SDK's PushAgent. The served SDK (com.umeng.umsdk:push 6.0.1) cannot
 * run under Robolectric (its classes fail bytecode verification), and a push service is not
 * rebuilt here: this plain stand-in keeps the alias the app sets and answers success.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent instance;
    private String alias;
    private String aliasType;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) instance = new PushAgent();
        return instance;
    }

    public void setAlias(String alias, String aliasType, UTrack.ICallBack callBack) {
        this.alias = alias;
        this.aliasType = aliasType;
        if (callBack != null) callBack.onMessage(true, "alias " + aliasType + ":" + alias);
    }
}
