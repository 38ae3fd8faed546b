/*
 * Stand-in for the UID band SDK (not served by any registry) together with the band itself: one
 * simulated band (an id, a clock, step/heart/sleep records and the values written to it) that
 * answers the commands UidBTProvider writes through BLEDevice.write. Tests and runs put bands
 * "in range" through the public API below; BLEManager's scans report them and their BLEDevice
 * connects to them. Every answer is posted to the main looper, in the order the commands came.
 *
 * Protocol (answers go to the listeners set on the BLEDevice; "ack" = ErrorListener.onError(id,
 * cmd, 0)):
 *   36   login, 16-byte check code    -> OtherDataListener.onLogin(id, code matches)
 *   1    set time (UtilsTools.nowTimeToBytes) -> ack; the band's clock follows it
 *   8    heart measure interval {min}  -> ack
 *   0x31 real-time mode {1 on, 0 off}  -> ack, then RealtimeDataListener.onRealtimeSports(id,
 *        steps of the current hour, kcal, metres), again on every change while it is on
 *   0x32 / 0x49 / 0x39 step / heart / sleep index (UtilsTools.record_date; all zero clears) -> ack
 *   0x35 steps       -> HistoryDataListener.onHistorySprots(id, times, steps)
 *   0x43 heart rates -> HistoryDataListener.onHistoryHeart(id, times, bpm)
 *   0x34 sleep       -> HistoryDataListener.onHistoryDetailedSleep(id, times, status)
 *        (each: the records whose time is after the index, all of them when it is clear,
 *        oldest first)
 *   41   name, UTF-16LE; 42 student id (platform charset): kept, no answer
 *   other commands -> onError(id, cmd, 1); data too short -> onError(id, cmd, 2); any command
 *   but 36 before a valid login -> onError(id, cmd, 9). Writes while not connected are logged
 *   and go nowhere.
 * The steps of the current hour (walk / setCurrentSteps) become a step record stamped at the end
 * of that hour once the band's clock passes it.
 */
package wxz.us.ble.central;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import wxz.us.ble.listener.BLEDeviceListener;
import wxz.us.ble.listener.ErrorListener;
import wxz.us.ble.listener.HistoryDataListener;
import wxz.us.ble.listener.OtherDataListener;
import wxz.us.ble.listener.RealtimeDataListener;

public final class SimulatedBand {
    private static final String TAG = "SimulatedBand";

    public static final int CMD_SET_TIME = 1;
    public static final int CMD_HEART_TIMER = 8;
    public static final int CMD_LOGIN = 36;
    public static final int CMD_NAME = 41;
    public static final int CMD_STUDENT_ID = 42;
    public static final int CMD_REALTIME = 0x31;
    public static final int CMD_STEP_INDEX = 0x32;
    public static final int CMD_GET_SLEEP = 0x34;
    public static final int CMD_GET_STEPS = 0x35;
    public static final int CMD_SLEEP_INDEX = 0x39;
    public static final int CMD_GET_HEARTS = 0x43;
    public static final int CMD_HEART_INDEX = 0x49;

    public static final int ACK = 0;
    public static final int ERROR_UNKNOWN_COMMAND = 1;
    public static final int ERROR_BAD_DATA = 2;
    public static final int ERROR_NOT_LOGGED_IN = 9;

    /** The check code a band accepts unless setLoginCode changes it (the one the app sends). */
    public static final byte[] DEFAULT_LOGIN_CODE =
            {1, 35, 69, 103, -119, -85, -51, -17, -2, -36, -70, -104, 118, 84, 50, 16};

    private static final long HOUR = 3600000L;

    // ------------------------------------------------------------------ registry

    private static final List<SimulatedBand> sBands = new ArrayList<>();
    private static final List<BLEManager> sScans = new ArrayList<>();
    private static volatile int sGeneration;

    /** Makes a band with this id (decimal RFID, 0..4294967295) and puts it in range. */
    public static SimulatedBand add(long id) {
        SimulatedBand band = new SimulatedBand(id);
        band.setInRange(true);
        return band;
    }

    /** Every band that has been in range since the last reset, in range now or not. */
    public static synchronized List<SimulatedBand> all() {
        return new ArrayList<>(sBands);
    }

    /** Whether a scan is running. */
    public static synchronized boolean scanning() {
        return !sScans.isEmpty();
    }

    public static synchronized List<SimulatedBand> inRange() {
        List<SimulatedBand> result = new ArrayList<>();
        for (SimulatedBand band : sBands) {
            if (band.isInRange()) {
                result.add(band);
            }
        }
        return result;
    }

    /** The band with this decimal id, or null. */
    public static synchronized SimulatedBand find(String id) {
        for (SimulatedBand band : sBands) {
            if (band.getId().equals(id)) {
                return band;
            }
        }
        return null;
    }

    /**
     * Forgets every band, ends every scan silently, drops answers not yet delivered and sets the
     * reply delay back to 0. Tests call it before and after each test.
     */
    public static void reset() {
        List<BLEManager> scans;
        synchronized (SimulatedBand.class) {
            sGeneration++;
            sBands.clear();
            scans = new ArrayList<>(sScans);
            sScans.clear();
        }
        for (BLEManager scan : scans) {
            scan.end(BLEManager.SCAN_STOPPED, false);
        }
    }

    static synchronized void scanStarted(BLEManager scan) {
        if (!sScans.contains(scan)) {
            sScans.add(scan);
        }
    }

    static synchronized void scanEnded(BLEManager scan) {
        sScans.remove(scan);
    }

    /** Runs r on the main looper, unless reset() comes first. */
    static void post(final Runnable r) {
        final int generation = sGeneration;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (generation == sGeneration) {
                    r.run();
                }
            }
        });
    }

    // ------------------------------------------------------------------ one band

    /** One command as the band received it. */
    public static final class Write {
        public final int cmd;
        public final int length;
        public final byte[] data;
        /** Phone time (epoch ms) of the write. */
        public final long time;

        Write(int cmd, int length, byte[] data, long time) {
            this.cmd = cmd;
            this.length = length;
            this.data = data;
            this.time = time;
        }

        @Override
        public String toString() {
            return "Write{cmd=" + cmd + ", length=" + length + ", data=" + Arrays.toString(data) + "}";
        }
    }

    private static final class Record {
        final long time;
        final int value;

        Record(long time, int value) {
            this.time = time;
            this.value = value;
        }
    }

    private static final Comparator<Record> BY_TIME = new Comparator<Record>() {
        @Override
        public int compare(Record a, Record b) {
            return a.time < b.time ? -1 : a.time > b.time ? 1 : 0;
        }
    };

    private final long mId;
    private final BLEDevice mDevice;
    private int mRssi = -60;
    private boolean mInRange;
    private byte[] mLoginCode = DEFAULT_LOGIN_CODE.clone();
    private long mClockOffset;
    private boolean mClockSet;
    private boolean mConnectPending;
    private boolean mConnected;
    private boolean mLoggedIn;
    private boolean mRealtime;
    private int mHeartInterval;
    private Long mStepIndex;
    private Long mHeartIndex;
    private Long mSleepIndex;
    private final List<Record> mSteps = new ArrayList<>();
    private final List<Record> mHearts = new ArrayList<>();
    private final List<Record> mSleeps = new ArrayList<>();
    private int mCurrentSteps;
    private long mCurrentHour = Long.MIN_VALUE;
    private final List<Write> mWrites = new ArrayList<>();
    private String mName;
    private String mStudentId;

    /** A band with this id (decimal RFID, 0..4294967295), not yet in range. */
    public SimulatedBand(long id) {
        if (id < 0 || id > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("band id out of 0..4294967295: " + id);
        }
        mId = id;
        mDevice = new BLEDevice(this);
    }

    /** The decimal id the app reads from the broadcast data (the server's RFID). */
    public String getId() {
        return Long.toString(mId);
    }

    /** The address the band's callbacks carry as their deviceId. */
    public String getAddress() {
        return String.format(Locale.US, "C0:5A:%02X:%02X:%02X:%02X",
                (mId >> 24) & 0xFF, (mId >> 16) & 0xFF, (mId >> 8) & 0xFF, mId & 0xFF);
    }

    /** The broadcast data: 10 bytes, "UID", version 1, the id little-endian, two zero bytes. */
    public byte[] getBroadcastData() {
        return new byte[]{0x55, 0x49, 0x44, 0x01,
                (byte) mId, (byte) (mId >> 8), (byte) (mId >> 16), (byte) (mId >> 24), 0, 0};
    }

    /** The broadcast data as upper-case hex: characters 8-15 hold the id little-endian. */
    public String getBroadcastId() {
        StringBuilder hex = new StringBuilder();
        for (byte b : getBroadcastData()) {
            hex.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /** The raw advertisement: flags, then the broadcast data as manufacturer data. */
    public byte[] getScanRecord() {
        byte[] data = getBroadcastData();
        byte[] record = new byte[3 + 2 + data.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (1 + data.length);
        record[4] = (byte) 0xFF;
        System.arraycopy(data, 0, record, 5, data.length);
        return record;
    }

    /** The SDK handle scans hand out for this band (one per band). */
    public BLEDevice getDevice() {
        return mDevice;
    }

    public synchronized int getRssi() {
        return mRssi;
    }

    /**
     * In range: running scans report it and a pending connect goes through. Out of range: a
     * connection is lost (onDisConnected).
     */
    public SimulatedBand setInRange(boolean inRange) {
        List<BLEManager> scans;
        boolean connect = false;
        boolean lost = false;
        synchronized (SimulatedBand.class) {
            if (!sBands.contains(this)) {
                sBands.add(this);
            }
            scans = new ArrayList<>(sScans);
        }
        synchronized (this) {
            mInRange = inRange;
            if (inRange && mConnectPending) {
                connect = true;
            } else if (!inRange && mConnected) {
                lost = true;
                dropLink();
            }
        }
        if (inRange) {
            for (BLEManager scan : scans) {
                scan.sight(this);
            }
        }
        if (connect) {
            connectRequest();
        }
        if (lost) {
            postDisconnected();
        }
        return this;
    }

    public synchronized boolean isInRange() {
        return mInRange;
    }

    public synchronized boolean isConnected() {
        return mConnected;
    }

    public synchronized boolean isRealtimeOn() {
        return mRealtime;
    }

    /** The check code login must carry (DEFAULT_LOGIN_CODE unless set). */
    public synchronized SimulatedBand setLoginCode(byte[] code) {
        mLoginCode = code.clone();
        return this;
    }

    // ---- clock

    public synchronized SimulatedBand setClock(long epochMillis) {
        mClockOffset = epochMillis - System.currentTimeMillis();
        return this;
    }

    // ---- records

    /** A step record: steps counted in the period that ends at endTime (epoch ms). */
    public synchronized SimulatedBand addSteps(long endTime, int steps) {
        mSteps.add(new Record(endTime, steps));
        return this;
    }

    /** A heart-rate record (bpm; 254 and 255 mean "no reading") taken at time (epoch ms). */
    public synchronized SimulatedBand addHeartRate(long time, int bpm) {
        mHearts.add(new Record(time, bpm));
        return this;
    }

    /** A sleep record from time (epoch ms): 0 awake, 1 light sleep, 2 and above deep sleep. */
    public synchronized SimulatedBand addSleep(long time, int status) {
        mSleeps.add(new Record(time, status));
        return this;
    }

    /** Sets the current hour's steps; pushed at once when real-time mode is on. */
    public SimulatedBand setCurrentSteps(int steps) {
        synchronized (this) {
            rollOver();
            mCurrentSteps = steps;
        }
        pushSports();
        return this;
    }

    /** Adds steps to the current hour; pushed at once when real-time mode is on. */
    public SimulatedBand walk(int steps) {
        synchronized (this) {
            rollOver();
            mCurrentSteps += steps;
        }
        pushSports();
        return this;
    }

    // ---- what was written

    /** Every command received, oldest first (also those that went nowhere). */
    public synchronized List<Write> getWrites() {
        return new ArrayList<>(mWrites);
    }

    public synchronized List<Write> getWrites(int cmd) {
        List<Write> result = new ArrayList<>();
        for (Write write : mWrites) {
            if (write.cmd == cmd) {
                result.add(write);
            }
        }
        return result;
    }

    public synchronized SimulatedBand clearWrites() {
        mWrites.clear();
        return this;
    }

    /** The name command 41 wrote (UTF-16LE, trailing zeros dropped), or null. */
    public synchronized String getWrittenName() {
        return mName;
    }

    /** The student id command 42 wrote (platform charset, trailing zeros dropped), or null. */
    public synchronized String getWrittenStudentId() {
        return mStudentId;
    }

    @Override
    public String toString() {
        return "SimulatedBand{" + getId() + ", " + getAddress() + "}";
    }

    // ------------------------------------------------------------------ link (BLEDevice)

    void connectRequest() {
        synchronized (this) {
            if (mConnected) {
                return;
            }
            if (!mInRange) {
                mConnectPending = true;
                return;
            }
            mConnectPending = false;
            mConnected = true;
            mLoggedIn = false;
            mRealtime = false;
        }
        Log.d(TAG, this + " connected");
        post(new Runnable() {
            @Override
            public void run() {
                BLEDeviceListener listener = mDevice.deviceListener();
                if (listener != null) {
                    listener.onConnected(getAddress());
                }
            }
        });
    }

    void disconnectRequest() {
        synchronized (this) {
            mConnectPending = false;
            if (!mConnected) {
                return;
            }
            dropLink();
        }
        postDisconnected();
    }

    private void dropLink() {
        mConnected = false;
        mLoggedIn = false;
        mRealtime = false;
    }

    private void postDisconnected() {
        Log.d(TAG, this + " disconnected");
        post(new Runnable() {
            @Override
            public void run() {
                BLEDeviceListener listener = mDevice.deviceListener();
                if (listener != null) {
                    listener.onDisConnected(getAddress());
                }
            }
        });
    }

    /** One command from the phone. */
    void receive(int length, int cmd, byte[] data) {
        byte[] bytes = data == null ? new byte[0] : data.clone();
        boolean push = false;
        synchronized (this) {
            mWrites.add(new Write(cmd, length, bytes, System.currentTimeMillis()));
            Log.d(TAG, this + " <- cmd " + cmd + " " + Arrays.toString(bytes));
            if (!mConnected) {
                return;
            }
            if (cmd != CMD_LOGIN && !mLoggedIn) {
                answer(cmd, ERROR_NOT_LOGGED_IN);
                return;
            }
            switch (cmd) {
                case CMD_LOGIN:
                    final boolean valid = Arrays.equals(bytes, mLoginCode);
                    mLoggedIn = valid;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            OtherDataListener listener = mDevice.otherDataListener();
                            if (listener != null) {
                                listener.onLogin(getAddress(), valid);
                            }
                        }
                    });
                    return;
                case CMD_SET_TIME:
                    if (bytes.length < 7) {
                        answer(cmd, ERROR_BAD_DATA);
                        return;
                    }
                    rollOver();
                    long time = localTime(year(bytes), bytes[2], bytes[3], bytes[4], bytes[5], bytes[6]);
                    mClockOffset = time - System.currentTimeMillis();
                    mClockSet = true;
                    rollOver();
                    answer(cmd, ACK);
                    return;
                case CMD_HEART_TIMER:
                    if (bytes.length < 1) {
                        answer(cmd, ERROR_BAD_DATA);
                        return;
                    }
                    mHeartInterval = bytes[0] & 0xFF;
                    answer(cmd, ACK);
                    return;
                case CMD_REALTIME:
                    if (bytes.length < 1) {
                        answer(cmd, ERROR_BAD_DATA);
                        return;
                    }
                    mRealtime = bytes[0] != 0;
                    answer(cmd, ACK);
                    push = mRealtime;
                    break;
                case CMD_STEP_INDEX:
                case CMD_HEART_INDEX:
                case CMD_SLEEP_INDEX:
                    if (bytes.length < 5) {
                        answer(cmd, ERROR_BAD_DATA);
                        return;
                    }
                    Long index = index(bytes);
                    if (cmd == CMD_STEP_INDEX) {
                        mStepIndex = index;
                    } else if (cmd == CMD_HEART_INDEX) {
                        mHeartIndex = index;
                    } else {
                        mSleepIndex = index;
                    }
                    answer(cmd, ACK);
                    return;
                case CMD_GET_STEPS:
                    rollOver();
                    history(cmd, mSteps, mStepIndex);
                    return;
                case CMD_GET_HEARTS:
                    history(cmd, mHearts, mHeartIndex);
                    return;
                case CMD_GET_SLEEP:
                    history(cmd, mSleeps, mSleepIndex);
                    return;
                case CMD_NAME:
                    mName = trimZeros(new String(bytes, Charset.forName("UTF-16LE")));
                    return;
                case CMD_STUDENT_ID:
                    mStudentId = trimZeros(new String(bytes, Charset.defaultCharset()));
                    return;
                default:
                    answer(cmd, ERROR_UNKNOWN_COMMAND);
                    return;
            }
        }
        if (push) {
            pushSports();
        }
    }

    private void answer(final int cmd, final int error) {
        post(new Runnable() {
            @Override
            public void run() {
                ErrorListener listener = mDevice.errorListener();
                if (listener != null) {
                    listener.onError(getAddress(), cmd, error);
                }
            }
        });
    }

    /** Posts the records after index (all when null), oldest first, to the matching callback. */
    private void history(final int cmd, List<Record> records, Long index) {
        List<Record> sorted = new ArrayList<>(records);
        Collections.sort(sorted, BY_TIME);
        final ArrayList<Long> times = new ArrayList<>();
        final ArrayList<Integer> values = new ArrayList<>();
        for (Record record : sorted) {
            if (index == null || record.time > index) {
                times.add(record.time);
                values.add(record.value);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                HistoryDataListener listener = mDevice.historyDataListener();
                if (listener == null) {
                    return;
                }
                if (cmd == CMD_GET_STEPS) {
                    listener.onHistorySprots(getAddress(), times, values);
                } else if (cmd == CMD_GET_HEARTS) {
                    listener.onHistoryHeart(getAddress(), times, values);
                } else {
                    listener.onHistoryDetailedSleep(getAddress(), times, values);
                }
            }
        });
    }

    private void pushSports() {
        final int steps;
        synchronized (this) {
            if (!mConnected || !mRealtime) {
                return;
            }
            rollOver();
            steps = mCurrentSteps;
        }
        post(new Runnable() {
            @Override
            public void run() {
                RealtimeDataListener listener = mDevice.realtimeDataListener();
                if (listener != null) {
                    // about 0.04 kcal and 0.7 m a step
                    listener.onRealtimeSports(getAddress(), steps, steps * 4 / 100, steps * 7 / 10);
                }
            }
        });
    }

    /** Once the band's clock is past the current hour, its steps become a record. */
    private void rollOver() {
        long hour = hourStart(System.currentTimeMillis() + mClockOffset);
        if (mCurrentHour == Long.MIN_VALUE || hour < mCurrentHour) {
            mCurrentHour = hour;
        } else if (hour > mCurrentHour) {
            if (mCurrentSteps > 0) {
                mSteps.add(new Record(mCurrentHour + HOUR, mCurrentSteps));
            }
            mCurrentSteps = 0;
            mCurrentHour = hour;
        }
    }

    // ------------------------------------------------------------------ time bytes

    private static int year(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }

    /** record_date's bytes as epoch ms of that local hour; null for all zeros (clear). */
    private static Long index(byte[] bytes) {
        int year = year(bytes);
        int month = bytes[2] & 0xFF;
        int day = bytes[3] & 0xFF;
        int hour = bytes[4] & 0xFF;
        if (year == 0 && month == 0 && day == 0 && hour == 0) {
            return null;
        }
        return localTime(year, month, day, hour, 0, 0);
    }

    private static long localTime(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, (month & 0xFF) - 1, day & 0xFF, hour & 0xFF, minute & 0xFF, second & 0xFF);
        return calendar.getTimeInMillis();
    }

    private static long hourStart(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static String trimZeros(String text) {
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == '\0') {
            end--;
        }
        return text.substring(0, end);
    }
}
