/*
 * Runs a background loop that reconnects known Bluetooth LE devices. After loading devices it
 * waits for the Bluetooth switch and asks the service for one scan lasting about ten seconds.
 * Then, on each pass where Bluetooth is on and a network is available, it takes a linker from the
 * DeviceManager, drops it if its GATT reports disconnected, and connects it again by MAC and id.
 * Terminate ends the loop.
 */
package fentania.android.buletooth;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.ConnectivityManager;

public class DeviceManagerThread extends Thread {
    private DeviceManager mDeviceManager = null;
    private BluetoothLeLink mBluetoothLeLink = null;
    private DeviceCollectService mService = null;
    private Boolean IsRuning = false;

    public DeviceManagerThread(DeviceManager manager, BluetoothLeLink le, DeviceCollectService service) {
        LogManager.printf("DeviceManagerThread create");
        mDeviceManager = manager;
        mBluetoothLeLink = le;
        mService = service;
        IsRuning = true;
    }

    private boolean isConn() {
        ConnectivityManager conManager = (ConnectivityManager) mService.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean ret = false;
        if (conManager.getActiveNetworkInfo() != null) {
            try {
                ret = conManager.getActiveNetworkInfo().isAvailable();
            } catch (Exception e) {
                ret = false;
            }
        }
        return ret;
    }

    private void ThreadSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the interruption is not lost.
            interrupt();
        }
    }

    /**
     * The interrupt cuts short a running sleep, so run sees the cleared flag without waiting out a
     * pause of up to ten seconds.
     */
    public void Terminate() {
        IsRuning = false;
        interrupt();
    }

    public void run() {
        if (mDeviceManager == null) {
            return;
        }
        mDeviceManager.LoadDevices();
        while (IsRuning && !mBluetoothLeLink.BLESwitchStauts()) {
            ThreadSleep(1000);
        }

        ThreadSleep(2000);
        // Sent only if Terminate did not run during the pause; the ten-second pause that follows
        // is the scan window.
        if (IsRuning) mService.SendMessage(mService.MESSAGE_STARTSCAN, null);

        ThreadSleep(10000);
        if (IsRuning) mService.SendMessage(mService.MESSAGE_STOPSCAN, null);
        ThreadSleep(2000);

        while (IsRuning) {
            if (!mBluetoothLeLink.BLESwitchStauts()) {
                ThreadSleep(1000);
                continue;
            }
            if (!isConn()) {
                ThreadSleep(100);
                continue;
            }
            DeviceLinker deviceLinker = mDeviceManager.getDeviceLinker();
            if (deviceLinker == null) {
                continue;
            }
            if (deviceLinker != null && deviceLinker.getGatt() != null) {
                // Removing the linker and clearing its GATT makes the next step reconnect it and
                // put it back.
                if (mBluetoothLeLink.getStatus(deviceLinker.getGatt()) == BluetoothProfile.STATE_DISCONNECTED) {
                    mDeviceManager.removeDeviceLinker(deviceLinker);
                    deviceLinker.setGatt(null);
                }
            }
            if (deviceLinker.getGatt() == null) {
                deviceLinker.setGatt(mBluetoothLeLink.connect(deviceLinker.getDevice().mac, deviceLinker.getDevice().id));
                mDeviceManager.putDeviceLinker(deviceLinker);
            }
            ThreadSleep(10000);
        }
        LogManager.printf("DeviceManagerThread:exit");
    }
}
