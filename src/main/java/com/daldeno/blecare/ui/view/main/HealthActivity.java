/*
 * Main tabbed screen. initView builds parallel tab lists: "首页" first, one tab for each AppMenu
 * entry of the current user, and "设置" last. It hands these lists to a SelectRadioGroup, whose
 * selections call onSelect. onSelect hides every tab fragment and then shows or creates the home
 * fragment, the ServerFragment for that menu URL, or SettingsFragment in radio_fragment, all in
 * one transaction. The screen also manages Bluetooth: a broadcast receiver reconnects or clears
 * the App's BLE helper as the adapter turns on or off, and initBLEService replaces that helper. A
 * Timer, started at setup or toggled by TimerEvent, posts RefreshEvent periodically.
 * onSetupActivity registers all of this, and onDestroy tears it down.
 */
package com.daldeno.blecare.ui.view.main;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.daldeno.blecare.App;
import com.daldeno.blecare.R;
import com.daldeno.blecare.ble.BLEDeviceState;
import com.daldeno.blecare.data.db.AppMenu;
import com.daldeno.blecare.data.db.UserInfo;
import com.daldeno.blecare.data.event.AliasEvent;
import com.daldeno.blecare.data.event.BTStateChangeEvent;
import com.daldeno.blecare.data.event.RefreshEvent;
import com.daldeno.blecare.data.event.TimerEvent;
import com.daldeno.blecare.newble.MyBLEHelper;
import com.daldeno.blecare.ui.BLETranslucentActivity;
import com.daldeno.blecare.ui.newView.MenuArrayList;
import com.daldeno.blecare.ui.newView.SelectGroupCallBack;
import com.daldeno.blecare.ui.newView.SelectRadioGroup;
import com.daldeno.blecare.util.UiUtils;
import com.daldeno.devbox.library.AppPref;
import com.daldeno.devbox.library.base.BaseActivity;
import com.daldeno.devbox.library.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class HealthActivity extends BLETranslucentActivity implements SelectGroupCallBack {

    private LinearLayout groupLayout;
    /**
     * Holds one ServerFragment slot per AppMenu entry, filled lazily by showMenu; slot i belongs
     * to tab i + 1.
     */
    private MenuArrayList<ServerFragment> menuFragments;
    private FragmentManager fm;
    private FragmentTransaction ft;
    private HomeParentFragment mainFragment;
    private SettingsFragment setFragment;
    private ServerFragment serverFragment1;
    private ServerFragment serverFragment2;
    private ServerFragment serverFragment3;
    private SettingsFragment settingsFragment;
    public UserInfo userInfo;
    /**
     * 用于自动刷新
     */
    private TimerTask task;
    private Timer timer;
    /**
     * Number of AppMenu entries. Tab 0 is home, tabs 1 to menuCount are menus, and tab menuCount +
     * 1 is settings.
     */
    private int menuCount;
    private HomeParentFragment homeParentFragment;
    private List<String> titles;
    /**
     * Entry i is the page address for menu tab i + 1, in the same order as AppMenu.
     */
    private List<String> urlList;
    private List<String> normols;
    private List<String> selects;
    /**
     * 监听蓝牙开关的广播
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // The default of 0 matches none of the listed states, so an intent without the
                    // extra does nothing.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            break;
                        case BluetoothAdapter.STATE_ON:
                            //蓝牙开启了，重新连接蓝牙
                            Log.d("UIDPROVIDER", "蓝牙打开");
                            // Listeners see a disconnected state first; then connect is called
                            // with the current user's RFID.
                            EventBus.getDefault().post(new BLEDeviceState("disconnected"));
                            App.get().getMyBLEHelper().connect(App.get().getUserInfo().RFID);
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            //关闭了蓝牙
                            Log.d("UIDPROVIDER", "蓝牙关闭");
                            // The helper is cleared before BTStateChangeEvent("off") goes out.
                            // This class's own onBTStateChanged ignores "off".
                            App.get().getMyBLEHelper().clear();
                            EventBus.getDefault().post(new BTStateChangeEvent("off"));
                            break;
                    }
                    break;
            }
        }
    };

    private void initView() {
        userInfo = App.get().getUserInfo();
        titles = new ArrayList<>();
        normols = new ArrayList<>();
        selects = new ArrayList<>();
        urlList = new ArrayList<>();
        // A JSONException is only printed; the lists keep whatever was added before it was thrown.
        try {

            paseJSON();

        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        groupLayout = (LinearLayout) findViewById(R.id.radio_select);

        // The three lists are index-aligned, so the index that SelectRadioGroup passes to onSelect
        // matches their order.
        SelectRadioGroup group = new SelectRadioGroup(HealthActivity.this, titles, normols, selects);
        group.setOnSelectListener(this);
        group.setOnItem(0);
        groupLayout.addView(group);
        // Sized from menuCount, which paseJSON has just set.
        menuFragments = new MenuArrayList<>(menuCount);

    }

    /**
     * Example with two AppMenu entries A and B: titles become [首页, A, B, 设置], urlList holds two
     * entries, and tab 2 uses urlList.get(1). A selected icon name is MENU_IMAGE followed by
     * "_selected".
     */
    private void paseJSON() throws JSONException {

        titles.add("首页");
        normols.add("tab_main");
        selects.add("tab_main_selected");

        ArrayList<AppMenu> menuArr = userInfo.AppMenu;
        menuCount = menuArr.size();

        for (int i = 0; i < menuArr.size(); i++) {
            String title = menuArr.get(i).MENU_NAME;
            String normol = menuArr.get(i).MENU_IMAGE;
            String select = normol + "_selected";
            titles.add(title);
            normols.add(normol);
            selects.add(select);
            urlList.add(menuArr.get(i).MENU_URL);
        }

        titles.add("设置");
        normols.add("tab_set");
        selects.add("tab_set_selected");

    }

    private void initAlias() {
        // Registers the user's ID as the push alias under UMengAliasType; the callback result is
        // ignored.
        PushAgent.getInstance(HealthActivity.this).setAlias(userInfo.USER_ID, userInfo.UMengAliasType, new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean success, String message) {

            }
        });
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, HealthActivity.class);
        context.startActivity(intent);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onBTStateChanged(@NonNull BTStateChangeEvent event) {
        // Only the state "on" rebuilds BLE; "off" and any other value are ignored here.
        if (!Strings.equals(event.state, "off") && Strings.equals(event.state, "on")) {
            // 打开蓝牙，初始化BLE
            initBLEService();
        }
    }

    /**
     * 推送服务选择是否开启
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSetAlias(@NonNull AliasEvent event) {
        // 推送初始化
        App.get().setAlias();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setTimer(TimerEvent event) {
        // A running timer is not scheduled again (that throws), nor a stopped (null) one cancelled.
        if (event.isOpen() == (timer != null))
            return;
        if (event.isOpen()) {
            initTimer();
            // The first RefreshEvent fires at once, then every 120000 ms (two minutes).
            timer.schedule(task, 0, 2 * 60 * 1000);
        } else {
            timer.cancel();
            // Both fields are cleared because a cancelled Timer, and a TimerTask that was already
            // scheduled, throw IllegalStateException when scheduled again; initTimer then builds
            // new ones.
            timer = null;
            task = null;
        }
    }

    /**
     * Creates only the missing pieces and does not schedule; each caller schedules with its own
     * period.
     */
    private void initTimer() {
        if (timer == null)
            timer = new Timer();
        if (task == null) {
            task = new TimerTask() {
                @Override
                public void run() {

                    // Runs on the Timer's background thread, so RefreshEvent is posted from there.
                    EventBus.getDefault().post(new RefreshEvent());
                }
            };
        }
    }

    public void hideFragment(FragmentTransaction ft) {
        if (homeParentFragment != null) {
            ft.hide(homeParentFragment);
        }
        if (serverFragment1 != null) {
            ft.hide(serverFragment1);
        }
        if (serverFragment2 != null) {
            ft.hide(serverFragment2);
        }
        if (serverFragment3 != null) {
            ft.hide(serverFragment3);
        }
        if (settingsFragment != null) {
            ft.hide(settingsFragment);
        }

    }

    @Override
    protected void onSetupActivity(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Registering delivers any pending sticky BTStateChangeEvent or AliasEvent at once.
        registerEventBus();
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mReceiver, makeFilter());
        NetworkReceiver.register(getContext());

        ButterKnife.bind(this);

        // Reads the current user, and sets menuCount and urlList, which onSelect depends on.
        initView();

        inspectUpdate();
        checkBLESupport();
        initAlias();
        //定时刷新
        if (AppPref.getBoolean("automatic_update", true)) {
            initTimer();
            // With the preference on (the default), refresh runs every 180000 ms. A later
            // TimerEvent to open returns early because timer is already set.
            timer.schedule(task, 0, 3 * 60 * 1000);
        }

        setBackKeyListener(new BaseActivity.BackKeyListener() {
            private long timestamp;

            @Override
            public boolean onPressed() {
                // 双击返回退出
                if (System.currentTimeMillis() - timestamp < 2 * 1000) {
                    System.exit(0);
                    return false;
                }
                timestamp = System.currentTimeMillis();
                showMessage("再按一次返回键退出");

                return true;
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // BLE is rebuilt only when REQUEST_ENABLE_BT returns RESULT_OK.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_ENABLE_BT) {
            initBLEService();
        }
    }

    private void checkBLESupport() {
        int deviceType = App.get().getUserInfo().DEVICE_TYPE;
        // Device types 2 and 3 need the BLE system feature. Without it, the dialog offers only a
        // button that closes the screen. Other types go straight to initBLEService.
        if (deviceType == 2 || deviceType == 3) {
            // Check if BLE is available before initBLEService
            if (!App.get().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                UiUtils.getSimpleDialogBuilder(getContext(), getString(R.string.ble_not_supported))
                        .positiveText("退出")
                        .onPositive((dialog, which) -> finish())
                        .show();
            } else {
                initBLEService();
            }
        } else {
            initBLEService();
        }
    }

    public void initBLEService() {
        UserInfo userInfo = App.get().getUserInfo();
        // Each call builds a new helper and replaces the one in App. It is called from
        // checkBLESupport, from the "on" event and from an OK result for REQUEST_ENABLE_BT.
        MyBLEHelper bleHelper = new MyBLEHelper(this, userInfo.DEVICE_TYPE);
        App.get().setMyBLEHelper(bleHelper);
    }

    @Override
    protected void onDestroy() {
        // The timer is null when automatic refresh was never started.
        if (timer != null)
            timer.cancel();
        NetworkReceiver.unregister(getContext());
        unregisterReceiver(mReceiver);
        super.onDestroy();
        App.get().getMyBLEHelper().stop();
        // Clears every sticky event on the default bus, so a later subscriber does not receive
        // stale state from this session.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Override
    public void onSelect(int index) {
        View decorView = getWindow().getDecorView();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        hideAll(ft);

        // Example with menuCount 2: index 0 is home, 1 and 2 are menus, and 3 or any other value
        // is settings. Only the home tab resets the window background to white.
        if (index == 0) {
            decorView.setBackgroundResource(R.color.white);
            showMain(ft);
        } else if (index > 0 & index < (menuCount + 1)) {
            showMenu(ft, index);
        } else {
            showSet(ft);
        }
        // One commit applies the hides and the show together.
        ft.commit();
    }

    private void hideAll(FragmentTransaction ft) {
        if (mainFragment != null)
            ft.hide(mainFragment);
        if (menuFragments != null) {
            // Visits each of the menuCount slots; a slot not yet created is null and is skipped.
            for (int i = 0; i < menuCount; i++) {
                ServerFragment menuFragment = menuFragments.getChild(i);
                if (menuFragment != null) {
                    ft.hide(menuFragment);
                }
            }
        }
        if (setFragment != null) {
            ft.hide(setFragment);
        }
    }

    private void showMain(FragmentTransaction ft) {
        if (mainFragment == null) {
            mainFragment = new HomeParentFragment();
            ft.add(R.id.radio_fragment, mainFragment);
        } else {
            ft.show(mainFragment);
        }
    }

    private void showMenu(FragmentTransaction ft, int index) {
        for (int i = 0; i < menuCount; i++) {
            // Only slot index - 1 is touched. A new fragment is added once; afterwards it is only
            // shown, so its page state survives tab switches.
            if (i == index - 1) {
                if (menuFragments != null && menuFragments.getChild(i) == null) {
                    // Each ServerFragment gets its menu URL and its slot number.
                    ServerFragment fragment = ServerFragment.getInstance(urlList.get(i), i);
                    menuFragments.setChild(i, fragment);
                    ft.add(R.id.radio_fragment, fragment);
                } else {
                    ft.show(menuFragments.getChild(i));
                }
            }
        }
    }

    /**
     * Created on first use and afterwards only shown or hidden, like the home fragment.
     */
    private void showSet(FragmentTransaction ft) {
        if (setFragment == null) {
            setFragment = new SettingsFragment();
            ft.add(R.id.radio_fragment, setFragment);
        } else {
            ft.show(setFragment);
        }
    }

    private IntentFilter makeFilter() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return myIntentFilter;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_newmain;
    }

    @Override
    protected void setViews() {

    }

    @Override
    public String getSimpleName() {
        return "HealthActivity";
    }

    private void inspectUpdate() {


    }
}
