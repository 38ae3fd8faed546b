/*
 * Connects RegisterInfoFragment to its layout: the constructor fills the four text fields by id
 * and makes the finish button call onFinishBtnClick through a DebouncingOnClickListener. unbind
 * clears the fields and that listener, and throws if called again.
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

public class RegisterInfoFragment_ViewBinding<T extends RegisterInfoFragment> implements Unbinder {
  protected T target;

  /**
   * The finish button has no field in the fragment, so this reference is the only way unbind can
   * remove its listener.
   */
  private View view2131230973;

  @UiThread
  public RegisterInfoFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mNicknameText = Utils.findRequiredViewAsType(source, R.id.register_nickname, "field 'mNicknameText'", EditText.class);
    target.mPwdText = Utils.findRequiredViewAsType(source, R.id.register_pwd, "field 'mPwdText'", EditText.class);
    target.mConfirmText = Utils.findRequiredViewAsType(source, R.id.register_pwd_confirm, "field 'mConfirmText'", EditText.class);
    target.mCodeText = Utils.findRequiredViewAsType(source, R.id.register_code, "field 'mCodeText'", EditText.class);
    // Looked up only for its click method; if the id is missing, the quoted text names that method
    // in the error.
    view = Utils.findRequiredView(source, R.id.register_finish_btn, "method 'onFinishBtnClick'");
    view2131230973 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFinishBtnClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mNicknameText = null;
    target.mPwdText = null;
    target.mConfirmText = null;
    target.mCodeText = null;

    view2131230973.setOnClickListener(null);
    view2131230973 = null;

    this.target = null;
  }
}
