/*
 * Hosts three pages, heart rate, steps and sleep, in a ViewPager with a tab strip, opening on
 * steps. A floating bar shows network and device status. Sticky EventBus handlers for network,
 * Bluetooth and device state update mLastStateMsg and the bar. While offline, most device messages
 * are stored but held back, and the last one is shown again when the network returns. For device
 * types other than 0 and 1, a timer posts a TransDataEvent every two minutes until the view is
 * destroyed.
 */
package com.daldeno.blecare.ui.view.main;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.astuetz.PagerSlidingTabStrip;
import com.daldeno.blecare.App;
import com.daldeno.blecare.R;
import com.daldeno.blecare.ble.BLEDeviceState;
import com.daldeno.blecare.data.event.BTStateChangeEvent;
import com.daldeno.blecare.data.event.DeviceConnectEvent;
import com.daldeno.blecare.data.event.TransDataEvent;
import com.daldeno.blecare.ui.widget.FloatingBar;
import com.daldeno.blecare.uidble.TransEvent;
import com.daldeno.blecare.uidble.UidStateEvent;
import com.daldeno.blecare.util.UiUtils;
import com.daldeno.devbox.library.base.BaseFragment;
import com.daldeno.devbox.library.event.NetworkEvent;
import com.daldeno.devbox.library.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main viewpager fragment
 */
public class HomeParentFragment extends BaseFragment {
    public static final String TAG = "HomeParentFragment";

    public static final int HEART = 1;
    public static final int STEPS = 2;
    public static final int SLEEP = 3;

    @BindColor(R.color.snack_orange) int mSnackColor;
    @BindView(R.id.main_tab_strip) PagerSlidingTabStrip mTabStrip;
    @BindView(R.id.main_view_pager) ViewPager mViewPager;

    private MainPagerAdapter mAdapter;
    private FloatingBar mFloatingBar;
    /**
     * Starts true, so the first unavailable event counts as a change and shows the network banner.
     */
    private boolean isNetworkAvailable = true;
    /**
     * Latest Bluetooth or device status text, kept so it can be shown again when the network
     * returns.
     */
    private String mLastStateMsg;
    private Handler handler;
    private Timer timer;

    public static HomeParentFragment newInstance() {
        return new HomeParentFragment();
    }

    /**
     * Offline: shows the event's own message if there is one, and the unavailable banner only on
     * the change from available. Back online after being offline: shows mLastStateMsg again and
     * calls initBLEService on HealthActivity. isNetworkAvailable is updated even without a view,
     * so the same transition is not shown twice.
     */
    @Subscribe(priority = 10, sticky = true, threadMode = ThreadMode.MAIN)
    public void onNetworkChanged(@NonNull final NetworkEvent event) {
        if (isAdded() && getView() != null) {
            if (!event.available) {
                if (!Strings.isEmpty(event.message)) {
                    showMessage(event.message);
                }
                if (isNetworkAvailable != event.available) {
                    mFloatingBar.showMessage(getView(), getString(R.string.msg_network_unavailable));
                }
            } else if (!isNetworkAvailable) {
                mFloatingBar.showMessage(getView(), mLastStateMsg);
                if (getActivity() instanceof HealthActivity) {
                    ((HealthActivity) getActivity()).initBLEService();
                }
            }
        }
        isNetworkAvailable = event.available;
    }

    @Subscribe(priority = 5, sticky = true, threadMode = ThreadMode.MAIN)
    public void onBTStateChanged(@NonNull final BTStateChangeEvent event) {
        if (!isAdded() || getView() == null) {
            return;
        }

        // Only the "off" state is handled; other Bluetooth states leave the message unchanged.
        // While offline the message is stored but not shown.
        if (Strings.equals(event.state, "off")) {
            mLastStateMsg = getString(R.string.msg_open_bluetooth);
            if (isNetworkAvailable) {
                mFloatingBar.showMessage(getView(), mLastStateMsg);
            }
        }

    }

    @Subscribe(priority = 0, sticky = true, threadMode = ThreadMode.MAIN)
    public void onDeviceStateChanged(@NonNull BLEDeviceState state) {
        if (!isAdded() || getView() == null) {
            return;
        }

        // Disconnected and connecting are held back while offline; connected is shown regardless.
        if (Strings.equals(state.state, "disconnected")) {
            mLastStateMsg = getString(R.string.btn_bind_device);
            if (isNetworkAvailable) {
                mFloatingBar.showMessage(getView(), mLastStateMsg);
            }
        } else if (Strings.equals(state.state, "connecting")) {
            mLastStateMsg = getString(R.string.title_binding_device);
            if (isNetworkAvailable) {
                mFloatingBar.showMessage(getView(), mLastStateMsg);
            }
        } else if (Strings.equals(state.state, "connected")) {
            mLastStateMsg = getString(R.string.msg_connected);
            mFloatingBar.showMessage(getView(), mLastStateMsg);
            // Two seconds after the connection, posts a DeviceConnectEvent.
            Cannon.postDelayed(() -> {
                postEvent(new DeviceConnectEvent(), null);
            }, 2000);
        }

    }

    @Subscribe( threadMode = ThreadMode.MAIN)
    public void onUidStateChanged(@NonNull UidStateEvent state) {
        if (!isAdded() || getView() == null) {
            return;
        }
        // These events are ignored unless the user's DEVICE_TYPE is 3. The handler is not sticky,
        // so only events posted while registered arrive.
        if (App.get().getUserInfo().DEVICE_TYPE != 3) {
            return;
        }

        if (Strings.equals(state.state, "disconnected")) {
            mLastStateMsg = getString(R.string.btn_bind_device);
            if (isNetworkAvailable) {
                mFloatingBar.showMessage(getView(), mLastStateMsg);
            }
        } else if (Strings.equals(state.state, "connecting")) {
            mLastStateMsg = getString(R.string.title_binding_device);
            if (isNetworkAvailable) {
                mFloatingBar.showMessage(getView(), mLastStateMsg);
            }
        } else if (Strings.equals(state.state, "connected")) {
            mLastStateMsg = getString(R.string.msg_connected);
            mFloatingBar.showMessage(getView(), mLastStateMsg);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTransData(@NonNull TransEvent event) {
        Toast.makeText(getActivity(), event.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onSetupFragment(View view, Bundle savedInstanceState) {
        this.registerEventBus();
        ButterKnife.bind(this, view);

        this.handler = new Handler();

        // init adapter
        mAdapter = new MainPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mTabStrip.setViewPager(mViewPager);
        // With three pages, a limit of 2 keeps every page alive whichever one is shown.
        mViewPager.setOffscreenPageLimit(2);
        // Opens on the middle page, steps.
        mViewPager.setCurrentItem(1);

        // The bar outlives view recreation and is configured only on its first creation: full
        // width, 38 dp high, 48 dp from the top.
        if (mFloatingBar == null) {
            mFloatingBar = new FloatingBar(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dp2px(38));
            params.topMargin = UiUtils.dp2px(48);
            mFloatingBar.setLayoutParams(params);
        }

        // Types 0 and 1 return before the timer is created, so no periodic transfer is requested
        // for them. The texts say that no device is selected and that the phone counts steps.
        // Other types show "not bound" when the RFID is empty, otherwise "connecting".
        if (App.get().getUserInfo().DEVICE_TYPE == 0) {
            mLastStateMsg = "暂未选择设备";
            mFloatingBar.showMessage(getView(), mLastStateMsg);
            return;
        } else if (App.get().getUserInfo().DEVICE_TYPE == 1) {
            mLastStateMsg = "手机计步";
            mFloatingBar.showMessage(getView(), mLastStateMsg);
            return;
        } else if (App.get().getUserInfo().RFID.length() == 0) {
            mLastStateMsg = "设备情况:未绑定";
            mFloatingBar.showMessage(getView(), mLastStateMsg);
        } else {
            mLastStateMsg = "正在连接...";
            mFloatingBar.showMessage(getView(), mLastStateMsg);
        }

        // Each setup makes a new Timer, which onDestroyView cancels. The task runs on the timer's
        // own thread, first at once and then on the interval.
        timer = new Timer();

        // request a data transfer every two minutes
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                EventBus.getDefault().post(new TransDataEvent());
            }
        }, 0, 2 * 60 * 1000);


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the transfer timer of this view; the next setup starts a new one.
        if (timer != null)
            timer.cancel();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home_parent;
    }

    @Override
    public String getSimpleName() {
        return TAG;
    }

    /**
     * Creates the three pages once, in tab order, and getItem hands back those same instances.
     * titles matches the list by index.
     */
    private static class MainPagerAdapter extends FragmentStatePagerAdapter {
        private List<BaseFragment> mFragmentList = new ArrayList<>(6);
        private static String[] titles = new String[] {"心率", "步数", "睡眠"};

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
            mFragmentList.add(new HeartRateFragment());
            mFragmentList.add(new StepInfoFragment());
            mFragmentList.add(new SleepInfoFragment());
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList == null ? null : mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList == null ? 0 : mFragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The position must be 0 to 2, the size of both titles and the list.
            return titles[position];
        }
    }
}
