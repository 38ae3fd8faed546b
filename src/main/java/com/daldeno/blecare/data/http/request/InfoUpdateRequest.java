/*
 * Request body for updating a user's profile, with defaultAction copying fields from a UserTable
 * row into a request with the updateUserBase action.
 */
package com.daldeno.blecare.data.http.request;

import com.daldeno.blecare.data.db.UserTable;

public class InfoUpdateRequest {
    private static final String ACTION = "updateUserBase";
    public String action;
    public String userName;
    public String sex;
    public String age;
    public String bornDate;
    public String height;
    public String weight;

    /**
     * The birthDay argument is stored in bornDate.
     */
    public InfoUpdateRequest(String action, String userName, String sex, String age, String birthDay, String height, String weight) {
        this.action = action;
        this.userName = userName;
        this.sex = sex;
        this.age = age;
        this.bornDate = birthDay;
        this.height = height;
        this.weight = weight;
    }

    public static InfoUpdateRequest defaultAction(UserTable userTable) {
        // sex is converted to its string form by concatenation with an empty string, and the other
        // UserTable fields are copied unchanged. A null userTable throws NullPointerException.
        return new InfoUpdateRequest(ACTION, userTable.name, userTable.sex + "", userTable.age, userTable.bornDate, userTable.height, userTable.weight);
    }
}
