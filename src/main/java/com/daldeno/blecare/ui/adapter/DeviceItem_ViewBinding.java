/*
 * Wires a DeviceItem's mDeviceName and mConnectBtn fields to views found by id under a source
 * view, and later nulls them again. The constructor fails if either view is missing or has the
 * wrong type.
 */
package com.daldeno.blecare.ui.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daldeno.blecare.R;

public class DeviceItem_ViewBinding<T extends DeviceItem> implements Unbinder {
  protected T target;

  @UiThread
  public DeviceItem_ViewBinding(T target, View source) {
    this.target = target;

    target.mDeviceName = Utils.findRequiredViewAsType(source, R.id.device_item_name, "field 'mDeviceName'", TextView.class);
    target.mConnectBtn = Utils.findRequiredViewAsType(source, R.id.device_item_connect, "field 'mConnectBtn'", Button.class);
  }

  @Override
  @CallSuper public void unbind() {
    T target = this.target;
    // unbind works once; a second call finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mDeviceName = null;
    target.mConnectBtn = null;

    this.target = null;
  }
}
