package com.daldeno.blecare.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.daldeno.blecare.data.event.BTStateChangeEvent;
import com.daldeno.devbox.library.base.extended.ImageTranslucentActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * A translucent-status-bar screen that needs bluetooth. After setup, when bluetooth is off, it
 * posts a sticky BTStateChangeEvent "off" and asks the user to turn it on; the answer comes back
 * to onActivityResult with REQUEST_ENABLE_BT.
 */
public abstract class BLETranslucentActivity extends ImageTranslucentActivity {
    public static final int REQUEST_ENABLE_BT = 101;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A phone without bluetooth has no adapter.
        if (adapter == null) {
            return;
        }
        if (!adapter.isEnabled()) {
            EventBus.getDefault().postSticky(new BTStateChangeEvent(BTStateChangeEvent.STATE_OFF));
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    /**
     * None: the layout's root fits the system windows itself.
     */
    @Override
    protected View getContentView() {
        return null;
    }
}
