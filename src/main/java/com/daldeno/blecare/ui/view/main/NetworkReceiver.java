/*
 * Listens for connectivity-change broadcasts and posts a sticky NetworkEvent on the default
 * EventBus for the first broadcast, and after that only when the connected state changes. One
 * shared receiver is built lazily by a holder class. register attaches it to a context, unregister
 * detaches it and swaps in a fresh receiver, and failures in either are swallowed.
 */
package com.daldeno.blecare.ui.view.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import com.daldeno.blecare.App;
import com.daldeno.devbox.library.event.NetworkEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 广播，判断网络连接，发送Event
 */
public class NetworkReceiver extends BroadcastReceiver {

  private boolean hasNetwork;
  /**
   * Stays 0 until the first broadcast is handled, so that broadcast posts an event even when
   * hasNetwork already matches.
   */
  private int networkFlag;

  public static NetworkReceiver getInstance() {
    return Host.instance;
  }

  public static void register(@NonNull Context context) {
    try {
      IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
      context.registerReceiver(getInstance(), filter);
    } catch (Exception ignored) {
    }
  }

  public static void unregister(@NonNull Context context) {
    try {
      if (getInstance() != null) {
        context.unregisterReceiver(getInstance());
        // The fresh receiver starts with networkFlag 0, so its first broadcast after the next
        // register posts again.
        Host.instance = new NetworkReceiver();
      }
    } catch (Exception ignored) {
    }
  }

  public static boolean hasNetwork() {
    ConnectivityManager manager = (ConnectivityManager) App.get().getSystemService
        (Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();
    return info != null && info.isConnectedOrConnecting();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    boolean available = hasNetwork();
    // Broadcasts reading connected, connected, disconnected post true, then nothing, then false.
    if (networkFlag == 0 || hasNetwork != available) {
      EventBus.getDefault().postSticky(new NetworkEvent(available));
      hasNetwork = available;
      networkFlag = 1;
    }
  }

  private static class Host {

    private static NetworkReceiver instance = new NetworkReceiver();
  }
}
