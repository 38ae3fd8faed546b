/*
 * Holds one user's profile as a DBFlow row model, saved through BaseModel into the table that
 * UserTable_Table defines with userId as its primary key. newUser builds a fresh instance that
 * carries only part of the current fields, while updateInfo merges another instance's fields into
 * this one in place. Both read the public fields directly, so callers fill the fields before
 * calling either method.
 */
package com.daldeno.blecare.data.db;

import com.raizlabs.android.dbflow.structure.BaseModel;
import com.daldeno.devbox.library.util.Strings;

public class UserTable extends BaseModel {
    public String token;
    public String userId;
    public String user;
    public String name;
    /**
     * Unlike the other fields, sex is a primitive int: it is 0 until set and is stored in an
     * INTEGER column, while every other field maps to a TEXT column.
     */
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
     * Copies token, userId, user, rfidId, mac, handwar, softwar, imageUrl, StudentID, StudentName
     * and the three version fields. In the returned instance name, bornDate, height, weight and
     * age stay null and sex stays 0. Because the copy keeps the same userId, saving it addresses
     * the same row as this instance.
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
     * Copies every field except token from source into this instance and returns this. source must not be
     * null. Because userId is the key, copying a new userId makes the next update or delete
     * address the row of the new id.
     */
    public UserTable updateInfo(UserTable source) {
        // Each string field is overwritten only when Strings.equals reports a difference. sex is
        // compared with != because it is a primitive.
        if (!Strings.equals(userId, source.userId)) {
            this.userId = source.userId;
        }
        if (!Strings.equals(user, source.user)) {
            this.user = source.user;
        }
        if (!Strings.equals(name, source.name)) {
            this.name = source.name;
        }
        if (sex != source.sex) {
            this.sex = source.sex;
        }
        if (!Strings.equals(bornDate, source.bornDate)) {
            this.bornDate = source.bornDate;
        }
        if (!Strings.equals(imageUrl, source.imageUrl)) {
            this.imageUrl = source.imageUrl;
        }
        if (!Strings.equals(rfidId, source.rfidId)) {
            this.rfidId = source.rfidId;
        }
        if (!Strings.equals(mac, source.mac)) {
            this.mac = source.mac;
        }
        if (!Strings.equals(handwar, source.handwar)) {
            this.handwar = source.handwar;
        }
        if (!Strings.equals(softwar, source.softwar)) {
            this.softwar = source.softwar;
        }
        if (!Strings.equals(weight, source.weight)) {
            this.weight = source.weight;
        }
        if (!Strings.equals(height, source.height)) {
            this.height = source.height;
        }
        if (!Strings.equals(age, source.age)) {
            this.age = source.age;
        }
        if (!Strings.equals(StudentID, source.StudentID)) {
            this.StudentID = source.StudentID;
        }
        if (!Strings.equals(StudentName, source.StudentName)) {
            this.StudentName = source.StudentName;
        }
        if (!Strings.equals(js_version, source.js_version)) {
            this.js_version = source.js_version;
        }
        if (!Strings.equals(app_version, source.app_version)) {
            this.app_version = source.app_version;
        }
        if (!Strings.equals(android_version, source.android_version)) {
            this.android_version = source.android_version;
        }
        // Returning this lets the merged instance be chained straight into a further call on the
        // same object.
        return this;
    }
}
