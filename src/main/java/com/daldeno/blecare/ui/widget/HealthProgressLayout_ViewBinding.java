/*
 * Fills HealthProgressLayout's ring and stub fields by id from the source view, failing if either
 * is absent or of the wrong type, and unbind clears them.
 */
package com.daldeno.blecare.ui.widget;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewStub;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daldeno.blecare.R;

public class HealthProgressLayout_ViewBinding<T extends HealthProgressLayout> implements Unbinder {
    protected T target;

    @UiThread
    public HealthProgressLayout_ViewBinding(T target, View source) {
        this.target = target;

        target.mProgress = Utils.findRequiredViewAsType(source, R.id.health_circle_progress, "field 'mProgress'", CircleProgress.class);
        target.mViewStub = Utils.findRequiredViewAsType(source, R.id.health_info_stub, "field 'mViewStub'", ViewStub.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second unbind throws because target is cleared at the end of the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mProgress = null;
        target.mViewStub = null;

        this.target = null;
    }
}
