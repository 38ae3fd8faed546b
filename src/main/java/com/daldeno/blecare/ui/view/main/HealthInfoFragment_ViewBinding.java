/*
 * Looks up the health info widgets in a fragment's inflated layout, casts each to its expected
 * type and stores it in the fragment's fields. Clicks on the step progress layout are routed
 * through a debouncing listener to the fragment's onCircleBtnClick. unbind reverses this: it nulls
 * each bound field, removes the click listener and drops the target, so each binding can be
 * unbound once.
 */
package com.daldeno.blecare.ui.view.main;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daldeno.blecare.R;

public class HealthInfoFragment_ViewBinding<T extends HealthInfoFragment> implements Unbinder {
    protected T target;

    /**
     * Keeps the clicked view so unbind can remove its listener.
     */
    private View view2131231039;

    @UiThread
    public HealthInfoFragment_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // findRequiredView fails with this description if the id is missing from the layout; the
        // text names both the field and the click method that depend on the view.
        view = Utils.findRequiredView(source, R.id.step_progress, "field 'mProgressLayout' and method 'onCircleBtnClick'");
        target.mProgressLayout = Utils.castView(view, R.id.step_progress, "field 'mProgressLayout'", RelativeLayout.class);
        view2131231039 = view;
        // The debouncing listener drops clicks that arrive before the previous one has been
        // handled, so a burst of taps calls onCircleBtnClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCircleBtnClick(p0);
            }
        });
        target.mHealthInfoLayout = Utils.findRequiredViewAsType(source, R.id.health_info_layout, "field 'mHealthInfoLayout'", LinearLayout.class);
        target.mHealthIcon = Utils.findRequiredViewAsType(source, R.id.health_icon, "field 'mHealthIcon'", LinearLayout.class);
        target.mCurrentValText = Utils.findRequiredViewAsType(source, R.id.health_current_value, "field 'mCurrentValText'", TextView.class);
        target.mTargetValText = Utils.findRequiredViewAsType(source, R.id.health_target_value, "field 'mTargetValText'", TextView.class);
        target.mTopRank = Utils.findRequiredViewAsType(source, R.id.step_rank_top, "field 'mTopRank'", TextView.class);
        target.mYourRank = Utils.findRequiredViewAsType(source, R.id.step_rank_your, "field 'mYourRank'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second unbind finds target null and throws instead of clearing the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mProgressLayout = null;
        target.mHealthInfoLayout = null;
        target.mHealthIcon = null;
        target.mCurrentValText = null;
        target.mTargetValText = null;
        target.mTopRank = null;
        target.mYourRank = null;

        // Detaches the listener, whose anonymous class captures target, so the view no longer
        // holds the fragment.
        view2131231039.setOnClickListener(null);
        view2131231039 = null;

        this.target = null;
    }
}
