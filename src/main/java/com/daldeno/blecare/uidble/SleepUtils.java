/*
 * Static helpers that scan parallel lists of millisecond timestamps and integer codes, where entry
 * i of one list pairs with entry i of the other. Each method walks the lists in index order and
 * returns 0 when its pattern is not found. TransSleepData chains them: it finds a start, then an
 * end, then measures between the two.
 */
package com.daldeno.blecare.uidble;

import com.daldeno.blecare.newble.ArraryUtils;

import java.util.ArrayList;

public class SleepUtils {

    /**
     * Returns the time of the first code 1 directly followed by code 2 or 3, but only if
     * ArraryUtils.isHaveHeartRate accepts the 20-minute window on either side of it; candidates
     * run from index 1 to the second-to-last entry.
     */
    public static long getSleepStartTime(ArrayList<Long> time, ArrayList<Integer> cmcc,
                                         ArrayList<Long> HRTime, ArrayList<Integer> HRcmcc) {
        for(int i = 1; i < cmcc.size() - 1; i++) {
            int tempC = cmcc.get(i);
            long tempT = time.get(i);
            if (tempC == 1) {
                if (cmcc.get(i + 1) == 2 || cmcc.get(i + 1) == 3) {
                    if (ArraryUtils.isHaveHeartRate(tempT - 1000 * 60 * 20, tempT + 1000 * 60 * 20, HRTime, HRcmcc)) {
                        return time.get(i);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Returns the time of the first code-0 entry followed by another code 0 more than 10 minutes
     * later, or by any nonzero time more than 60 minutes later; codes 0,0 at 23:00 and 23:11
     * return 23:00.
     */
    public static long getWakeTime(ArrayList<Long> time, ArrayList<Integer> cmcc) {
        for(int i = 0; i < time.size() - 1; i++) {
            int lastC = cmcc.get(i);
            int curC = cmcc.get(i + 1);
            if (lastC == 0) {
                long lastT = time.get(i);
                long curT = time.get(i + 1);
                if (curC == 0 && (curT - lastT) > 1000 * 60 * 10) {
                    return time.get(i);
                } else if (curT != 0 && curT - lastT > 1000 * 60 * 60) {
                    return time.get(i);
                }
            }
        }

        return 0;
    }

    /**
     * Applies the same start rule as the heart-rate overload without that check, from index 0,
     * accepting any following code of 2 or more.
     */
    public static long getSleepStartTime(ArrayList<Long> time, ArrayList<Integer> cmcc) {
        for(int i = 0; i < cmcc.size() - 1; i++) {
            if (cmcc.get(i) == 1 && cmcc.get(i + 1) >= 2)
            {
                 return time.get(i);
            }
        }
        return 0;
    }

    /**
     * Sums the gaps from each code 1 to a directly following code of 2 or more, in milliseconds.
     */
    public static long getLightSleepMinute(ArrayList<Long> time, ArrayList<Integer> cmcc)  {
        long sleepTime = 0;
        for(int i = 0; i < cmcc.size() - 1; i++) {
            if (cmcc.get(i) == 1 && cmcc.get(i + 1) >= 2) {
                sleepTime += time.get(i + 1) - time.get(i);
            }
        }

        return sleepTime;
    }

    /**
     * Each in-range entry with code 2 or more adds its span to the next later point where code 1
     * turns into 0, so overlapping spans are each counted.
     */
    public static long getDeepSleepMinute(long sleepStartTime, long wakeTime, ArrayList<Long> time, ArrayList<Integer> cmcc) {

        int deepTime = 0;
        for(int i =1; i < cmcc.size()-1; i++) {
            if (time.get(i) >= sleepStartTime && time.get(i) <= wakeTime && cmcc.get(i) >= 2) {
                for(int j = i+1; j < cmcc.size(); j++) {
                    if (cmcc.get(j) == 0 && cmcc.get(j - 1) == 1) {
                        deepTime += (time.get(j) - time.get(i));
                        break;
                    }
                }
            }
        }
        return deepTime;
    }

    /**
     * Returns the milliseconds from startTime to the first code-0 pair at least 10 minutes apart
     * after a code of 2 or more, else to the last timestamp.
     */
    public static long getSleepMinute(long startTime, ArrayList<Long> time, ArrayList<Integer> cmcc) {
        for(int i = 1; i < cmcc.size() - 1; i++) {
            if (cmcc.get(i) >= 2) {
                for (int j = i; j < cmcc.size() - 1; j++) {
                    if (cmcc.get(j) == 0 && cmcc.get(j + 1) == 0 && time.get(j+1) - time.get(j) >= 1000 * 60 * 10) {
                        return time.get(j) - startTime;
                    }
                }
            }
        }
        return  time.get(time.size() - 1) - startTime;
    }

    /**
     * Counts the places where a code of 2 or more is directly followed by code 0.
     */
    public static int getSleepWaveMinute(ArrayList<Integer> cmcc) {
        int count = 0;
        for(int i = 1; i < cmcc.size() - 1; i++) {
            if (cmcc.get(i) >= 2  && cmcc.get(i+1) == 0) {
                count++;
            }
        }
        return count;
    }

}
