/*
 * Subset of profile fields that UserInfo.update copies onto an existing UserInfo, including
 * JsVersion.
 */
package com.daldeno.blecare.data.db;

@SuppressWarnings("unused")
public class PartInfo {
    public String USER_ID;
    public String USER_NAME;
    public String RFID;
    public String MAC;
    public String HEIGHT;
    public String WEIGHT;
    public String USER_NICKNAME;
    public String JsVersion;
}
