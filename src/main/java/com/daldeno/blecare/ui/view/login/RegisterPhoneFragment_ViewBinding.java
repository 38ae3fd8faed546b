/*
 * Connects RegisterPhoneFragment to its layout: the constructor fills mPhoneText and makes the
 * verify button call onSendVerifyCodeClick through a DebouncingOnClickListener. unbind clears both
 * and throws on a second call.
 */
package com.daldeno.blecare.ui.view.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daldeno.blecare.R;

public class RegisterPhoneFragment_ViewBinding<T extends RegisterPhoneFragment> implements Unbinder {
  protected T target;

  /**
   * Held only so unbind can detach the verify button's listener.
   */
  private View view2131230983;

  @UiThread
  public RegisterPhoneFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mPhoneText = Utils.findRequiredViewAsType(source, R.id.register_phone, "field 'mPhoneText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.register_verify_btn, "method 'onSendVerifyCodeClick'");
    view2131230983 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendVerifyCodeClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mPhoneText = null;

    view2131230983.setOnClickListener(null);
    view2131230983 = null;

    this.target = null;
  }
}
