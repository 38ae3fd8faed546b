package com.daldeno.blecare.newble;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class UtilsTool {

    /**
     * Epoch millis of an hour label "yyyy-MM-dd HH" in the phone's time zone.
     */
    public static long dateToLong(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH");
        return format.parse(date).getTime();
    }
}
