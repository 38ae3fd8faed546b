/*
 * Stand-in for the WeChat-protocol band SDK (not served by any registry): LogManager writes the
 * SDK's log lines to logcat under the tag "BandSdk".
 */
package fentania.android.buletooth;

import android.util.Log;

public class LogManager {
    private static final String TAG = "BandSdk";

    public static void printf(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
