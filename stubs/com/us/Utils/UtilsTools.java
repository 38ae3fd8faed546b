/*
 * Stand-in for the UID band SDK's utility class (not served by any registry): the two time
 * encoders UidBTProvider calls. The byte layouts are this stand-in's own; the simulated band
 * (wxz.us.ble.central.SimulatedBand) reads the same layouts. All values are local time.
 */
package com.us.Utils;

import java.util.Calendar;

public final class UtilsTools {
    private UtilsTools() {
    }

    /**
     * The phone's current local date and time for the set-time command (1), 7 bytes: year
     * (2 bytes, big-endian), month 1-12, day, hour, minute, second.
     */
    public static byte[] nowTimeToBytes() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        return new byte[]{
                (byte) (year >> 8), (byte) year,
                (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH),
                (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE),
                (byte) now.get(Calendar.SECOND)};
    }

    /**
     * A history read index (commands 0x32 steps, 0x49 heart rates, 0x39 sleep), 5 bytes: year
     * (2 bytes, big-endian), month 1-12, day, hour. The band then answers with the records after
     * that hour's start. record_date(0, 0, 0, 0) (all zero bytes) clears the index.
     */
    public static byte[] record_date(int year, int month, int day, int hour) {
        return new byte[]{(byte) (year >> 8), (byte) year, (byte) month, (byte) day, (byte) hour};
    }
}
