/*
 * Shows the details of the single device ID given to getInstance, loaded from the server, and lets
 * the current user bind, unbind or switch to that device. onSetupFragment wires the views in init
 * and then calls getInfo. A successful load fills the success layout through setViewSuccess, and a
 * failed one shows the error with a reload button through setViewError. The label and action of
 * the one bind button depend on mSHInfo.ISZT and on whether the logged-in user's RFID equals this
 * device ID. Bind and unbind requests, on success, update the user kept in App, the BLE helper and
 * EventBus listeners, then ask the parent SettingsFragment to close this panel.
 */
package com.daldeno.blecare.ui.view.profile;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daldeno.blecare.App;
import com.daldeno.blecare.R;
import com.daldeno.blecare.ble.BLEDeviceState;
import com.daldeno.blecare.data.db.SHInfo;
import com.daldeno.blecare.data.db.UserInfo;
import com.daldeno.blecare.data.event.UpdateSettingEvent;
import com.daldeno.blecare.data.http.DataApi;
import com.daldeno.blecare.data.http.HttpException;
import com.daldeno.blecare.data.http.HttpResult;
import com.daldeno.blecare.data.http.request.BindRFIDRequest;
import com.daldeno.blecare.data.http.request.ShouhuanInfoRequest;
import com.daldeno.blecare.data.http.request.SimpleActionRequest;
import com.daldeno.blecare.ui.view.main.SettingsFragment;
import com.daldeno.blecare.util.UiUtils;
import com.daldeno.devbox.library.base.BaseFragment;
import com.daldeno.devbox.library.util.IOUtils;
import com.daldeno.devbox.library.util.http.Http;

import org.greenrobot.eventbus.EventBus;

public class DeviceInfoFragment extends BaseFragment {
    /**
     * Bundle key that getInstance writes the device ID under and init reads it back from, so both
     * sides must use this same key.
     */
    private static String DEVICE_ID = "device_id";
    /**
     * One loading dialog shared by reload, bind and unbind; its content text is replaced before
     * each show.
     */
    private MaterialDialog dialog;
    private TextView IdView, MacView, IsztView, UserTitleView, UserView, errorView;
    private Button bindView;
    private ImageView returnImg;
    private LinearLayout successLayout;
    private RelativeLayout loadingLayout;
    /**
     * Assigned in init by casting getParentFragment(), so hosting this fragment anywhere but
     * inside a SettingsFragment throws a ClassCastException.
     */
    private SettingsFragment parentFragment;
    private SHInfo mSHInfo;
    private String deviceID;

    public DeviceInfoFragment() {
    }

    /**
     * Create the fragment through this rather than the empty constructor, because init calls
     * getArguments().getString and needs the bundle set here.
     */
    public static DeviceInfoFragment getInstance(String id) {
        DeviceInfoFragment fragment = new DeviceInfoFragment();
        Bundle args = new Bundle();
        args.putString(DEVICE_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onSetupFragment(View rootView, Bundle savedInstanceState) {
        // init must run first, because getInfo sends deviceID and its callbacks use views that
        // init assigns.
        init(rootView);
        getInfo();
    }

    public void getInfo() {
        UserInfo userInfo = App.get().getUserInfo();
        // Both outcomes hide the loading layout and dismiss the dialog that a reload may have
        // shown, so the first load and every retry end the same way; the subscription is bound to
        // the fragment lifecycle.
        Http.createRetroService(DataApi.class)
                .getShouhuanInfo(App.get().getDataVerifyUrl(userInfo), new ShouhuanInfoRequest(deviceID))
                .map(new HttpResult.Handler<>())
                .compose(io())
                .compose(bindToLifecycle())
                .subscribe(shInfo -> {
                    loadingLayout.setVisibility(View.GONE);
                    closeDialog();
                    this.mSHInfo = shInfo;
                    setViewSuccess();
                }, e -> {
                    loadingLayout.setVisibility(View.GONE);
                    closeDialog();
                    setViewError(e);
                });
    }

    private void init(View rootView) {
        dialog = UiUtils.getLoadingDialog(getContext(), "");
        dialog.setCancelable(true);

        parentFragment = (SettingsFragment) getParentFragment();
        deviceID = getArguments().getString(DEVICE_ID);

        IdView = ((TextView) rootView.findViewById(R.id.deviceinfo_id));
        MacView = ((TextView) rootView.findViewById(R.id.deviceinfo_mac));
        IsztView = ((TextView) rootView.findViewById(R.id.deviceinfo_ISZT));
        UserTitleView = ((TextView) rootView.findViewById(R.id.deviceinfo_user_title));
        UserView = ((TextView) rootView.findViewById(R.id.deviceinfo_user));
        errorView = ((TextView) rootView.findViewById(R.id.deviceinfo_error));
        successLayout = (LinearLayout) rootView.findViewById(R.id.deviceinfo_success);
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.deviceinfo_loading);
        bindView = (Button) rootView.findViewById(R.id.deviceinfo_bind);
        returnImg = (ImageView) rootView.findViewById(R.id.deviceinfo_return);
        // Leaving through the return image passes false to closeInfo, whereas a successful bind or
        // unbind passes true.
        returnImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentFragment.closeInfo(false);
            }
        });
    }

    /**
     * Every branch sets its own click listener on bindView, which replaces the reload listener
     * that setViewError may have installed earlier.
     */
    private void setViewSuccess() {
        successLayout.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        IdView.setText("ID: " + deviceID);
        MacView.setText("MAC:" + mSHInfo.MAC);
        if (mSHInfo.ISZT == 0) {
            IsztView.setText("状态: " + "未绑定");
            bindView.setText("绑定");
            bindView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A non-empty RFID means the user already has a device, so confirming runs
                    // unbindDevice(true), which chains onBindDevice after the unbind succeeds;
                    // declining sends nothing.
                    if (App.get().getUserInfo().RFID.length() != 0) {
                        UiUtils.getSimpleDialogBuilder(DeviceInfoFragment.this.getContext(),
                                "你已经绑定过手环了，切换手环需要解绑，是否继续？")
                                .onPositive((d, which) -> unbindDevice(true))
                                .build().show();
                    } else {
                        onBindDevice();
                    }
                }
            });
        } else {
            IsztView.setText("状态: " + "已绑定");
            UserTitleView.setVisibility(View.VISIBLE);
            UserView.setVisibility(View.VISIBLE);
            // An empty USER_NAME is shown as a red notice instead of the name and CLASS_NAME
            // lines.
            if (mSHInfo.USER_NAME.length() == 0) {
                UserView.setText("未做实名认证");
                UserView.setTextColor(Color.RED);
            } else {
                UserView.setText(mSHInfo.USER_NAME + "\n" + mSHInfo.CLASS_NAME);
            }

            // Only the user whose RFID matches this device ID gets an unbind action; for any other
            // bound user the button just returns to the parent.
            if (App.get().getUserInfo().RFID.equals(deviceID)) {
                bindView.setText("解除绑定");

                bindView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unbindDevice(false);
                    }
                });
            } else {
                bindView.setText("返回");
                bindView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        parentFragment.closeInfo(false);
                    }
                });
            }
        }
    }

    private void setViewError(Throwable e) {
        successLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        // The error text is the Throwable's message; the reload button shows the dialog, and
        // getInfo's callbacks dismiss it again.
        errorView.setText(e.getMessage());
        bindView.setText("重载");
        bindView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.setContent("加载中...");
                dialog.show();
                getInfo();
            }
        });
    }

    /**
     * On success this writes deviceID into the stored user's RFID, tells the BLE helper to bind
     * it, posts an UpdateSettingEvent and a "connecting" state, and closes the panel with true; on
     * failure it dismisses the dialog and toasts the error.
     */
    private void onBindDevice() {
        dialog.setContent("绑定中...");
        dialog.show();

        UserInfo userInfo = App.get().getUserInfo();
        String auth = App.get().getDataVerifyUrl(userInfo);
        Http.createRetroService(DataApi.class)
                .bindRfid(auth, BindRFIDRequest.defaultAction(deviceID))
                .map(new HttpResult.Handler<>())
                .compose(IOUtils.io())
                .subscribe(result -> {
                    UserInfo info = App.get().getUserInfo();
                    info.RFID = deviceID;
                    App.get().setUser(info);
                    App.get().getMyBLEHelper().bind(deviceID);
                    closeDialog();
                    EventBus.getDefault().post(new UpdateSettingEvent());
                    EventBus.getDefault().post(new BLEDeviceState("connecting"));
                    UiUtils.showToast("绑定成功");
                    parentFragment.closeInfo(true);
                }, (e) -> {
                    closeDialog();
                    HttpException.toastErrorMsg(getContext(), e);
                });
    }

    /**
     * The isShowing check lets getInfo call this on the first load, when the dialog was never
     * shown.
     */
    private void closeDialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * needBind picks the follow-up: true continues straight into onBindDevice, which reuses the
     * still-open dialog with new text, and false finishes the unbind here.
     */
    private void unbindDevice(boolean needBind) {
        dialog.setContent("解绑中...");
        dialog.show();
        UserInfo userInfo = App.get().getUserInfo();
        String authorization = App.get().getDataVerifyUrl(userInfo);
        Http.createRetroService(DataApi.class)
                .unbindRfid(authorization, SimpleActionRequest.unbindRfidAction())
                .map(new HttpResult.Handler<>())
                .compose(IOUtils.io())
                .subscribe((result) -> {
                    // Posted as sticky for both paths, so subscribers registering later still
                    // receive the "disconnected" state.
                    EventBus.getDefault().postSticky(new BLEDeviceState("disconnected"));
                    if (needBind) {
                        onBindDevice();
                    } else {
                        App.get().getMyBLEHelper().unBind();
                        EventBus.getDefault().post(new UpdateSettingEvent());
                        UiUtils.showToast("解绑成功");
                        dialog.dismiss();
                        parentFragment.closeInfo(true);
                    }
                }, (e) -> {
                    closeDialog();
                    HttpException.toastErrorMsg(getContext(), e);
                });
    }

    @Override
    public String getSimpleName() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        // This layout must contain every view ID that init looks up.
        return R.layout.activity_deviceinfo;
    }

}
