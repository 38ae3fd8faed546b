/*
 * Stand-in for the WeChat-protocol band SDK (not served by any registry): DeviceManager keeps the
 * bound bands (DeviceLinkers), remembers them across runs (SharedPreferences "band_sdk_devices":
 * id -> MAC) and handles bind and unbind. Binding connects at once through BluetoothLeLink; the
 * DeviceManagerThread, started by initialize, reloads the remembered bands and
 * reconnects any whose connection has dropped.
 */
package fentania.android.buletooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

public class DeviceManager {
    public final int MESSAGE_DEVICE_BIND = 1;
    public final int MESSAGE_DEVICE_UNBIND = 2;

    private static final String PREFS = "band_sdk_devices";
    private static DeviceManager sInstance;

    private final DeviceCollectService mService;
    private final ArrayList<DeviceLinker> mLinkers = new ArrayList<>();
    private int mNext;
    private volatile BluetoothLeLink mLink;
    private DeviceManagerThread mThread;

    private DeviceManager(DeviceCollectService service) {
        mService = service;
    }

    public static synchronized DeviceManager getInstance(DeviceCollectService service) {
        if (sInstance == null || sInstance.mService != service) {
            sInstance = new DeviceManager(service);
        }
        return sInstance;
    }

    /** Starts the reconnect thread (once). */
    public synchronized void initialize(BluetoothLeLink link) {
        mLink = link;
        if (mThread == null) {
            mThread = new DeviceManagerThread(this, link, mService);
            mThread.setDaemon(true);
            mThread.start();
        }
    }

    public void Release() {
        DeviceManagerThread thread;
        synchronized (this) {
            thread = mThread;
            mThread = null;
        }
        if (thread != null) {
            thread.Terminate();
        }
        synchronized (DeviceManager.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    /** A copy of the bound bands. */
    public synchronized ArrayList<DeviceLinker> getDeviceList() {
        return new ArrayList<>(mLinkers);
    }

    /** MESSAGE_DEVICE_BIND or MESSAGE_DEVICE_UNBIND with a Device; handled at once. */
    public boolean SendMessage(int what, Object obj) {
        if (mLink == null || !(obj instanceof Device)) {
            return false;
        }
        if (what == MESSAGE_DEVICE_BIND) {
            bind((Device) obj);
        } else if (what == MESSAGE_DEVICE_UNBIND) {
            unbind((Device) obj);
        } else {
            return false;
        }
        return true;
    }

    /** Holds the lock throughout, so that LoadDevices cannot add the same band meanwhile. */
    private synchronized void bind(Device device) {
        BluetoothLeLink link = mLink;
        DeviceLinker linker = find(device.id);
        if (linker == null) {
            linker = new DeviceLinker(device);
            prefs().edit().putString(String.valueOf(device.id), device.mac).apply();
            mService.SendMessage(mService.MESSAGE_DEVICEBIND_STATE_CHANGE, new DeviceState(device.id, "bind"));
        } else if (link.getStatus(linker.getGatt()) != BluetoothProfile.STATE_DISCONNECTED) {
            // Already connected or connecting: say so again.
            String state = DeviceStatus.GetStatus(link.getStatus(linker.getGatt()));
            mService.SendMessage(mService.MESSAGE_DEVICE_STATE_CHANGE, new DeviceState(device.id, state));
            return;
        }
        linker.setGatt(link.connect(device.mac, device.id));
        putDeviceLinker(linker);
    }

    private void unbind(Device device) {
        DeviceLinker linker = find(device.id);
        if (linker == null) {
            return;
        }
        linker.unbound = true;
        removeDeviceLinker(linker);
        prefs().edit().remove(String.valueOf(device.id)).apply();
        BluetoothGatt gatt = linker.getGatt();
        linker.setGatt(null);
        if (gatt != null) {
            mLink.disConnect(gatt);
        }
        mService.SendMessage(mService.MESSAGE_DEVICEBIND_STATE_CHANGE, new DeviceState(device.id, "unbind"));
    }

    private synchronized DeviceLinker find(Long id) {
        for (DeviceLinker linker : mLinkers) {
            if (linker.getDevice().id.equals(id)) {
                return linker;
            }
        }
        return null;
    }

    private SharedPreferences prefs() {
        return mService.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Adds the remembered bands, not yet connected. */
    public synchronized void LoadDevices() {
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            try {
                Long id = Long.parseLong(entry.getKey());
                if (find(id) == null && entry.getValue() instanceof String) {
                    putDeviceLinker(new DeviceLinker(new Device(id, (String) entry.getValue())));
                }
            } catch (NumberFormatException e) {
                LogManager.printf("bad remembered band " + entry.getKey());
            }
        }
    }

    /** The next bound band in turn; waits while there is none; null when interrupted. */
    public synchronized DeviceLinker getDeviceLinker() {
        try {
            while (mLinkers.isEmpty()) {
                wait();
            }
        } catch (InterruptedException e) {
            return null;
        }
        mNext = mNext % mLinkers.size();
        return mLinkers.get(mNext++);
    }

    public synchronized void removeDeviceLinker(DeviceLinker linker) {
        mLinkers.remove(linker);
    }

    /** Adds a band to the list, unless it has been unbound meanwhile (then its connection ends). */
    public void putDeviceLinker(DeviceLinker linker) {
        synchronized (this) {
            if (!linker.unbound) {
                if (!mLinkers.contains(linker)) {
                    mLinkers.add(linker);
                }
                notifyAll();
                return;
            }
        }
        BluetoothGatt gatt = linker.getGatt();
        linker.setGatt(null);
        if (gatt != null && mLink != null) {
            mLink.disConnect(gatt);
        }
    }
}
