/*
 * Connects SettingsFragment's layout to the fragment. The constructor looks up each view by id,
 * stores the views in the fragment's fields, and gives the clickable rows listeners that forward
 * to the fragment's @OnClick handlers. unbind reverses all of this. It has to follow the
 * constructor, and a second call throws because target is then null.
 */
package com.daldeno.blecare.ui.view.main;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daldeno.blecare.R;

public class SettingsFragment_ViewBinding<T extends SettingsFragment> implements Unbinder {
    /**
     * The fragment that receives the views. unbind sets it to null, which marks the bindings as
     * cleared.
     */
    protected T target;

    /**
     * Each of the seven view fields holds one row that got a listener, so unbind can detach that
     * listener later.
     */
    private View view2131231013;

    private View view2131231010;

    private View view2131231009;

    private View view2131231007;

    private View view2131231017;

    private View view2131231011;

    private View view2131231012;

    @UiThread
    public SettingsFragment_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // A required lookup fails if the id is missing or the view has another type; the quoted
        // text names the field in that failure.
        target.mAvatarView = Utils.findRequiredViewAsType(source, R.id.settings_avatar, "field 'mAvatarView'", ImageView.class);
        target.mUserText = Utils.findRequiredViewAsType(source, R.id.settings_user, "field 'mUserText'", TextView.class);
        target.mPositionText = Utils.findRequiredViewAsType(source, R.id.settings_user_position, "field 'mPositionText'", TextView.class);
        target.mHealthInfo = Utils.findRequiredViewAsType(source, R.id.settings_user_health_info, "field 'mHealthInfo'", TextView.class);
        // One lookup serves both the field and the click handler; castView then checks the view's
        // type for the field.
        view = Utils.findRequiredView(source, R.id.settings_bind_student, "field 'mBindStudent' and method 'onBindStudentIdClick'");
        target.mBindStudent = Utils.castView(view, R.id.settings_bind_student, "field 'mBindStudent'", TextView.class);
        view2131231009 = view;
        // A debouncing listener drops a click that arrives while an earlier bound click is still
        // pending, so a fast double tap does not add two child pages.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBindStudentIdClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.settins_clear, "field 'mClearText' and method 'onClear'");
        target.mClearText = Utils.castView(view, R.id.settins_clear, "field 'mClearText'", TextView.class);
        view2131231017 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClear(p0);
            }
        });
        target.mWebLayout = Utils.findRequiredViewAsType(source, R.id.setting_web, "field 'mWebLayout'", LinearLayout.class);
        // This row gets only a click handler, with no field on the fragment.
        view = Utils.findRequiredView(source, R.id.settings_profile, "method 'onProfileClick'");
        view2131231013 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onProfileClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_device, "method 'onDeviceManageClick'");
        view2131231010 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onDeviceManageClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_preference, "method 'onSettingsClick'");
        view2131231012 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSettingsClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_about, "method 'onAboutClick'");
        view2131231007 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAboutClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_logout, "method 'onLogoutClick'");
        view2131231011 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onLogoutClick(p0);
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        // Guards against a second unbind after the fields have been cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mAvatarView = null;
        target.mUserText = null;
        target.mPositionText = null;
        target.mHealthInfo = null;
        target.mBindStudent = null;
        target.mClearText = null;
        target.mWebLayout = null;

        // Detaching the listeners stops the views from keeping this binding, and through it the
        // fragment, reachable.
        view2131231009.setOnClickListener(null);
        view2131231009 = null;
        view2131231017.setOnClickListener(null);
        view2131231017 = null;
        view2131231013.setOnClickListener(null);
        view2131231013 = null;
        view2131231010.setOnClickListener(null);
        view2131231010 = null;
        view2131231012.setOnClickListener(null);
        view2131231012 = null;
        view2131231007.setOnClickListener(null);
        view2131231007 = null;
        view2131231011.setOnClickListener(null);
        view2131231011 = null;

        this.target = null;
    }
}
