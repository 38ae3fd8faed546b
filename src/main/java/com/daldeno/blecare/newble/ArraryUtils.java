/*
 * Builds time lists for step and heart-rate uploads and filters parallel time/value lists.
 * getHourArray turns a start hour and the current time into one "yyyy-MM-dd HH" string per hour.
 * getNoonArray and getNightArray give epoch-millisecond times at 12:00 or 18:00 for each day from
 * the start day up to the day before now. The remaining methods shift a time list, or scan a time
 * list next to a value list of equal index, counting only entries whose time lies strictly inside
 * a range.
 */
package com.daldeno.blecare.newble;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ArraryUtils {
    /**
     * Durations in milliseconds, so they can be added directly to epoch-millisecond values from
     * Calendar and Date.
     */
    public static final long HOUR_TIMEMILLIS = 3600000;
    public static final long DAY_TIMEMILLIS = 86400000;
    public static final long MINUTE_TIMEMILLIS = 60000;

    /**
     * startTime must hold a space with the hour after it, as in "yyyy-MM-dd HH"; without a space
     * str[1] throws. Times use the default time zone, and each entry is midnight of the start day
     * plus a whole number of hours.
     */
    public static ArrayList<String> getHourArray(String startTime, long nowTime) throws ParseException {
        SimpleDateFormat timeDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat timeHourFormat = new SimpleDateFormat("yyyy-MM-dd HH");
        ArrayList<String> timeStrings = new ArrayList<String>();
        String[] str = startTime.split(" ");
        int startHour;
        int nowHour;

        if (str[1].startsWith("0")) { // 只截取一位
            startHour = Integer.parseInt(str[1].substring(1, str[1].length()));
        } else {
            startHour = Integer.parseInt(str[1]);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nowTime);
        nowHour = calendar.get(Calendar.HOUR_OF_DAY);
        String sDate = str[0] + " 00:00:00";
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(timeDateFormat.parse(sDate));
        long sDateMin = startCalendar.getTimeInMillis();
        // Whole days from the start day's midnight to now, plus one, so 1 means now is still on
        // the start day and 2 means the next day.
        int days = (int) ((nowTime - sDateMin) / DAY_TIMEMILLIS + 1);
        if (days < 2) { // 包涵当天
            // Start hour 9 and now hour 14 gives 6 entries, 09 to 14. If now's hour is before the
            // start hour, the count is zero or less and the list stays empty.
            int hours = nowHour - startHour + 1;
            for (int i = 0; i < hours; i++) {
                long hourTimeMillis = sDateMin + (i + startHour) * HOUR_TIMEMILLIS;
                Date date = new Date(hourTimeMillis);
                timeStrings.add(timeHourFormat.format(date));
            }
        } else {
            // Start hour 22 and now at hour 3 two days later gives days = 3: hours 22 and 23 on
            // the first day, 24 on the middle day and 0 to 3 on the last, 30 entries in all.
            for (int i = 0; i < days; i++) {
                if (i == 0) { // 如果是第一天
                    for (int j = 0; j < 24 - startHour; j++) {
                        long hourTimeMillis = sDateMin + (j + startHour) * HOUR_TIMEMILLIS;
                        Date date = new Date(hourTimeMillis);
                        timeStrings.add(timeHourFormat.format(date));
                    }
                } else if (i == days - 1) { // 如果是当天
                    for (int j = 0; j < nowHour + 1; j++) {
                        long hourTimeMillis = sDateMin + i * DAY_TIMEMILLIS + j * HOUR_TIMEMILLIS;
                        Date date = new Date(hourTimeMillis);
                        timeStrings.add(timeHourFormat.format(date));
                    }
                } else {
                    for (int j = 0; j < 24; j++) {
                        long hourTimeMillis = sDateMin + i * DAY_TIMEMILLIS + j * HOUR_TIMEMILLIS;
                        Date date = new Date(hourTimeMillis);
                        timeStrings.add(timeHourFormat.format(date));
                    }
                }
            }

        }

        return timeStrings;
    }

    /**
     * 得到下午12点的时间
     */
    public static ArrayList<Long> getNoonArray(String startTime, long nowTime) {
        ArrayList<Long> longs = new ArrayList<Long>();
        try {
            SimpleDateFormat timeDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
            String[] str = startTime.split(" ");
            String sDate = str[0] + " 12:00:00";
            String sDate2 = dayFormat.format(new Date(nowTime)) + " 12:00:00";

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(timeDateFormat.parse(sDate));
            long sDateMin = calendar.getTimeInMillis();

            calendar.setTime(timeDateFormat.parse(sDate2));
            long sDateMin2 = calendar.getTimeInMillis();
            // Counts noons from the start day up to the day before today. A start three days ago
            // gives (3 days - 1 day) / 1 day + 1 = 3 entries. A start today gives 0, so the list
            // is empty.
            int days = (int) ((sDateMin2 - DAY_TIMEMILLIS - sDateMin) / DAY_TIMEMILLIS + 1);
            for (int i = 0; i < days; i++) {
                long time = sDateMin + i * DAY_TIMEMILLIS;
                longs.add(time);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Throwable e) {

        }

        return longs;

    }

    /**
     * 得到晚上6点的时间
     */
    public static ArrayList<Long> getNightArray(String startTime, long nowTime) {
        ArrayList<Long> longs = new ArrayList<Long>();
        try {
            SimpleDateFormat timeDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
            String[] str = startTime.split(" ");
            String sDate = str[0] + " 18:00:00";
            String sDate2 = dayFormat.format(new Date(nowTime)) + " 18:00:00";

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(timeDateFormat.parse(sDate));
            long sDateMin = calendar.getTimeInMillis();

            calendar.setTime(timeDateFormat.parse(sDate2));
            long sDateMin2 = calendar.getTimeInMillis();
            int days = (int) ((sDateMin2 - DAY_TIMEMILLIS - sDateMin) / DAY_TIMEMILLIS + 1);
            for (int i = 0; i < days; i++) {
                long time = sDateMin + i * DAY_TIMEMILLIS;
                longs.add(time);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Throwable e) {

        }
        return longs;
    }

    /**
     * Returns a new list in which each value is 1000 lower. The input list is left unchanged.
     */
    public static ArrayList<Long> getLongArray(ArrayList<Long> list) {
        ArrayList<Long> las = new ArrayList<Long>();

        for (int i = 0; i < list.size(); i++) {
            las.add(list.get(i) - 1000);
        }
        return las;
    }

    /**
     * Returns a new list in which each value is 10000 lower. The input list is left unchanged.
     */
    public static ArrayList<Long> getHeartLongArray(ArrayList<Long> list) {
        ArrayList<Long> las = new ArrayList<Long>();

        for (int i = 0; i < list.size(); i++) {
            las.add(list.get(i) - 10000);
        }
        return las;
    }

    /**
     * tList and sList are parallel: the value at index i belongs to the time at index i. sList
     * must be at least as long as tList. Times equal to either bound are not counted.
     */
    public static int getStepFromArray(long startTime, long endTime, ArrayList<Long> tList, ArrayList<Integer> sList) {
        int step = 0;
        for (int i = 0; i < tList.size(); i++) {
            if (tList.get(i) > startTime && tList.get(i) < endTime) {
                step += sList.get(i);
            } else {
                continue;
            }
        }
        return step;
    }

    /**
     * Searches only from index to the end. An index at or past the size returns false.
     */
    public static boolean isArrayContainsFromIndex(int value, int index, ArrayList<Integer> indexArry) {
        boolean have = false;
        for (int i = index; i < indexArry.size(); i++) {
            if (indexArry.get(i) == value) {
                have = true;
                break;
            } else {
                continue;
            }
        }
        return have;
    }

    /**
     * Returns true at the first sample strictly inside the range whose value is neither 0xFF nor
     * 0xFE. Samples that hold only those two values do not count.
     */
    public static boolean isHaveHeartRate(long startTime, long endTime, ArrayList<Long> tList, ArrayList<Integer> sList) {
        boolean have = false;
        for (int i = 0; i < tList.size(); i++) {
            if (tList.get(i) > startTime && tList.get(i) < endTime) {
                if (sList.get(i) != 0xFF && sList.get(i) != 0XFE) {
                    have = true;
                    break;
                } else {
                    continue;
                }
            } else {
                continue;
            }
        }
        return have;
    }

}
