/*
 * Profile of the signed-in user: token, identifiers, body data, menus, device types and version
 * strings. FentaniaBTProvider.scanDevice reads USER_ID and token from it to rebind the SDK
 * service. update refreshes part of the profile from a PartInfo.
 */
package com.daldeno.blecare.data.db;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class UserInfo {

    public String token;
    public String USER_CODE;
    public String USER_ID;
    public String USER_NAME;
    public String RFID;
    public String MAC;
    public String HEIGHT;
    public String WEIGHT;
    public String USER_NICKNAME;
    public ArrayList<AppMenu> AppMenu;
    public ArrayList<DeviceInfo> DEVICE_LIST;
    public String UMengAliasType;
    public String JsVersion;
    public String AppVersion;
    public String USER_TYPE;
    public String STUDENT_ID;
    public int DEVICE_TYPE;

    /**
     * Copies eight fields from partInfo, overwriting existing values even when the new ones are
     * null. The token, USER_CODE, menus, device list, type fields and AppVersion keep their
     * current values.
     */
    public void update(PartInfo partInfo) {
        this.USER_ID = partInfo.USER_ID;
        this.USER_NAME = partInfo.USER_NAME;
        this.RFID = partInfo.RFID;
        this.MAC = partInfo.MAC;
        this.HEIGHT = partInfo.HEIGHT;
        this.WEIGHT = partInfo.WEIGHT;
        this.USER_NICKNAME = partInfo.USER_NICKNAME;
        this.JsVersion = partInfo.JsVersion;
    }

    @Override
    public String toString() {
        // Leaves out DEVICE_LIST, USER_TYPE, STUDENT_ID and DEVICE_TYPE. It does include the
        // token, so anything that logs this string also logs the token.
        return "UserInfo{" +
                "token='" + token + '\'' +
                ", USER_CODE='" + USER_CODE + '\'' +
                ", USER_ID='" + USER_ID + '\'' +
                ", USER_NAME='" + USER_NAME + '\'' +
                ", RFID='" + RFID + '\'' +
                ", MAC='" + MAC + '\'' +
                ", HEIGHT='" + HEIGHT + '\'' +
                ", WEIGHT='" + WEIGHT + '\'' +
                ", USER_NICKNAME='" + USER_NICKNAME + '\'' +
                ", AppMenu=" + AppMenu +
                ", UMengAliasType='" + UMengAliasType + '\'' +
                ", JsVersion='" + JsVersion + '\'' +
                ", AppVersion='" + AppVersion + '\'' +
                '}';
    }
}
