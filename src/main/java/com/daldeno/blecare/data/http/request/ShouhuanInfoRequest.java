/*
 * Request body for getShouhuanInfo that carries only the given rfidId.
 */
package com.daldeno.blecare.data.http.request;

/**
 * 获取手环信息
 */
public class ShouhuanInfoRequest {
    private static final String ACTION = "getShouhuanInfo";
    public String action = ACTION;
    public String rfidId;

    public ShouhuanInfoRequest(String rfidId) {
        this.rfidId = rfidId;
    }
}
