/*
 * Binds the heart rate page's widgets from the inflated layout into a HeartRateFragment's fields.
 * Touches on the sync button layout go to onTouchSyncBtn, whose return value decides whether each
 * touch is consumed. unbind clears each bound field, removes the touch listener and drops the
 * target; a second call throws.
 */
package com.daldeno.blecare.ui.view.main;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daldeno.blecare.R;

public class HeartRateFragment_ViewBinding<T extends HeartRateFragment> implements Unbinder {
    protected T target;

    /**
     * Holds the sync button layout so unbind can detach its touch listener.
     */
    private View view2131230893;

    @UiThread
    public HeartRateFragment_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        target.mHeartCirclePointer = Utils.findRequiredViewAsType(source, R.id.heart_circle_pointer, "field 'mHeartCirclePointer'", ImageView.class);
        // One lookup serves both the field and the touch method, so the description names both; a
        // missing id fails here.
        view = Utils.findRequiredView(source, R.id.heart_sync_btn_layout, "field 'mHeartSyncBtnLayout' and method 'onTouchSyncBtn'");
        target.mHeartSyncBtnLayout = Utils.castView(view, R.id.heart_sync_btn_layout, "field 'mHeartSyncBtnLayout'", FrameLayout.class);
        view2131230893 = view;
        // A plain touch listener rather than a click listener. Down, move, up and cancel all reach
        // the fragment, which needs them to track a press.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View p0, MotionEvent p1) {
                return target.onTouchSyncBtn(p0, p1);
            }
        });
        target.mStartEndTimeText = Utils.findRequiredViewAsType(source, R.id.heart_rate_start_end_time, "field 'mStartEndTimeText'", TextView.class);
        target.mHeartRateText = Utils.findRequiredViewAsType(source, R.id.heart_circle_rate_text, "field 'mHeartRateText'", TextView.class);
        target.mSuggestText = Utils.findRequiredViewAsType(source, R.id.heart_rate_suggest, "field 'mSuggestText'", TextView.class);
        target.mAverageRateText = Utils.findRequiredViewAsType(source, R.id.heart_rate_average, "field 'mAverageRateText'", TextView.class);
        target.mMaxRateText = Utils.findRequiredViewAsType(source, R.id.heart_rate_max, "field 'mMaxRateText'", TextView.class);
        target.mMinRateText = Utils.findRequiredViewAsType(source, R.id.heart_rate_min, "field 'mMinRateText'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // Guards against a second unbind, which would find the fields already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mHeartCirclePointer = null;
        target.mHeartSyncBtnLayout = null;
        target.mStartEndTimeText = null;
        target.mHeartRateText = null;
        target.mSuggestText = null;
        target.mAverageRateText = null;
        target.mMaxRateText = null;
        target.mMinRateText = null;

        // Removing the listener releases the anonymous class that captures target.
        view2131230893.setOnTouchListener(null);
        view2131230893 = null;

        this.target = null;
    }
}
