/*
 * Wraps one BluetoothDevice in a BaseEvent; the public field may be null or reassigned.
 */
package com.daldeno.blecare.data.event;

import android.bluetooth.BluetoothDevice;

import com.daldeno.devbox.library.event.BaseEvent;

public class ScanResult extends BaseEvent {

  public BluetoothDevice device;

  public ScanResult(BluetoothDevice device) {
    this.device = device;
  }

}
