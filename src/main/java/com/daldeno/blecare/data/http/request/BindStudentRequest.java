/*
 * Request body for the setStudentID action, storing the given student id and student name as they
 * are.
 */
package com.daldeno.blecare.data.http.request;

public class BindStudentRequest {
    private static final String ACTION = "setStudentID";

    public String action = ACTION;
    public String StudentID;
    public String StudentName;

    public BindStudentRequest(String studentID, String studentName) {
        this.StudentID = studentID;
        this.StudentName = studentName;
    }
}
