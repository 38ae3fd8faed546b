package com.daldeno.blecare.data.db;

import com.raizlabs.android.dbflow.structure.BaseModel;
import com.daldeno.devbox.library.util.Strings;

/**
 * DBFlow model stored through UserTable_Table. There, userId is the only primary key, so saving
 * two instances with the same userId leaves a single row.
 */
public class UserTable extends BaseModel {
    public String token;
    public String userId;
    public String user;
    public String name;
    public int sex;
    public String bornDate;
    public String imageUrl;
    public String rfidId;
    public String mac;
    public String handwar;
    public String softwar;
    public String height;
    public String weight;
    public String age;
    public String StudentID;
    public String StudentName;
    public String js_version;
    public String app_version;
    public String android_version;

    public UserTable() {
        super();
    }

    /**
     * Copies only the token, identity, device, image and version fields from this instance. The
     * name, sex, bornDate, height, weight and age fields keep their defaults (null, and 0 for
     * sex).
     */
    public UserTable newUser() {
        UserTable table = new UserTable();
        table.token = token;
        table.userId = userId;
        table.user = user;
        table.rfidId = rfidId;
        table.mac = mac;
        table.handwar = handwar;
        table.softwar = softwar;
        table.imageUrl = imageUrl;
        table.StudentID = StudentID;
        table.StudentName = StudentName;
        table.js_version = js_version;
        table.app_version = app_version;
        table.android_version = android_version;
        return table;
    }

    /**
     * Copies every field except token from to into this instance and returns this. to must not be
     * null. Because userId is the key, copying a new userId makes the next update or delete
     * address the row of the new id.
     */
    public UserTable updateInfo(UserTable to) {
        if (!Strings.equals(userId, to.userId)) {
            this.userId = to.userId;
        }
        if (!Strings.equals(user, to.user)) {
            this.user = to.user;
        }
        if (!Strings.equals(name, to.name)) {
            this.name = to.name;
        }
        if (sex != to.sex) {
            this.sex = to.sex;
        }
        if (!Strings.equals(bornDate, to.bornDate)) {
            this.bornDate = to.bornDate;
        }
        if (!Strings.equals(imageUrl, to.imageUrl)) {
            this.imageUrl = to.imageUrl;
        }
        if (!Strings.equals(rfidId, to.rfidId)) {
            this.rfidId = to.rfidId;
        }
        if (!Strings.equals(mac, to.mac)) {
            this.mac = to.mac;
        }
        if (!Strings.equals(handwar, to.handwar)) {
            this.handwar = to.handwar;
        }
        if (!Strings.equals(softwar, to.softwar)) {
            this.softwar = to.softwar;
        }
        if (!Strings.equals(weight, to.weight)) {
            this.weight = to.weight;
        }
        if (!Strings.equals(height, to.height)) {
            this.height = to.height;
        }
        if (!Strings.equals(age, to.age)) {
            this.age = to.age;
        }
        if (!Strings.equals(StudentID, to.StudentID)) {
            this.StudentID = to.StudentID;
        }
        if (!Strings.equals(StudentName, to.StudentName)) {
            this.StudentName = to.StudentName;
        }
        if (!Strings.equals(js_version, to.js_version)) {
            this.js_version = to.js_version;
        }
        if (!Strings.equals(app_version, to.app_version)) {
            this.app_version = to.app_version;
        }
        if (!Strings.equals(android_version, to.android_version)) {
            this.android_version = to.android_version;
        }
        return this;
    }
}
