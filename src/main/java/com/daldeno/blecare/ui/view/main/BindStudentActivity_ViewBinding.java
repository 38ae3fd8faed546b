/*
 * ButterKnife binding for BindStudentActivity. The constructor finds the name, ID, message and
 * submit views in source by ID and stores them in the activity's fields. A missing view, or one of
 * the wrong type, throws an error that names the field. It also routes clicks on the submit view
 * to onSubmitClick. unbind() reverses all of this and works only once.
 */
package com.daldeno.blecare.ui.view.main;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daldeno.blecare.R;

public class BindStudentActivity_ViewBinding<T extends BindStudentActivity> implements Unbinder {
  protected T target;

  /**
   * The submit view is kept here so that unbind can detach its click listener after the target's
   * fields are nulled.
   */
  private View mBindStudentSubmitView;

  @UiThread
  public BindStudentActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mBindStudentName = Utils.findRequiredViewAsType(source, R.id.bind_student_name, "field 'mBindStudentName'", EditText.class);
    target.mBindStudentId = Utils.findRequiredViewAsType(source, R.id.bind_student_id, "field 'mBindStudentId'", EditText.class);
    target.mBindStudentMsg = Utils.findRequiredViewAsType(source, R.id.bind_student_msg, "field 'mBindStudentMsg'", TextView.class);
    // The description names both the field and the method, so an error for a missing view says
    // what needed it.
    view = Utils.findRequiredView(source, R.id.bind_student_submit, "field 'mBindStudentSubmit' and method 'onSubmitClick'");
    target.mBindStudentSubmit = Utils.castView(view, R.id.bind_student_submit, "field 'mBindStudentSubmit'", TextView.class);
    mBindStudentSubmitView = view;
    // ButterKnife's debouncing listener ignores a click that arrives right after another, so a
    // quick double tap does not submit twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSubmitClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws instead of doing nothing, because target is null after the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mBindStudentName = null;
    target.mBindStudentId = null;
    target.mBindStudentMsg = null;
    target.mBindStudentSubmit = null;

    // Removing the listener drops the view's reference to the activity through the anonymous
    // listener.
    mBindStudentSubmitView.setOnClickListener(null);
    mBindStudentSubmitView = null;

    this.target = null;
  }
}
