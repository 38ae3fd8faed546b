/*
 * Wires ForgetPhoneFragment's layout to its fields and click handlers. The constructor looks up
 * each required view by id and assigns it to the target. It also registers debouncing listeners
 * that forward clicks on the send and submit buttons to onVerifySendClick and onSubmitClick.
 * unbind reverses this by clearing the fields and listeners, and it may be called only once.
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

public class ForgetPhoneFragment_ViewBinding <T extends ForgetPhoneFragment> implements Unbinder {
    /**
     * The fragment being bound; unbind sets it to null, which is how a second unbind is detected.
     */
    protected T target;

    /**
     * Kept so that unbind can detach the send button's listener.
     */
    private View view2131230861;
    /**
     * Kept so that unbind can detach the submit button's listener.
     */
    private View view2131230859;

    @UiThread
    public ForgetPhoneFragment_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws, quoting the given description, when the view is missing
        // or has another type, so every one of these ids must exist in the layout.
        target.mCardIDNumber = Utils.findRequiredViewAsType(source, R.id.forget_id, "field 'mCardIDNumber'", EditText.class);
        target.mName = Utils.findRequiredViewAsType(source, R.id.forget_name, "field 'mName'", EditText.class);
        target.mPhoneNumber = Utils.findRequiredViewAsType(source, R.id.forget_phone_number, "field 'mPhoneNumber'", EditText.class);
        target.mVerifyCodeText = Utils.findRequiredViewAsType(source, R.id.forget_verify_code, "field 'mVerifyCodeText'", EditText.class);
        // One lookup serves both the field and the click handler, which is why the description
        // names both.
        view = Utils.findRequiredView(source, R.id.forget_verify_send_btn, "field 'mVerifySendBtn' and method 'onVerifySendClick'");
        target.mVerifySendBtn = Utils.castView(view, R.id.forget_verify_send_btn, "field 'mVerifySendBtn'", Button.class);
        view2131230861 = view;
        // The debouncing listener drops rapid repeat clicks, limiting duplicate send-code
        // requests.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onVerifySendClick(p0);
            }
        });
        target.mPhonePasswdText = Utils.findRequiredViewAsType(source, R.id.forget_phone_passwd, "field 'mPhonePasswdText'", EditText.class);
        target.mConfirmPasswdText = Utils.findRequiredViewAsType(source, R.id.forget_phone_confirm_passwd, "field 'mConfirmPasswdText'", EditText.class);
        view = Utils.findRequiredView(source, R.id.forget_phone_submit_btn, "field 'mSubmitBtn' and method 'onSubmitClick'");
        target.mSubmitBtn = Utils.castView(view, R.id.forget_phone_submit_btn, "field 'mSubmitBtn'", Button.class);
        view2131230859 = view;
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
        T target = this.target;
        // A second call throws because the first call already cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mCardIDNumber = null;
        target.mName = null;
        target.mPhoneNumber = null;
        target.mVerifyCodeText = null;
        target.mVerifySendBtn = null;
        target.mPhonePasswdText = null;
        target.mConfirmPasswdText = null;
        target.mSubmitBtn = null;

        // The listeners are removed so the buttons no longer call into the fragment.
        view2131230861.setOnClickListener(null);
        view2131230861 = null;
        view2131230859.setOnClickListener(null);
        view2131230859 = null;

        this.target = null;
    }
}
