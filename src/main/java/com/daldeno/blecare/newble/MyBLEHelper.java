/*
 * Gives one interface over three step or wristband backends, chosen by an int type. Each public
 * call switches on the current type and forwards to the matching helper, so a type-specific call
 * does nothing under the other types. init creates the helper for a type, and stop destroys every
 * helper that exists. setType runs stop and then init, so only one backend is live after a switch.
 */
package com.daldeno.blecare.newble;

import android.app.Activity;
import android.os.Handler;
import android.os.RemoteException;
import android.webkit.WebView;

import com.daldeno.blecare.App;
import com.daldeno.blecare.ble.FentaniaBTProvider;
import com.daldeno.blecare.data.db.UserInfo;
import com.daldeno.blecare.uidble.UidBTProvider;

/**
 * 蓝牙封装接口
 */
public class MyBLEHelper {
    private Activity activity;
    private int type;
    /**
     * Created on the constructing thread, so the delayed scan runs on that thread's looper. stop
     * clears it.
     */
    private Handler handler = new Handler();
    private FentaniaBTProvider fentaniaBTProvider;
    private UidBTProvider uidBTProvider;
    private StepServiceHelper stepServiceHelper;

    public void setType(int type) {
        // The same type returns early so nothing is recreated. The previous provider is released
        // by stop() before init creates the new one.
        if (this.type == type) {
            return;
        }
        stop();
        this.type = type;
        init(type);
    }

    /**
     * type 1 uses the step service, 2 uses FentaniaBTProvider and 3 uses UidBTProvider. Any other
     * type creates nothing, and every method then does nothing.
     */
    public MyBLEHelper(Activity activity, int type) {
        this.activity = activity;
        this.type = type;
        init(type);
    }

    private void init(int type) {
        // User info is needed only for types 2 and 3. Type 3 also connects at once to the stored
        // RFID.
        UserInfo userInfo = App.get().getUserInfo();
        switch (type) {
            case 1:
                stepServiceHelper = new StepServiceHelper(activity);
                break;
            case 2:
                fentaniaBTProvider = new FentaniaBTProvider(userInfo.USER_ID, userInfo.token);
                break;
            case 3:
                uidBTProvider = new UidBTProvider(activity);
                uidBTProvider.connect(userInfo.RFID);
                break;
        }
    }

    public void scan() {
        // The scan starts 2 seconds later and reads type at that moment. Types other than 2 and 3
        // post a runnable that does nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (type == 2) {
                    fentaniaBTProvider.scanDevice();
                } else if (type == 3) {
                    uidBTProvider.startScan();
                }
            }
        }, 2000);
    }

    public void stopScan() {
        if (type == 2) {
            fentaniaBTProvider.stopScan();
        }
    }

    /**
     * For type 3, binding is simply a connect to the given id.
     */
    public void bind(String deviceId) {
        switch (type) {
            case 2:
                fentaniaBTProvider.bind(deviceId);
                break;
            case 3:
                uidBTProvider.connect(deviceId);
                break;
        }
    }

    public void connect(String deviceId) {
        if (type == 3) {
            uidBTProvider.connect(deviceId);
        }
    }

    public void clear() {
        if (type == 3) {
            uidBTProvider.clear();
        }
    }

    public void unBind() {
        switch (type) {
            case 2:
                // Type 2 unbinds the current user's stored RFID and ignores any passed id, since
                // unBind takes none.
                fentaniaBTProvider.unBindDevice(App.get().getUserInfo().RFID);
                break;
            case 3:
                uidBTProvider.unBind();
                break;
        }
    }

    /**
     * For type 1 a RemoteException from the step service is only logged. For type 3 the request is
     * skipped while an upload is already running.
     */
    public void transStep() {
        switch (type) {
            case 1:
                try {
                    stepServiceHelper.transSteps();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                if (!uidBTProvider.isUploading())
                    uidBTProvider.transSteps();
                break;
        }
    }

    public void writeShouHuan(String studentId, String name, String callback, WebView webView) {
        switch (type) {
            case 2:
                UserInfo userInfo = App.get().getUserInfo();
                // Type 2 passes the user's ID, token and RFID along with the student data, the
                // WebView and the callback name.
                fentaniaBTProvider.onSendDate(userInfo.USER_ID, userInfo.token, userInfo.RFID, studentId, name, webView, callback);
                break;
            case 3:
                uidBTProvider.writeShouHuan(studentId, name, callback, webView);
                break;
        }
    }

    /**
     * Each released helper is set to null, so a second call skips it. A scan still waiting to start
     * is dropped.
     */
    public void stop() {
        handler.removeCallbacksAndMessages(null);
        if (fentaniaBTProvider != null) {
            fentaniaBTProvider.destroy();
            fentaniaBTProvider = null;
        }
        if (uidBTProvider != null) {
            uidBTProvider.destroy();
            uidBTProvider = null;
        }
        if (stepServiceHelper != null) {
            stepServiceHelper.destroy();
            stepServiceHelper = null;
        }
    }
}
