/*
 * Shows a full-width 40dp bar that draws one line of white 16dp text centred in it, and fades the
 * bar in and out by animating alpha. showMessage measures the text and attaches the bar to a root
 * ViewGroup when needed. It fades in only if the bar is not already showing, while dismiss fades
 * it out; mIsShowing is the flag shared between them.
 */
package com.daldeno.blecare.ui.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.daldeno.blecare.util.UiUtils;

public class FloatingBar extends FrameLayout {

    private CharSequence mText;
    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mTextWidth;
    private boolean mIsShowing;

    public FloatingBar(Context context) {
        this(context, null);
    }

    public FloatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setBackgroundColor(Color.TRANSPARENT);
        // The bar starts invisible so the first showMessage can fade it from 0 to 1.
        setAlpha(0);
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, UiUtils.dp2px(40)));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(UiUtils.dp2px(16));
    }

    public void showMessage(@NonNull View rootView, CharSequence text) {
        if (text == null) {
            return;
        }
        if (!(rootView instanceof ViewGroup)) {
            throw new IllegalArgumentException("rootView must be a ViewGroup");
        }

        mText = text;
        Rect r = new Rect();
        mTextPaint.getTextBounds(text.toString(), 0, text.length(), r);
        // The text width is cached here so onDraw can centre the text horizontally.
        mTextWidth = r.width();
        invalidate();

        if (!mIsShowing) {
            ViewGroup vg = (ViewGroup) rootView;
            if (vg.indexOfChild(this) < 0) {
                vg.addView(this);
            }

            ObjectAnimator anim = ObjectAnimator.ofFloat(this, "alpha", 0, 1);
            anim.setDuration(600); //600ms
            anim.start();
        }
        mIsShowing = true;
    }

    public void dismiss() {
        // The bar stays attached to its parent at alpha 0, so the next showMessage skips addView
        // and only fades in.
        mIsShowing = false;
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, "alpha", 1, 0);
        anim.setDuration(600); //600ms
        anim.start();
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint.FontMetricsInt fontMetricsInt = mTextPaint.getFontMetricsInt();
        // This baseline centres the text vertically, and top is negative; e.g. a height of 120,
        // top -40 and bottom 10 give 75.
        int baseline = (this.getHeight() - fontMetricsInt.bottom - fontMetricsInt.top) / 2;
        int startX = (this.getWidth() - mTextWidth) / 2;

        if (mText != null) {
            canvas.drawText(mText, 0, mText.length(), startX, baseline, mTextPaint);
        }
    }
}
