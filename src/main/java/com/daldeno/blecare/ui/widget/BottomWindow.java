/*
 * A PopupWindow with a white background that is shown at the bottom of an Activity's window. A
 * subclass supplies the content view, and callers can add a negative and a positive button row.
 */
package com.daldeno.blecare.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import butterknife.ButterKnife;

import com.daldeno.blecare.R;

public abstract class BottomWindow extends PopupWindow {
    private Context mContext;

    LinearLayout mContentLayout, mButtonLayout;

    Button mNegativeBtn, mPositiveBtn;

    public BottomWindow(Context context) {
        super(context);
        mContext = context;

        View contentView = View.inflate(context, R.layout.view_bottom_window, null);
        // 设置SelectPicPopupWindow的View
        this.setContentView(contentView);
        // 设置SelectPicPopupWindow弹出窗体的背景
        this.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        mContentLayout = ButterKnife.findById(contentView, R.id.bottom_window_content_layout);
        mButtonLayout = ButterKnife.findById(contentView, R.id.bottom_window_button_layout);
        mNegativeBtn = ButterKnife.findById(contentView, R.id.bottom_window_negative_btn);
        mPositiveBtn = ButterKnife.findById(contentView, R.id.bottom_window_positive_btn);

        // getDataView runs here, inside the superclass constructor, so it executes before the
        // subclass's field initialisers and constructor body and cannot rely on anything they set.
        mContentLayout.addView(getDataView());
    }

    abstract View getDataView();

    public void buttons(View.OnClickListener closeListener, View.OnClickListener confirmListener) {
        // The button row is shown only when both listeners are non-null; if either is null the row
        // is hidden, though the other listener is still attached.
        mButtonLayout.setVisibility(closeListener != null && confirmListener != null ? View.VISIBLE : View.GONE);
        mNegativeBtn.setOnClickListener(closeListener);
        mPositiveBtn.setOnClickListener(confirmListener);
    }

    public void show() {
        // The cast requires the context to be an Activity, because its window's decor view serves
        // as the anchor for the popup.
        showAtLocation(((Activity) mContext).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    protected Context getContext() {
        return mContext;
    }
}
