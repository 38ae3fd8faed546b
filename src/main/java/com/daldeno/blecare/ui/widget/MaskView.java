/*
 * Draws a full-window guide overlay: a translucent black layer with a transparent hole over a
 * target view, plus a hint image above or below that hole. The constructor records the target's
 * on-screen rectangle and loads the hint. attach computes the hint position and adds the overlay
 * to the activity's decor view. A layout listener on the target refreshes the rectangle and the
 * hint position when the target moves, and a tap anywhere removes the overlay and releases its
 * bitmaps.
 */
package com.daldeno.blecare.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.daldeno.blecare.util.UiUtils;
import com.daldeno.devbox.library.util.Tests;

/**
 * 用於實現新手指導的蒙版层
 */

public class MaskView extends FrameLayout {
    private View targetView;

    private boolean isOval;
    private boolean isAbove;

    private Bitmap hintBitmap;
    private int hintLeft;
    private int hintTop;

    /**
     * Target bounds in global visible coordinates, filled by getGlobalVisibleRect and drawn
     * directly onto the mask that covers the decor view.
     */
    private Rect targetRect;
    private View.OnLayoutChangeListener targetChangeListener;

    private int offsetX;
    private int offsetY;

    /**
     * 高光圆半径
     */
    private int highlightRadius;

    private Bitmap maskBitmap;
    private Canvas maskCanvas;
    private Paint erasePaint;
    private Paint bmpPaint;
    private int width;
    private int height;

    public MaskView(Context context, View targetView, @DrawableRes int maskBitmapRes, boolean isOval) {
        super(context);
        bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // isOval must be set before setTargetView, which reads it to compute the highlight radius.
        this.isOval = isOval;

        setTargetView(targetView);
        setHintBitmap(maskBitmapRes);
    }

    /**
     * 设置目标view
     *
     * @param targetView {@link View}
     */
    public void setTargetView(@NonNull View targetView) {
        // Replaces any earlier target; the old target's listener is removed first, so only the
        // current target moves the hole.
        if (this.targetView != null) this.targetView.removeOnLayoutChangeListener(targetChangeListener);
        this.targetView = targetView;
        targetRect = new Rect();
        this.targetView.getGlobalVisibleRect(targetRect, new Point());
        if (targetChangeListener != null) targetChangeListener = null;

        // Each layout change of the target re-reads its global rectangle and recomputes the hint
        // position, so the hole follows the view.
        targetChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (v != null) {
                v.getGlobalVisibleRect(targetRect, new Point());
                update();
            }
        };
        this.targetView.addOnLayoutChangeListener(targetChangeListener);

        if (isOval) {
            // The circle radius is half the target's width minus one dp, as converted by UiUtils.
            highlightRadius = targetView.getWidth() / 2 - UiUtils.dp2px(1f);
        }
    }

    public void setHintBitmap(@DrawableRes int maskBitmapRes) {
        hintBitmap = UiUtils.toBitmap(UiUtils.getCompatDrawable(maskBitmapRes));
        Tests.checkNull(hintBitmap);
    }

    public void attach(Activity activity, boolean isAbove) {
        attach(activity, 0, 0, isAbove);
    }

    public void attach(Activity activity, int offsetX, int offsetY, boolean isAbove) {
        attach(activity, offsetX, offsetY, 0, isAbove);
    }

    public void attach(Activity activity, int offsetX, int offsetY, int radiusOffset, boolean isAbove) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.isAbove = isAbove;
        // Centers the hint horizontally on the screen, then shifts it by offsetX: a 1080 px screen
        // and a 400 px wide hint give 340 + offsetX. Above the target, the hint's bottom edge
        // meets the target's top; below it, the hint's top edge meets the target's bottom; both
        // are then shifted by offsetY.
        hintLeft = UiUtils.getDeviceScreenWidth() / 2 - hintBitmap.getWidth() / 2 + offsetX;
        if (isAbove) {
            hintTop = targetRect.top - hintBitmap.getHeight() + offsetY;
        } else {
            hintTop = targetRect.bottom + offsetY;
        }
        // Subtracts from the current radius, so the offset accumulates over repeated attach calls.
        highlightRadius -= radiusOffset;

        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        root.addView(this);
    }

    /**
     * Repeats attach's vertical placement with the stored offsets; hintLeft stays unchanged.
     */
    private void update() {
        if (isAbove) {
            hintTop = targetRect.top - hintBitmap.getHeight() + offsetY;
        } else {
            hintTop = targetRect.bottom + offsetY;
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
        width = w;
        init();
    }

    /**
     * Runs on each size change, and recreates the mask bitmap only when it is missing or a
     * different size. setWillNotDraw(false) is needed because a FrameLayout otherwise skips
     * onDraw. The click listener casts the context to Activity to detach the overlay from the
     * decor view, then releases resources.
     */
    private void init() {
        setWillNotDraw(false);
        if (maskCanvas == null || maskBitmap.getWidth() != width || maskBitmap.getHeight() != height) {
            maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            maskCanvas = new Canvas(maskBitmap);
        }

        erasePaint.setColor(Color.WHITE);
        // CLEAR makes whatever this paint covers fully transparent in the mask bitmap, which is
        // how the hole is cut.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setAntiAlias(true);

        setOnClickListener(v -> {
            if (getContext() != null) {
                ((ViewGroup) ((Activity) getContext()).getWindow().getDecorView()).removeView(MaskView.this);
            }
            clear();
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Also returns once clear has nulled the rectangle and the bitmaps.
        if (maskCanvas == null || targetRect == null || hintBitmap == null || maskBitmap == null) {
            return;
        }

        // Drawing goes to an offscreen bitmap, so the CLEAR hole erases only the dimming layer and
        // the views below show through it.
        maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);//重置画板
        maskCanvas.drawARGB(153, 0, 0, 0); // 153 = 0x99

        if (isOval) { // 绘制圆
            maskCanvas.drawCircle(targetRect.centerX(), targetRect.centerY(), highlightRadius, erasePaint);
        } else { // 矩形
            maskCanvas.drawRect(targetRect, erasePaint);
        }

        maskCanvas.drawBitmap(hintBitmap, hintLeft, hintTop, bmpPaint);
        canvas.drawBitmap(maskBitmap, 0, 0, null);
    }

    private void clear() {
        // Detaches from the target and recycles both bitmaps; after this, onDraw returns early
        // because the fields it checks are null.
        targetView.removeOnLayoutChangeListener(targetChangeListener);
        targetChangeListener = null;
        targetView = null;
        targetRect = null;
        if (hintBitmap != null) {
            hintBitmap.recycle();
            hintBitmap = null;
        }
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
    }
}
