/*
 * Stand-in for the WeChat-protocol band SDK (not served by any registry): BluetoothLeLink is the
 * SDK's BLE side, on Android's own API.
 *
 * Scan: BluetoothAdapter.getBluetoothLeScanner().startScan(callback). A result is a band when its
 * advertisement carries manufacturer-specific data (AD type 0xFF, any company id) whose payload,
 * after the two company-id bytes, is 8 bytes (the band id, a big-endian long) or 6 bytes (the band
 * id, an unsigned big-endian 48-bit number). Such a result goes into getScanResult() (id -> Device
 * with the result's MAC); while the scan callback is switched on, each newly seen band is reported
 * to DeviceCollectService as DeviceInfos (model = the advertised local name). For example an
 * 8-byte id 0x0102030405060708 with the name "Band" is advertised as
 *   0B FF 34 12 01 02 03 04 05 06 07 08   05 09 42 61 6E 64
 * (ScanRecord.parseFromBytes of these bytes gives a ScanRecord for a ScanResult).
 *
 * Connect: connect(mac, id) calls BluetoothDevice.connectGatt (the scanned BluetoothDevice, else
 * BluetoothAdapter.getRemoteDevice(mac)) and reports "connecting"; the GATT callback reports
 * "connected" (then discovers services) and "disconnected" to DeviceCollectService as DeviceState
 * messages; disConnect(gatt) disconnects, closes and reports "disconnected".
 * Write: SendLocalData(gatt, bytes) writes the bytes as they are to characteristic 0xFEC7 of
 * service 0xFEE7 (both 16-bit UUIDs on the Bluetooth base UUID).
 * Bluetooth switched on or off is reported as "on" / "off".
 *
 * Under Robolectric the shadows play the band: add a ScanResult with
 * ShadowBluetoothLeScanner.addScanResult before the scan starts; after a bind the BluetoothGatt is
 * in ShadowBluetoothDevice.getBluetoothGatts(); give it the 0xFEE7 service with a writable 0xFEC7
 * characteristic (ShadowBluetoothGatt.addDiscoverableService), then notifyConnection(mac) gives
 * "connected", and getLatestWrittenBytes() shows what was sent.
 */
package fentania.android.buletooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BluetoothLeLink {
    public static final UUID SERVICE_UUID = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb");

    private static BluetoothLeLink sInstance;

    private final DeviceCollectService mService;
    private BluetoothAdapter mAdapter;
    private BroadcastReceiver mStateReceiver;

    private final Map<Long, Device> mScanResult = new ConcurrentHashMap<>();
    private final Map<String, BluetoothDevice> mSeen = new ConcurrentHashMap<>();
    private final Map<BluetoothGatt, GattLink> mLinks = new ConcurrentHashMap<>();

    private final List<DeviceInfo> mReported = new ArrayList<>();
    private final Set<Long> mReportedIds = new HashSet<>();
    private boolean mReport;
    private boolean mUserScan;
    private boolean mSysScan;
    private boolean mScanning;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onBand(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onBand(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            LogManager.printf("scan failed: " + errorCode);
        }
    };

    private BluetoothLeLink(DeviceCollectService service) {
        mService = service;
    }

    public static synchronized BluetoothLeLink getInstance(DeviceCollectService service, DeviceManager manager) {
        if (sInstance == null || sInstance.mService != service) {
            sInstance = new BluetoothLeLink(service);
        }
        return sInstance;
    }

    /** Finds the adapter and listens for Bluetooth on/off; false without an adapter. */
    public synchronized boolean initialize() {
        BluetoothManager manager = (BluetoothManager) mService.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager == null ? null : manager.getAdapter();
        if (mAdapter == null) {
            return false;
        }
        if (mStateReceiver == null) {
            mStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_ON) {
                        mService.SendMessage(mService.MESSAGE_DEVICEBLUETOOTH_STATE_CHANGE, "on");
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        synchronized (BluetoothLeLink.this) {
                            mScanning = false;
                        }
                        mService.SendMessage(mService.MESSAGE_DEVICEBLUETOOTH_STATE_CHANGE, "off");
                    }
                }
            };
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mService.registerReceiver(mStateReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                mService.registerReceiver(mStateReceiver, filter);
            }
        }
        return true;
    }

    public void Release() {
        synchronized (this) {
            mUserScan = false;
            mSysScan = false;
            mReport = false;
            stopScanner();
            if (mStateReceiver != null) {
                try {
                    mService.unregisterReceiver(mStateReceiver);
                } catch (IllegalArgumentException ignored) {
                    // not registered
                }
                mStateReceiver = null;
            }
        }
        for (BluetoothGatt gatt : new ArrayList<>(mLinks.keySet())) {
            disConnect(gatt);
        }
        synchronized (BluetoothLeLink.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    public boolean isSupportBLE() {
        return mAdapter != null
                && mService.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean BLESwitchStauts() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    // ---- scanning: the app's scan (startScan/stopScan) and the SDK's own (startSysScan/stopSysScan)
    // share one scanner, which runs while either wants it.

    /** On: newly seen bands are reported to the service, starting afresh; off: they are only kept. */
    public synchronized void SwitchScanCallback(boolean on) {
        mReport = on;
        if (on) {
            mReported.clear();
            mReportedIds.clear();
        }
    }

    public synchronized boolean startScan() {
        mUserScan = true;
        return startScanner();
    }

    public synchronized boolean stopScan() {
        mUserScan = false;
        if (!mSysScan) {
            stopScanner();
        }
        return true;
    }

    public synchronized void startSysScan() {
        mSysScan = true;
        if (!mScanning) {
            startScanner();
        }
    }

    public synchronized void stopSysScan() {
        mSysScan = false;
        if (!mUserScan) {
            stopScanner();
        }
    }

    public Map<Long, Device> getScanResult() {
        return mScanResult;
    }

    /** (Re)starts the scanner, so that a new scan reports the bands already in range again. */
    private boolean startScanner() {
        BluetoothLeScanner scanner = BLESwitchStauts() ? mAdapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            mScanning = false;
            return false;
        }
        try {
            if (mScanning) {
                scanner.stopScan(mScanCallback);
            }
            mScanning = true;
            scanner.startScan(mScanCallback);
            return true;
        } catch (RuntimeException e) { // SecurityException without the scan permission
            LogManager.printf("startScan: " + e);
            mScanning = false;
            return false;
        }
    }

    private void stopScanner() {
        if (!mScanning) {
            return;
        }
        mScanning = false;
        BluetoothLeScanner scanner = BLESwitchStauts() ? mAdapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            try {
                scanner.stopScan(mScanCallback);
            } catch (RuntimeException e) {
                LogManager.printf("stopScan: " + e);
            }
        }
    }

    private void onBand(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] idBytes = record == null ? null : idBytes(record.getManufacturerSpecificData());
        if (idBytes == null || result.getDevice() == null) {
            return;
        }
        long id = 0;
        for (byte b : idBytes) {
            id = (id << 8) | (b & 0xFF);
        }
        BluetoothDevice device = result.getDevice();
        mSeen.put(device.getAddress(), device);
        mScanResult.put(id, new Device(id, device.getAddress()));
        DeviceInfos found = null;
        synchronized (this) {
            if (mReport && mReportedIds.add(id)) {
                mReported.add(new DeviceInfo(id, record.getDeviceName(),
                        Base64.encodeToString(idBytes, Base64.NO_WRAP), ""));
                found = new DeviceInfos(mReported);
            }
        }
        if (found != null) {
            mService.SendMessage(mService.MESSAGE_SCANRESULT, found);
        }
    }

    private static byte[] idBytes(SparseArray<byte[]> manufacturerData) {
        if (manufacturerData == null) {
            return null;
        }
        for (int i = 0; i < manufacturerData.size(); i++) {
            byte[] payload = manufacturerData.valueAt(i);
            if (payload != null && (payload.length == 6 || payload.length == 8)) {
                return payload;
            }
        }
        return null;
    }

    // ---- connections

    public BluetoothGatt connect(String mac, Long id) {
        if (mAdapter == null || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return null;
        }
        BluetoothDevice device = mSeen.get(mac);
        if (device == null) {
            device = mAdapter.getRemoteDevice(mac);
        }
        GattLink link = new GattLink(id);
        reportState(id, "connecting");
        BluetoothGatt gatt;
        try {
            gatt = device.connectGatt(mService, false, link);
        } catch (SecurityException e) {
            LogManager.printf("connectGatt: " + e);
            gatt = null;
        }
        if (gatt == null) {
            reportState(id, "disconnected");
            return null;
        }
        mLinks.put(gatt, link);
        if (link.closed) { // dropped before connectGatt returned
            mLinks.remove(gatt);
        }
        return gatt;
    }

    /** BluetoothProfile.STATE_*; STATE_DISCONNECTED for null or an ended connection. */
    public int getStatus(BluetoothGatt gatt) {
        GattLink link = gatt == null ? null : mLinks.get(gatt);
        return link == null ? BluetoothProfile.STATE_DISCONNECTED : link.state;
    }

    public boolean disConnect(BluetoothGatt gatt) {
        if (gatt == null) {
            return false;
        }
        GattLink link = mLinks.remove(gatt);
        if (link != null) {
            link.closed = true;
            link.state = BluetoothProfile.STATE_DISCONNECTED;
        }
        try {
            gatt.disconnect();
            gatt.close();
        } catch (SecurityException e) {
            LogManager.printf("disconnect: " + e);
        }
        if (link != null) {
            reportState(link.id, "disconnected");
        }
        return true;
    }

    /** Writes data as it is to the band's 0xFEC7 characteristic; false when that is missing. */
    @SuppressWarnings("deprecation")
    public boolean SendLocalData(BluetoothGatt gatt, byte[] data) {
        if (gatt == null || data == null) {
            return false;
        }
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(WRITE_UUID);
        if (characteristic == null) {
            LogManager.printf("SendLocalData: no write characteristic");
            return false;
        }
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(data);
        try {
            return gatt.writeCharacteristic(characteristic);
        } catch (SecurityException e) {
            LogManager.printf("SendLocalData: " + e);
            return false;
        }
    }

    private void reportState(Long id, String state) {
        mService.SendMessage(mService.MESSAGE_DEVICE_STATE_CHANGE, new DeviceState(id, state));
    }

    /** One connection's callback: keeps its state and reports the changes. */
    private final class GattLink extends BluetoothGattCallback {
        final Long id;
        volatile int state = BluetoothProfile.STATE_CONNECTING;
        volatile boolean closed;

        GattLink(Long id) {
            this.id = id;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (closed) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                state = BluetoothProfile.STATE_CONNECTED;
                reportState(id, "connected");
                try {
                    gatt.discoverServices();
                } catch (SecurityException e) {
                    LogManager.printf("discoverServices: " + e);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                closed = true;
                state = BluetoothProfile.STATE_DISCONNECTED;
                mLinks.remove(gatt);
                try {
                    gatt.close();
                } catch (SecurityException ignored) {
                    // closing needs no more than connecting did
                }
                reportState(id, "disconnected");
            }
        }
    }
}
