/*
 * Shows noon and night sleep totals, deep-sleep times and start and end times fetched for the
 * user's RFID, and spins an icon while a request is running. A fetch starts from the DataLoader
 * callback, when the page becomes visible after its first load, on RefreshEvent while visible, on
 * a tap on the progress circle, and one minute after a device connects. isFirstUp keeps the
 * visibility hint from fetching before the first load, and isVisible limits the event-driven
 * reloads to the page being shown.
 */
package com.daldeno.blecare.ui.view.main;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.daldeno.blecare.App;
import com.daldeno.blecare.R;
import com.daldeno.blecare.data.db.UserInfo;
import com.daldeno.blecare.data.event.DeviceConnectEvent;
import com.daldeno.blecare.data.event.RefreshEvent;
import com.daldeno.blecare.data.event.TransDataEvent;
import com.daldeno.blecare.data.http.DataApi;
import com.daldeno.blecare.data.http.HttpResult;
import com.daldeno.blecare.data.http.request.SimpleActionRequest;
import com.daldeno.blecare.data.model.SleepData;
import com.daldeno.devbox.library.base.BaseFragment;
import com.daldeno.devbox.library.base.DataLoader;
import com.daldeno.devbox.library.util.Strings;
import com.daldeno.devbox.library.util.http.Http;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SleepInfoFragment extends BaseFragment implements DataLoader.LoadCallback {
    public static final String TAG = "SleepInfoFragment";

    @BindView(R.id.health_noon_value) TextView mNoonValue;
    @BindView(R.id.health_sleep_noon_total_time) TextView mNoonTotalTime;
    @BindView(R.id.health_sleep_noon_deep_time) TextView mNoonDeepTime;
    @BindView(R.id.health_sleep_noon_start_time) TextView mNoonStartTime;
    @BindView(R.id.health_sleep_noon_end_time) TextView mNoonEndTime;
    @BindView(R.id.health_night_value) TextView mNightValue;
    @BindView(R.id.health_sleep_night_total_time) TextView mNightTotalTime;
    @BindView(R.id.health_sleep_night_deep_time) TextView mNightDeepTime;
    @BindView(R.id.health_sleep_night_start_time) TextView mNightStartTime;
    @BindView(R.id.health_sleep_night_end_time) TextView mNightEndTime;
    @BindView(R.id.health_icon) LinearLayout mHealthIcon;

    private Unbinder mUnbinder;
    /**
     * Created in onSetupFragment; it carries the delayed reload, and onDestroyView clears its
     * pending callbacks.
     */
    private Handler handler;

    protected ObjectAnimator objectAnimator;
    protected ObjectAnimator endAnimator;
    /**
     * Stays true until getHealthData gets past its network check. While it is true,
     * setUserVisibleHint does not fetch, so the first fetch comes from onLoadStart.
     */
    private boolean isFirstUp = true;
    /**
     * Set from the visibility hint; the refresh and device-connect handlers check it before
     * fetching.
     */
    private boolean isVisible = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sleep;
    }

    @Override
    public String getSimpleName() {
        return TAG;
    }

    public static SleepInfoFragment newInstance() {
        return new SleepInfoFragment();
    }

    /**
     * A full turn takes 6000 ms. endAnimator starts from the icon's rotation when the spin is
     * cancelled, and it runs for 500 ms to 360.
     */
    protected void initAnimator() {
        objectAnimator = ObjectAnimator
                .ofFloat(mHealthIcon, "rotation", 0f, 360f)
                .setDuration(6000);
        endAnimator = ObjectAnimator
                .ofFloat(mHealthIcon, "rotation",
                        mHealthIcon.getRotation(), 360f)
                .setDuration(500);
    }

    protected void startAnimator() {
        // Leaves a spin or wind-down that is already running alone instead of restarting it.
        if (!objectAnimator.isRunning() && !endAnimator.isRunning()) {
            objectAnimator.start();
        }
    }

    protected void endAnimator() {
        // Acts only while spinning. For example, cancelling at rotation 200 makes endAnimator turn
        // the icon from 200 to 360 in 500 ms, so it stops upright.
        if (objectAnimator.isRunning()) {
            objectAnimator.cancel();
            endAnimator.setFloatValues(mHealthIcon.getRotation(), 360f);
            endAnimator.start();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (isVisibleToUser && !isFirstUp) {
            startAnimator();
            getHealthData(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefresh(RefreshEvent event) {
        if (isVisible) {
            getHealthData(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTransSleep(TransDataEvent event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceConnected(DeviceConnectEvent event) {
        if (isVisible) {
            // The reload waits 60 * 1000 = 60000 ms. isVisible is checked only when the callback
            // is posted, not when it runs.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getHealthData(false);
                }
            }, 60 * 1000);
        }
    }

    @Override
    protected void onSetupFragment(View rootView, Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        // Registers this fragment as the DataLoader.LoadCallback so the loader can call
        // onLoadStart.
        registerDataLoader(true, this).enableLazyLoad();
        mUnbinder = ButterKnife.bind(this, rootView);
        // Runs after binding because both animators target mHealthIcon.
        initAnimator();
        handler = new Handler();
    }

    @Override
    public boolean onLoadStart() {
        getHealthData(false);
        return false;
    }

    @OnClick(R.id.sleep_progress)
    public void onCircleClick(View v) {
        startAnimator();
        getHealthData(true);
        // Besides reloading, a tap asks the BLE helper to send step data.
        App.get().getMyBLEHelper().transStep();
    }

    private void getHealthData(final boolean fromUser) {
        if (!NetworkReceiver.hasNetwork()) return;
        UserInfo user = App.get().getUserInfo();
        // The sleep request is passed through the data loader's notifier, the io transformer and
        // the lifecycle binding. Success and failure both stop the spinner, and only success fills
        // the views.
        Http.createRetroService(DataApi.class)
                .getSleepData(App.get().getDataVerifyUrl(user), SimpleActionRequest.sleepAction(user.RFID))
                .map(new HttpResult.Handler<>())
                .compose(getDataLoader().rxNotifier())
                .compose(io())
                .compose(bindToLifecycle())
                .subscribe(data -> {
                    endAnimator();
                    setupUI(data);
                }, e -> {
                    endAnimator();
                });
        // Set after subscribing, so a failed request also ends the first-load state.
        isFirstUp = false;
    }

    /**
     * Empty minute strings count as "0". An end time is shown only when the matching start time
     * begins with a digit; otherwise that line is hidden.
     */
    public void setupUI(SleepData item) {
        mNoonValue.setText(getString(R.string.title_noon_sleep, "" + item.noonSleep));
        mNightValue.setText(getString(R.string.title_night_sleep, "" + item.nightSleep));
        mNoonTotalTime.setText(getString(R.string.title_total_time, getMinuteUnit(Integer.parseInt(item.noonSleep.length() == 0 ? "0": item.noonSleep))));
        mNoonDeepTime.setText(getString(R.string.title_deep_time, getMinuteUnit(Integer.parseInt(item.noonSleepDeep.length() == 0 ? "0": item.noonSleepDeep))));
        mNoonStartTime.setText(getString(R.string.title_sleep_time_start, item.noonSleepStart));
        if (!Strings.isEmpty(item.noonSleepStart)
                && Character.isDigit(item.noonSleepStart.charAt(0))) {
            mNoonEndTime.setText(getString(R.string.title_sleep_time_end, item.noonSleepEnd));
            mNoonEndTime.setVisibility(View.VISIBLE);
        } else {
            mNoonEndTime.setVisibility(View.GONE);
        }

        mNightTotalTime.setText(getString(R.string.title_total_time, getMinuteUnit(Integer.parseInt(item.nightSleep.length() == 0 ? "0": item.nightSleep))));
        mNightDeepTime.setText(getString(R.string.title_deep_time, getMinuteUnit(Integer.parseInt(item.nightSleepDeep.length() == 0 ? "0": item.nightSleepDeep))));
        mNightStartTime.setText(getString(R.string.title_sleep_time_start, item.nightSleepStart));
        if (!Strings.isEmpty(item.nightSleepStart)
                && Character.isDigit(item.nightSleepStart.charAt(0))) {
            mNightEndTime.setText(getString(R.string.title_sleep_time_end, item.nightSleepEnd));
            mNightEndTime.setVisibility(View.VISIBLE);
        } else {
            mNightEndTime.setVisibility(View.GONE);
        }

    }

    /**
     * Whole hours come first when there is at least one. For example, 95 gives 1 hour 35 minutes,
     * 120 gives 2 hours 0 minutes, and 45 gives only 45 minutes.
     */
    private String getMinuteUnit(int minute) {
        int hours = minute/60;
        if (hours> 0) {
            return hours + "小时" + minute % 60 + "分钟";
        }
        return minute + "分钟";
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors the registration, binding and handler of onSetupFragment, which runs again for a
        // new view.
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        if (mUnbinder != null) {
            mUnbinder.unbind();
        }
    }
}
