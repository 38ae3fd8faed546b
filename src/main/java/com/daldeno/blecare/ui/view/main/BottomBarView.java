/*
 * Bottom navigation bar made of the RadioButtons inflated from view_bottom_bar into
 * bottom_bar_group_layout. Taps on a button and calls to setSelectedItem both go through onClick.
 * onClick checks only the chosen button, unchecks the others and reports the chosen position to
 * the NavigationListener, if one is set.
 */
package com.daldeno.blecare.ui.view.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import butterknife.ButterKnife;

import com.orhanobut.logger.Logger;
import com.daldeno.blecare.R;

/**
 * 自定义底部导航栏
 *
 */

public class BottomBarView extends LinearLayout implements View.OnClickListener {
    public static final String TAG = "BottomBarView";
    private RadioButton[] mButtons;
    private NavigationListener mClickListener;

    public BottomBarView(Context context) {
        this(context, null);
    }

    public BottomBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * If the layout has no bottom_bar_group_layout, mButtons stays null and setSelectedItem only
     * logs.
     */
    private void init() {
        inflate(getContext(), R.layout.view_bottom_bar, this);
        ViewGroup group = ButterKnife.findById(this, R.id.bottom_bar_group_layout);
        if (group != null) {
            mButtons = new RadioButton[group.getChildCount()];
            final int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                // Every child is cast, so a child that is not a RadioButton fails here with
                // ClassCastException.
                mButtons[i] = (RadioButton) group.getChildAt(i);
                mButtons[i].setOnClickListener(this);
            }
        }
    }

    public void setSelectedItem(int index) {
        // An index at or past the button count only logs an error. For example, with four buttons,
        // index 4 logs and leaves the selection as it is.
        if (mButtons == null || mButtons.length <= index) {
            Logger.t(TAG).e("index out of range");
        } else {
            // Reusing onClick means that a selection made in code notifies the listener exactly
            // like a tap.
            onClick(mButtons[index]);
        }
    }

    public void setOnNavigateListener(NavigationListener listener) {
        mClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // index stays 0 when v is none of the buttons. Tapping the third button checks i = 2,
        // unchecks the rest and calls onNavigate(2).
        int index = 0;
        for (int i = 0, length = mButtons.length; i < length; i++) {
            final boolean checked = v == mButtons[i];
            mButtons[i].setChecked(checked);
            if (checked) index = i;
        }
        // The listener is optional; the checked state changes even without one.
        if (mClickListener != null) {
            mClickListener.onNavigate(index);
        }
    }

    public interface NavigationListener {
        void onNavigate(int position);
    }
}
