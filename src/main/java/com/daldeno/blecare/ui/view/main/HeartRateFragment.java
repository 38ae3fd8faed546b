/*
 * Shows heart rate figures from the server on a gauge whose pointer rotates to the current rate.
 * getHealthData calls getData, which sends the network request; its result goes to setupUI, which
 * fills the texts and posts message 1 to the handler. The handler then animates the pointer to the
 * angle from getPointerDegree. Loads come from the lazy data loader the first time, then from the
 * page becoming visible, from a RefreshEvent, or from a tap on the sync button. A tap also spins
 * the pointer until the response arrives and asks the BLE helper to transfer steps.
 */
package com.daldeno.blecare.ui.view.main;

import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnTouch;
import butterknife.Unbinder;

import com.daldeno.blecare.App;
import com.daldeno.blecare.R;
import com.daldeno.blecare.data.db.UserInfo;
import com.daldeno.blecare.data.event.RefreshEvent;
import com.daldeno.blecare.data.event.TransDataEvent;
import com.daldeno.blecare.data.http.DataApi;
import com.daldeno.blecare.data.http.HttpResult;
import com.daldeno.blecare.data.http.request.SimpleActionRequest;
import com.daldeno.blecare.data.model.HeartRateData;
import com.daldeno.devbox.library.base.BaseFragment;
import com.daldeno.devbox.library.base.DataLoader;
import com.daldeno.devbox.library.util.Strings;
import com.daldeno.devbox.library.util.http.Http;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Heart rate fragment
 */
public class HeartRateFragment extends BaseFragment implements DataLoader.LoadCallback {
    public static final String TAG = "HeartRateFragment";

    /**
     * Rates below this are clamped to it, and this rate maps to the start angle.
     */
    private static final int CIRCLE_BLOCK_SIZE = 30;
    /**
     * Degrees of pointer rotation per beat per minute above CIRCLE_BLOCK_SIZE.
     */
    private static final int CIRCLE_POINTER_SIZE = 2;
    /**
     * Pointer angle for a rate of CIRCLE_BLOCK_SIZE or less.
     */
    private static final int CIRCLE_START_ROTATION = -140;

    @BindView(R.id.heart_rate_average)
    TextView mAverageRateText;
    @BindView(R.id.heart_circle_pointer)
    ImageView mHeartCirclePointer;
    @BindView(R.id.heart_circle_rate_text)
    TextView mHeartRateText;
    @BindView(R.id.heart_sync_btn_layout)
    FrameLayout mHeartSyncBtnLayout;
    @BindView(R.id.heart_rate_max)
    TextView mMaxRateText;
    @BindView(R.id.heart_rate_min)
    TextView mMinRateText;
    @BindView(R.id.heart_rate_start_end_time)
    TextView mStartEndTimeText;
    @BindView(R.id.heart_rate_suggest)
    TextView mSuggestText;
    /**
     * True while a press on the sync button still counts as a tap; cleared when the finger leaves
     * the button or the gesture is cancelled.
     */
    private boolean mClickSync;
    /**
     * Last data shown; null until the first setupUI. The handler reads hrateCur from it when
     * message 1 is handled.
     */
    private HeartRateData mHeartRateData;
    /**
     * Sync button bounds in the button's own coordinates.
     */
    private Rect mRect;
    private Unbinder mUnbinder;

    protected ObjectAnimator objectAnimator;
    protected ObjectAnimator endAnimator;
    /**
     * Cleared by the first getHealthData that gets past the network check. Until then, becoming
     * visible does not trigger a load; the first load is left to the lazy loader.
     */
    public boolean isFirstUp = true;//是否第一次进入页面

    /**
     * Mirrors the user-visible hint; RefreshEvent reloads only while this is true.
     */
    private boolean isVisible = false;

    /**
     * Needs mHeartCirclePointer bound first. The spin sweeps a full turn in 6 s. endAnimator's
     * start angle is set again from the pointer when it starts.
     */
    protected void initAnimator() {
        objectAnimator = ObjectAnimator.ofFloat(mHeartCirclePointer, "rotation",
                -180f, 180f).setDuration(6 * 1000);
        endAnimator = ObjectAnimator.ofFloat(mHeartCirclePointer, "rotation",
                mHeartCirclePointer.getRotation(), 180f).setDuration(500);
    }

    /**
     * Starts the spin only if neither the spin nor the return swing is running, so repeated sync
     * taps do not restart it midway.
     */
    protected void startAnimator() {
        if (!objectAnimator.isRunning() && !endAnimator.isRunning()) {
            objectAnimator.start();
        }
    }

    /**
     * Cancelling leaves the pointer at its current angle. The animation posted by setupUI, or
     * endAnimator on error, then moves it on from there.
     */
    protected void endAnimator() {
        if (objectAnimator.isRunning()) {
            objectAnimator.cancel();
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        this.isVisible = isVisibleToUser;
        // Only visits after the first load spin the pointer and reload here.
        if (isVisibleToUser && !isFirstUp) {
            startAnimator();
            getHealthData(false);
        }
    }

    /**
     * Reloads on a RefreshEvent only while this page is visible.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefresh(RefreshEvent event) {
        if (isVisible) {
            getHealthData(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTransHeart(TransDataEvent event) {
    }

    @Override
    protected void onSetupFragment(View view, Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        registerDataLoader(true, this).enableLazyLoad();
        mUnbinder = ButterKnife.bind(this, view);
        // initAnimator reads the pointer's rotation, so it must follow ButterKnife.bind.
        initAnimator();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_heart_rate;
    }


    @Override
    public String getSimpleName() {
        return TAG;
    }


    @Override
    public boolean onLoadStart() {
        // The lazy data loader's first load goes through here.
        getHealthData(false);
        return false;
    }

    /**
     * Without network it returns at once, leaving isFirstUp unchanged and any running spin going.
     * If nothing has been shown yet, setupUI first renders a new HeartRateData as a placeholder
     * while the request runs.
     */
    public void getHealthData(boolean fromUser) {

        if (!NetworkReceiver.hasNetwork()) {
            return;
        }
        if (mHeartRateData == null) {
            setupUI(new HeartRateData());
        }
        getData();
        this.isFirstUp = false;
    }

    /**
     * Posts the user's RFID to the verify URL built for that user and unwraps the HttpResult. It
     * reports progress to the data loader and is tied to the fragment's lifecycle. On success the
     * spin is cancelled and setupUI moves the pointer to the new reading.
     */
    public void getData() {
        UserInfo user = App.get().getUserInfo();
        Http.createRetroService(DataApi.class)
                .getHeartRateData(App.get().getDataVerifyUrl(user), SimpleActionRequest
                        .heartRateAction(user.RFID))
                .map(new HttpResult.Handler<>())
                .compose(getDataLoader().rxNotifier())
                .compose(io())
                .compose(bindToLifecycle())
                .subscribe(data -> {
                    endAnimator();
                    setupUI(data);
                }, e -> {
                    // On error the spin stops and the pointer swings from where it stands to 180
                    // degrees over 500 ms.
                    endAnimator();
                    endAnimator.setFloatValues(mHeartCirclePointer.getRotation(), 180f);
                    endAnimator.start();
                });
    }

    /**
     * Posts message 1 first and then stores the data; the handler reads mHeartRateData when the
     * message is handled. Empty rate strings are shown as 0 or 0bpm.
     */
    private void setupUI(HeartRateData data) {
        handler.sendEmptyMessage(1);
        this.mHeartRateData = data;
        // set each info
        mHeartRateText.setText(data.hrateCur.length() == 0 ? "0" : data.hrateCur);
        mMinRateText.setText(data.mymin.length() == 0 ? "0bpm" : data.mymin + "bpm");
        mMaxRateText.setText(data.mymax.length() == 0 ? "0bpm" : data.mymax + "bpm");
        mAverageRateText.setText(data.myavg.length() == 0 ? "0bpm" : data.myavg + "bpm");

        // INVISIBLE hides the time range but keeps its space in the layout.
        if (Strings.isEmpty(data.timeStart)) {
            mStartEndTimeText.setVisibility(View.INVISIBLE);
        } else {
            mStartEndTimeText.setText(
                    getString(R.string.heart_rate_start_end_time, data.timeStart, data.timeEnd));
            mStartEndTimeText.setVisibility(View.VISIBLE);
        }
        // Blank warning fields count as 0. Non-blank ones are parsed with parseInt, which throws
        // on text that is not an integer.
        int warnMax = data.warnMax.trim().length() == 0 ? 0 : Integer.parseInt(data.warnMax);
        int warnMaxCount = data.warnMaxCount.trim().length() == 0 ? 0
                : Integer.parseInt(data.warnMaxCount);
        int warnMin = data.warnMin.trim().length() == 0 ? 0 : Integer.parseInt(data.warnMin);
        int warnMinCount = data.warnMinCount.trim().length() == 0 ? 0
                : Integer.parseInt(data.warnMinCount);
        // The suggestion appears only when warnMax is non-zero. warnMin and the counts alone do
        // not show it.
        if (warnMax == 0) {
            mSuggestText.setVisibility(View.INVISIBLE);
        } else {
            mSuggestText.setText(
                    getString(R.string.heart_rate_suggest, warnMax, warnMaxCount, warnMin,
                            warnMinCount));
            mSuggestText.setVisibility(View.VISIBLE);
        }

        mHeartCirclePointer.setPivotX(mHeartCirclePointer.getWidth() / 2);//设置p的旋转基点
        mHeartCirclePointer.setPivotY(mHeartCirclePointer.getHeight() / 2);
    }



    /**
     * Handles messages on the looper of the thread that created the fragment. For message 1 the
     * pointer turns over one second from its current angle to the reading's angle, or to 180
     * degrees when hrateCur is empty. Example: hrateCur "72" gives getPointerDegree(72) = -56.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    if (mHeartRateData.hrateCur.length() != 0) {
                        ObjectAnimator.ofFloat(mHeartCirclePointer, "rotation",
                                mHeartCirclePointer.getRotation(),
                                getPointerDegree(Integer.valueOf(mHeartRateData.hrateCur)))
                                .setDuration(1000)
                                .start();
                    } else {
                        ObjectAnimator.ofFloat(mHeartCirclePointer, "rotation",
                                mHeartCirclePointer.getRotation(), 180)
                                .setDuration(1000)
                                .start();
                    }
                    break;
            }

        }


    };

    /**
     * Handles the button's touches directly, both to scale it and to decide what counts as a tap.
     * Down shrinks it to 95% and arms mClickSync. Up restores the size and, if still armed, spins
     * the pointer, reloads and asks the BLE helper to transfer steps. Down, move and up are
     * consumed; cancel and other actions return false.
     */
    @OnTouch(R.id.heart_sync_btn_layout)
    public boolean onTouchSyncBtn(View v, MotionEvent event) {
        int action = event.getAction();
        // The rect is captured on the first touch only and reused after that. It is in the
        // button's own coordinates, as the touch points are.
        if (mRect == null) {
            // get button rect for ACTION_MOVE
            mRect = new Rect(0, 0, v.getWidth(), v.getHeight());
        }
        if (action == MotionEvent.ACTION_DOWN) {
            v.setScaleX(0.95f);
            v.setScaleY(0.95f);
            mClickSync = true;
            return true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Once disarmed, moving back inside does not rearm the tap; only a new down does.
            if (!mRect.contains((int) event.getX(), (int) event.getY())) {
                v.setScaleX(1f);
                v.setScaleY(1f);
                mClickSync = false;
            }
            return true;
        } else if (action == MotionEvent.ACTION_UP) {
            v.setScaleX(1f);
            v.setScaleY(1f);
            if (mClickSync) {
                // do sync action
                startAnimator();
                getHealthData(true);
                App.get().getMyBLEHelper().transStep();
            }
            return true;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            v.setScaleX(1f);
            v.setScaleY(1f);
            mClickSync = false;
        }

        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with register and bind in onSetupFragment, which runs again for a new view.
        EventBus.getDefault().unregister(this);
        // mUnbinder stays null if this view was never set up.
        if (mUnbinder != null) {
            mUnbinder.unbind();
        }
    }


    /**
     * Maps beats per minute to a pointer angle: rates up to 30 give -140, and each beat above adds
     * 2 degrees. Example: 72 gives (72 - 30) * 2 = 84, so -140 + 84 = -56; 190 gives 180. There is
     * no upper clamp, so 200 gives 200.
     */
    private int getPointerDegree(int heartRate) {
        if (heartRate < CIRCLE_BLOCK_SIZE) {
            heartRate = CIRCLE_BLOCK_SIZE;
        }
        heartRate = heartRate - CIRCLE_BLOCK_SIZE;
        return CIRCLE_START_ROTATION + heartRate * CIRCLE_POINTER_SIZE;
    }

}
