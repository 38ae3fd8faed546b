package com.daldeno.blecare.helper;

import com.daldeno.blecare.data.db.UserTable;
import com.daldeno.devbox.library.AppPref;
import com.daldeno.devbox.library.util.Strings;

public class UserHelper {
    /**
     * Check user login status
     *
     * @return currently false whether or not a login user ID is stored
     */
    public static boolean checkLogin() {
        String user = getLoginUserId();
        if (Strings.isEmpty(user)) {
            // not login
            return false;
        }

        return false;
    }

    /**
     * get current login user ID
     *
     * @return login user id, empty if not exist
     */
    public static String getLoginUserId() {
        return AppPref.getString("login_info", "");
    }

    /**
     * A null user clears all three stored values to empty strings and skips the database save.
     * Otherwise the IDs are stored first and the row is saved asynchronously.
     */
    public static void saveUser(UserTable data) {
        AppPref.putString("login_info", data != null ? data.userId : "");
        AppPref.putString("user_rfid", data != null ? data.rfidId : "");
        AppPref.putString("user_mac", data != null ? data.mac : "");
        if (data != null) {
            data.async().save();
        }
    }

    public static void clearUser(String userId) {
    }

}
