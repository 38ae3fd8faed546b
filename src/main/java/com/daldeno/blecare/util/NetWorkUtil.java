/*
 * Answers whether the device has a connected active network, using the application Context from
 * App.
 */
package com.daldeno.blecare.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.daldeno.blecare.App;

public class NetWorkUtil {

    /**
     * True when the active network is connected.
     */
    public static boolean isConnectingToInternet() {
        ConnectivityManager manager = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        return info != null && info.isConnected();
    }
}
