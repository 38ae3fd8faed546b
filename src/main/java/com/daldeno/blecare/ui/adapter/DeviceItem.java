/*
 * Binds one scanned BLE device to a list row with a name label and a connect button. A null entry
 * instead becomes a placeholder row whose label starts a new scan. User actions go out through the
 * ManageDeviceHandler given at construction, and if that handler is null, taps do nothing.
 */
package com.daldeno.blecare.ui.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daldeno.blecare.R;
import com.daldeno.blecare.ble.BLEScanDevice;
import com.daldeno.devbox.library.base.BaseAdapterItem;

public class DeviceItem extends BaseAdapterItem<BLEScanDevice.ScanDetails> {
    @BindView(R.id.device_item_name) TextView mDeviceName;
    @BindView(R.id.device_item_connect) Button mConnectBtn;

    private ManageDeviceHandler mDeviceHandler;

    public DeviceItem(ManageDeviceHandler handler) {
        this.mDeviceHandler = handler;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.list_device_item;
    }

    @Override
    public void setViews() {
        // Fills the two annotated fields from this item's view; handleData reads them, so this
        // must have run before the first bind.
        ButterKnife.bind(this, getView());
    }

    @Override
    public void handleData(BLEScanDevice.ScanDetails object, int position) {
        super.handleData(object, position);
        // A null entry is the placeholder row: the button is hidden, and tapping the label calls
        // onStartScanDevice.
        if (object == null) {
            mConnectBtn.setVisibility(View.GONE);
            mDeviceName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDeviceHandler != null) {
                        mDeviceHandler.onStartScanDevice();
                    }
                }
            });
            mDeviceName.setText("添加设备");
        } else {
            // A connected device gets a disabled button, so any click listener left from an
            // earlier bind cannot fire.
            if (object.isConnected) {
                mConnectBtn.setText("已绑定");
                mConnectBtn.setEnabled(false);
            } else {
                mConnectBtn.setText("连接");
                mConnectBtn.setEnabled(true);
                // The lambda captures this bind's object, so a later bind to another device
                // replaces it with a new listener.
                mConnectBtn.setOnClickListener(view -> {
                    if (mDeviceHandler != null) {
                        mDeviceHandler.onConnectDevice(object);
                    }
                });
            }
            mConnectBtn.setVisibility(View.VISIBLE);
            // Clears the scan listener in case this item was earlier bound to the placeholder row.
            mDeviceName.setOnClickListener(null);
            mDeviceName.setText("手环ID: " + object.deviceid);
        }
    }

    public interface ManageDeviceHandler {
        void onConnectDevice(BLEScanDevice.ScanDetails object);
        void onStartScanDevice();
    }
}
