/*
 * Lists the device types in the current user's DEVICE_LIST and switches the user to the type
 * tapped. onItemClick refuses type 1 when the phone has no step counter sensor; otherwise it sends
 * the type ID to the server. On success it unbinds the BLE helper, copies the new type, MAC and
 * RFID into the stored user, updates the parent SettingsFragment, posts a disconnected state and a
 * TypeEvent, and closes the panel. The parent must be a SettingsFragment, because onSetupFragment
 * casts it.
 */
package com.daldeno.blecare.ui.view.profile;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.daldeno.blecare.App;
import com.daldeno.blecare.R;
import com.daldeno.blecare.ble.BLEDeviceState;
import com.daldeno.blecare.data.db.DeviceInfo;
import com.daldeno.blecare.data.db.DeviceResult;
import com.daldeno.blecare.data.db.UserInfo;
import com.daldeno.blecare.data.http.DataApi;
import com.daldeno.blecare.data.http.HttpResult;
import com.daldeno.blecare.data.http.newRequest.DeviceTypeRequest;
import com.daldeno.blecare.ui.view.main.SettingsFragment;
import com.daldeno.blecare.util.UiUtils;
import com.daldeno.devbox.library.base.BaseFragment;
import com.daldeno.devbox.library.util.http.Http;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import rx.Subscriber;

/**
 * 更改显示的佩戴类型的Fragment
 */
public class TypeFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private ListView mListView;
    /**
     * Backs the adapter, so the position onItemClick receives indexes straight into this list.
     */
    private ArrayList<DeviceInfo> mData;
    private TypeAdapter adapter;
    private ImageView type_return;
    private SettingsFragment parentFragment;

    public TypeFragment() {
    }

    @Override
    protected void onSetupFragment(View rootView, Bundle savedInstanceState) {
        parentFragment = (SettingsFragment) getParentFragment();
        mListView = (ListView) rootView.findViewById(R.id.type_listView);
        mData = App.get().getUserInfo().DEVICE_LIST;
        adapter = new TypeAdapter(getActivity(), mData);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);

        type_return = (ImageView) rootView.findViewById(R.id.type_return);
        type_return.setOnClickListener(this);
    }

    @Override
    public String getSimpleName() {
        return "TypeFragment";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_type;
    }

    @Override
    public void onClick(View view) {
        // Only the return image is handled; any other clicked view is ignored.
        switch (view.getId()) {
            case R.id.type_return:
                parentFragment.closeType();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The position i is read again inside onNext, after the request completes, so the list
        // must keep the same order until then.
        final UserInfo userInfo = App.get().getUserInfo();
        // type 1 counts steps with the phone itself
        if (mData.get(i).TYPE_ID == 1) {
            // Returns before any request when the phone lacks the step counter feature, leaving
            // the current type unchanged.
            if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)) {
                Toast.makeText(getActivity(), "你的手机不支持计步,请选择其他设备", Toast.LENGTH_LONG).show();
                return;
            }
        }

        DeviceTypeRequest req = new DeviceTypeRequest(mData.get(i).TYPE_ID);
        Http.createRetroService(DataApi.class)
                .setDeviceType(App.get().getDataVerifyUrl(userInfo), req)
                .map(new HttpResult.Handler<>())
                .compose(io())
                .compose(UiUtils.rxDialog(getContext()))
                .subscribe(new Subscriber<DeviceResult>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed switch only shows a toast; the stored user, BLE binding and
                        // parent stay as they were.
                        Toast.makeText(TypeFragment.this.getContext(), "切换失败,请重试", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onNext(DeviceResult deviceResult) {
                        // The helper is unbound before the stored MAC and RFID are replaced with
                        // the ones the server returned for the new type.
                        App.get().getMyBLEHelper().unBind();
                        UserInfo userInfo = App.get().getUserInfo();
                        userInfo.DEVICE_TYPE = mData.get(i).TYPE_ID;
                        userInfo.MAC = deviceResult.MAC;
                        userInfo.RFID = deviceResult.RFID_ID;
                        App.get().setUser(userInfo);
                        parentFragment.updateUser(userInfo);
                        EventBus.getDefault().post(new BLEDeviceState("disconnected"));
                        // TypeEvent carries the chosen entry's TYPE_ID and TYPE_NAME to listeners
                        // before the type panel is closed.
                        EventBus.getDefault().post(new TypeEvent(mData.get(i).TYPE_ID, mData.get(i).TYPE_NAME));
                        parentFragment.closeType();
                    }
                });
    }
}
