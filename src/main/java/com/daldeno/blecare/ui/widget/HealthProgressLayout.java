/*
 * Wraps a CircleProgress ring and one info panel that can be shown in either a heart-rate mode or
 * a target mode. init inflates the base layout and binds the ring and a ViewStub. The first
 * setHeartMode or setTargetTitle call fixes mMode and inflates the matching panel into the stub,
 * and later calls for the other mode are logged and ignored. setTargetValue is only allowed once
 * target mode is set, and the progress calls pass straight to the ring.
 */
package com.daldeno.blecare.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.orhanobut.logger.Logger;
import com.daldeno.blecare.R;

public class HealthProgressLayout extends FrameLayout {
    public static final int MODE_TARGET = 1;
    public static final int MODE_HEART = 2;

    @BindView(R.id.health_circle_progress)
    CircleProgress mProgress;
    @BindView(R.id.health_info_stub)
    ViewStub mViewStub;

    /**
     * mMode is 0 until a mode setter first runs, then stays MODE_HEART or MODE_TARGET for the rest
     * of the view's life.
     */
    private int mMode;

    public HealthProgressLayout(Context context) {
        super(context);
        init();
    }

    public HealthProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HealthProgressLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View.inflate(getContext(), R.layout.view_health_progress, this);
        ButterKnife.bind(this, this);
    }

    public void setHeartMode(int currentHeart, OnClickListener listener) {
        if (mMode > 0 && mMode != MODE_HEART) {
            Logger.e("mode cannot change!");
            return;
        }
        mMode = MODE_HEART;
        View v = this;
        if (mViewStub != null) {
            mViewStub.setLayoutResource(R.layout.view_health_heart_info);
            v = mViewStub.inflate();
            // A ViewStub can only be inflated once, so the reference is cleared. Later calls
            // search this layout instead, which now contains the inflated panel.
            mViewStub = null;
        }

        if (v != null) {
            TextView tvCurrentHeart = ButterKnife.findById(v, R.id.heart_rate_text);
            Button btnTest = ButterKnife.findById(v, R.id.heart_rate_test_btn);
            tvCurrentHeart.setText(currentHeart + "");
            btnTest.setOnClickListener(listener);
        }
    }


    public void setTargetTitle(CharSequence title, CharSequence target) {
        if (mMode > 0 && mMode != MODE_TARGET) {
            Logger.e("mode cannot change!");
            return;
        }
        mMode = MODE_TARGET;
        View v = this;
        if (mViewStub != null) {
            mViewStub.setLayoutResource(R.layout.view_health_target_info);
            v = mViewStub.inflate();
            mViewStub = null;
        }

        if (v != null) {
            TextView tvTitle = ButterKnife.findById(v, R.id.health_current_title);
            TextView tvTarget = ButterKnife.findById(v, R.id.health_target_title);
            tvTitle.setText(title);
            tvTarget.setText(target);
        }
    }

    public void setTargetValue(CharSequence currentValue, CharSequence targetValue) {
        // Throws unless setTargetTitle has run, since only the target panel holds these value
        // views; the lookup searches the whole layout.
        if (mMode != MODE_TARGET) throw new IllegalStateException("Set Target Title first!");
        View v = this;

        TextView tvValue = ButterKnife.findById(v, R.id.health_current_value);
        TextView tvTargetValue = ButterKnife.findById(v, R.id.health_target_value);
        tvValue.setText(currentValue);
        tvTargetValue.setText(targetValue);
    }

    public int getProgress() {
        return mProgress.getProgress();
    }

    public void setProgress(int progress) {
        mProgress.setProgress(progress);
    }
}
