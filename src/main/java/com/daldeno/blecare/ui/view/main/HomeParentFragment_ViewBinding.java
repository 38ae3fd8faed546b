/*
 * Looks up a HomeParentFragment's tab strip and view pager in its inflated view and assigns them
 * to the fragment's fields, along with the snack colour resolved against the current theme. unbind
 * later clears the two view fields and drops the target.
 */
package com.daldeno.blecare.ui.view.main;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.astuetz.PagerSlidingTabStrip;
import com.daldeno.blecare.R;

public class HomeParentFragment_ViewBinding<T extends HomeParentFragment> implements Unbinder {
  protected T target;

  @UiThread
  public HomeParentFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.mTabStrip = Utils.findRequiredViewAsType(source, R.id.main_tab_strip, "field 'mTabStrip'", PagerSlidingTabStrip.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.main_view_pager, "field 'mViewPager'", ViewPager.class);

    Context context = source.getContext();
    target.mSnackColor = Utils.getColor(context.getResources(), context.getTheme(), R.color.snack_orange);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null here and throws, so unbind must run at most once
    // per binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTabStrip = null;
    target.mViewPager = null;

    this.target = null;
  }
}
