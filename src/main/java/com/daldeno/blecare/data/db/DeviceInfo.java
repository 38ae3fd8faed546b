/*
 * Device type entry pairing a numeric type id with its name. UserInfo holds a list of them.
 */
package com.daldeno.blecare.data.db;

@SuppressWarnings("unused")
public class DeviceInfo {
    public int TYPE_ID;
    public String TYPE_NAME;
}
