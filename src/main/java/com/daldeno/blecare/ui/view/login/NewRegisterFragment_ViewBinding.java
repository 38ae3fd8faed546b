/*
 * Connects NewRegisterFragment to its inflated layout. The constructor looks up each required view
 * by id and stores it in the fragment's package-visible fields. It also attaches
 * DebouncingOnClickListener instances so the send and submit buttons call onVerifySendClick and
 * onSubmitClick. unbind reverses this by clearing every field and both listeners, and may run only
 * once per binding.
 */
package com.daldeno.blecare.ui.view.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daldeno.blecare.R;

public class NewRegisterFragment_ViewBinding<T extends NewRegisterFragment> implements Unbinder {
  /**
   * The bound fragment; unbind sets it to null, which is how a second unbind is detected.
   */
  protected T target;

  /**
   * The send button is also kept here so unbind can remove its click listener.
   */
  private View view2131230985;

  private View view2131230981;

  @UiThread
  public NewRegisterFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Utils.findRequiredViewAsType fails when the id is absent or the view has another type; the
    // quoted text names the field in that error.
    target.mUserName = Utils.findRequiredViewAsType(source, R.id.register_username, "field 'mUserName'", EditText.class);
    target.mCardIDNumber = Utils.findRequiredViewAsType(source, R.id.register_id, "field 'mCardIDNumber'", EditText.class);
    target.mName = Utils.findRequiredViewAsType(source, R.id.register_name, "field 'mName'", EditText.class);
    target.mPhoneNumber = Utils.findRequiredViewAsType(source, R.id.register_phone_number, "field 'mPhoneNumber'", EditText.class);
    target.mVerifyCodeText = Utils.findRequiredViewAsType(source, R.id.register_verify_code, "field 'mVerifyCodeText'", EditText.class);
    // This button backs both a field and a click method, so it is found once, cast for the field,
    // and reused for the listener.
    view = Utils.findRequiredView(source, R.id.register_verify_send_btn, "field 'mVerifySendBtn' and method 'onVerifySendClick'");
    target.mVerifySendBtn = Utils.castView(view, R.id.register_verify_send_btn, "field 'mVerifySendBtn'", Button.class);
    view2131230985 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVerifySendClick(p0);
      }
    });
    target.mPhonePasswdText = Utils.findRequiredViewAsType(source, R.id.register_pwd, "field 'mPhonePasswdText'", EditText.class);
    target.mConfirmPasswdText = Utils.findRequiredViewAsType(source, R.id.register_confirm_passwd, "field 'mConfirmPasswdText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.register_submit_btn, "field 'mSubmitBtn' and method 'onSubmitClick'");
    target.mSubmitBtn = Utils.castView(view, R.id.register_submit_btn, "field 'mSubmitBtn'", Button.class);
    view2131230981 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubmitClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second call throws IllegalStateException because target is cleared at the end of the
    // first.
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mUserName = null;
    target.mCardIDNumber = null;
    target.mName = null;
    target.mPhoneNumber = null;
    target.mVerifyCodeText = null;
    target.mVerifySendBtn = null;
    target.mPhonePasswdText = null;
    target.mConfirmPasswdText = null;
    target.mSubmitBtn = null;

    // Removing the listeners drops their references to the fragment.
    view2131230985.setOnClickListener(null);
    view2131230985 = null;
    view2131230981.setOnClickListener(null);
    view2131230981 = null;

    this.target = null;
  }
}
