/*
 * Binds the views of a SleepInfoFragment layout to its fields through Butter Knife's Unbinder
 * contract. The constructor looks up eleven required views by id and assigns them to the target,
 * then routes debounced clicks on the sleep progress view to the fragment's onCircleClick. unbind
 * reverses this by nulling each field and removing the listener. It works only once per binding,
 * because it clears the target it checks.
 */
package com.daldeno.blecare.ui.view.main;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daldeno.blecare.R;

public class SleepInfoFragment_ViewBinding<T extends SleepInfoFragment> implements Unbinder {
  /**
   * Held so that unbind can null the same fragment's fields; a null value means the binding has
   * already been cleared.
   */
  protected T target;

  /**
   * Kept so that unbind can detach the click listener from the exact view it was set on.
   */
  private View view2131231022;

  @UiThread
  public SleepInfoFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Each lookup throws an exception naming the field when the id is absent from source, so a
    // layout missing one of these views stops binding here instead of leaving a null field.
    target.mNoonValue = Utils.findRequiredViewAsType(source, R.id.health_noon_value, "field 'mNoonValue'", TextView.class);
    target.mNightValue = Utils.findRequiredViewAsType(source, R.id.health_night_value, "field 'mNightValue'", TextView.class);
    target.mNoonTotalTime = Utils.findRequiredViewAsType(source, R.id.health_sleep_noon_total_time, "field 'mNoonTotalTime'", TextView.class);
    target.mNoonDeepTime = Utils.findRequiredViewAsType(source, R.id.health_sleep_noon_deep_time, "field 'mNoonDeepTime'", TextView.class);
    target.mNoonStartTime = Utils.findRequiredViewAsType(source, R.id.health_sleep_noon_start_time, "field 'mNoonStartTime'", TextView.class);
    target.mNoonEndTime = Utils.findRequiredViewAsType(source, R.id.health_sleep_noon_end_time, "field 'mNoonEndTime'", TextView.class);
    target.mNightTotalTime = Utils.findRequiredViewAsType(source, R.id.health_sleep_night_total_time, "field 'mNightTotalTime'", TextView.class);
    target.mNightDeepTime = Utils.findRequiredViewAsType(source, R.id.health_sleep_night_deep_time, "field 'mNightDeepTime'", TextView.class);
    target.mNightStartTime = Utils.findRequiredViewAsType(source, R.id.health_sleep_night_start_time, "field 'mNightStartTime'", TextView.class);
    target.mNightEndTime = Utils.findRequiredViewAsType(source, R.id.health_sleep_night_end_time, "field 'mNightEndTime'", TextView.class);
    // The icon container is expected as a LinearLayout; a layout that declares it as another view
    // type makes this lookup fail during binding.
    target.mHealthIcon = Utils.findRequiredViewAsType(source, R.id.health_icon, "field 'mHealthIcon'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.sleep_progress, "method 'onCircleClick'");
    view2131231022 = view;
    // DebouncingOnClickListener drops a click that arrives while an earlier one is still being
    // handled, so rapid taps reach onCircleClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCircleClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind call lands here and throws, since the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mNoonValue = null;
    target.mNightValue = null;
    target.mNoonTotalTime = null;
    target.mNoonDeepTime = null;
    target.mNoonStartTime = null;
    target.mNoonEndTime = null;
    target.mNightTotalTime = null;
    target.mNightDeepTime = null;
    target.mNightStartTime = null;
    target.mNightEndTime = null;
    target.mHealthIcon = null;

    // Removing the listener drops the anonymous class's reference to target, so the view no longer
    // holds the fragment.
    view2131231022.setOnClickListener(null);
    view2131231022 = null;

    this.target = null;
  }
}
