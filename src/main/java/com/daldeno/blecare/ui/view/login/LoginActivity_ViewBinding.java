/*
 * Connects LoginActivity's two text fields and four buttons. The constructor assigns the name and
 * password fields from the layout. It also sets debouncing listeners on the forget, submit,
 * register and skip views, and each listener calls the matching handler. unbind clears the fields
 * and those listeners, and throws if it is called a second time.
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

public class LoginActivity_ViewBinding<T extends LoginActivity> implements Unbinder {
    /**
     * Cleared by unbind; null means the bindings are already gone.
     */
    protected T target;

    /**
     * Each stored view lets unbind remove the listener it was given; the four map to forget,
     * submit, register and skip, in that order.
     */
    private View view2131230917;
    private View view2131230927;
    private View view2131230925;
    private View view2131230926;

    @UiThread
    public LoginActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        target.mLoginName = Utils.findRequiredViewAsType(source, R.id.login_name, "field 'mLoginName'", EditText.class);
        target.mLoginPassword = Utils.findRequiredViewAsType(source, R.id.login_password, "field 'mLoginPassword'", EditText.class);
        // These buttons have no field in the activity, so they are looked up only to attach a
        // listener.
        view = Utils.findRequiredView(source, R.id.login_forget, "method 'onForgetClick'");
        view2131230917 = view;
        // Debouncing stops quick double taps from running a handler twice, such as starting two
        // logins.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onForgetClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.login_submit_btn, "method 'onSubmitClick'");
        view2131230927 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSubmitClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.login_register_btn, "method 'onRegisterClick'");
        view2131230925 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRegisterClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.login_skip_btn, "method 'onSkipClick'");
        view2131230926 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSkipClick(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second call throws because the first call already cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mLoginName = null;
        target.mLoginPassword = null;

        // Removing the listeners drops their references to the activity.
        view2131230917.setOnClickListener(null);
        view2131230917 = null;
        view2131230927.setOnClickListener(null);
        view2131230927 = null;
        view2131230925.setOnClickListener(null);
        view2131230925 = null;
        view2131230926.setOnClickListener(null);
        view2131230926 = null;

        this.target = null;
    }
}
