/*
 * Abstract base for a health screen built from fragment_steps, with a rotating icon and text views
 * for rank and values. Setup registers the fragment with EventBus, enables lazy data loading with
 * itself as the callback, binds the views, then builds and starts the spin. Data loads go through
 * getHealthData, which is empty here and left to subclasses. A tap on the progress area starts the
 * spin, asks the App's BLE helper to transfer steps, and calls getHealthData(true) 5000 ms later.
 * onDestroyView unregisters and unbinds.
 */
package com.daldeno.blecare.ui.view.main;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.daldeno.blecare.App;
import com.daldeno.blecare.R;
import com.daldeno.blecare.data.event.DeviceConnectEvent;
import com.daldeno.blecare.data.event.TransDataEvent;
import com.daldeno.devbox.library.base.BaseFragment;
import com.daldeno.devbox.library.base.DataLoader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 健康信息界面
 */

public abstract class HealthInfoFragment extends BaseFragment implements DataLoader.LoadCallback {
    public static final String TAG = "HealthInfoFragment";

    @BindView(R.id.health_icon) LinearLayout mHealthIcon;
    @BindView(R.id.step_rank_top) TextView mTopRank;
    @BindView(R.id.step_rank_your) TextView mYourRank;
    @BindView(R.id.health_current_value) TextView mCurrentValText;
    @BindView(R.id.health_target_value) TextView mTargetValText;
    @BindView(R.id.health_info_layout) LinearLayout mHealthInfoLayout;
    @BindView(R.id.step_progress) RelativeLayout mProgressLayout;

    private Unbinder mUnBinder;
    public boolean isFirstUp = true;


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTransStep(TransDataEvent event) {
        // Any TransDataEvent sends a step-transfer request through the App's BLE helper.
        App.get().getMyBLEHelper().transStep();
    }

    /**
     * 每一次刷新的动画
     */
    protected ObjectAnimator objectAnimator, endAnimator;

    /**
     * The spin takes 6000 ms per full turn. endAnimator finishes the turn from the icon's current
     * angle to 360 in 500 ms.
     */
    protected void initAnimator() {
        objectAnimator = ObjectAnimator.ofFloat(mHealthIcon, "rotation", 0F, 360F)
                .setDuration(6000);
        // endAnimator() sets the start angle again from the icon when the spin is cancelled.
        endAnimator = ObjectAnimator.ofFloat(mHealthIcon, "rotation", mHealthIcon.getRotation(), 360F)
                .setDuration(500);
    }

    protected void startAnimator() {
        // Skipped while either animation runs, so repeated taps do not restart the spin from 0.
        if (objectAnimator.isRunning() || endAnimator.isRunning()) {
            return;
        }
        objectAnimator.start();
    }

    /**
     * Acts only during a spin. For example, an icon cancelled at 120° runs 120 to 360 over 500 ms.
     */
    protected void endAnimator() {
        if (objectAnimator.isRunning()) {
            objectAnimator.cancel();
            endAnimator.setFloatValues(mHealthIcon.getRotation(), 360F);
            endAnimator.start();
        }
    }

    @Override
    protected void onSetupFragment(View rootView, Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        // This fragment is the LoadCallback, so onLoadStart below runs when the loader starts a
        // load.
        registerDataLoader(true, this).enableLazyLoad();
        // Must come before initAnimator, which needs the bound mHealthIcon.
        mUnBinder = ButterKnife.bind(this, rootView);
        initAnimator();
        startAnimator();
    }

    @Override
    public boolean onLoadStart() {
        getHealthData(false);
        return false;
    }

    //刷新步数
    @OnClick(R.id.step_progress)
    public void onCircleBtnClick(View view) {
        startAnimator();
        App.get().getMyBLEHelper().transStep();
        // getHealthData(true) runs 5000 ms after the transfer request, on the thread that created
        // this Handler.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getHealthData(true);
            }
        }, 5000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the register call in onSetupFragment.
        EventBus.getDefault().unregister(this);
        if (mUnBinder != null) {
            mUnBinder.unbind();
        }
    }

    /**
     * Empty hook for subclasses. fromUser is true after a tap and false when the loader starts.
     */
    protected void getHealthData(boolean fromUser) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_steps;
    }

    @Override
    public String getSimpleName() {
        return TAG;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceConnected(DeviceConnectEvent event) {
        // detail in specified subclasses
    }


}
