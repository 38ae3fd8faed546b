/*
 * A FrameLayout that adds no behavior of its own; its three constructors forward to the framework
 * ones, so it can be built in code or inflated from XML, with or without a default style
 * attribute.
 */
package com.daldeno.blecare.ui.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class HtmlFrameLayout extends FrameLayout {
    public HtmlFrameLayout(@NonNull Context context) {
        super(context);
    }

    public HtmlFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
