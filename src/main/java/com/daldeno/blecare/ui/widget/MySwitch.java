/*
 * Draws a toggle switch: an outlined rounded track and a round thumb whose horizontal position
 * follows process, from 0 (off) to 1 (on). Dragging moves process directly, releasing chooses the
 * state by which half the finger lifted in, and setChecked animates process through an
 * ObjectAnimator that calls setProcess. setProcess clamps the value, sets isChecked at either end
 * and picks the fill color, so touches, animation and onCreateView all pass through it. Colors and
 * the initial state come from a JSON "property" object.
 */
package com.daldeno.blecare.ui.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.daldeno.blecare.util.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MySwitch extends View implements Checkable {
    private final static int ANIMATION_DURATION = 200;

    private Paint mPaint;// 背景色
    private Paint cPaint;// 開關
    private Paint fPaint;// 輪廓


    /**
     * Thumb position in 0..1; lastX and lastProcess hold the touch-down x and the process at that
     * moment, for computing drags.
     */
    private float process = 0;
    private float lastX = 0;
    private float lastProcess = 0;
    private boolean isChecked;
    private boolean isPressed;

    private ObjectAnimator processAnimator;

    private MySwitchOnChangeListener onChangeListener;

    /**
     * Only stores the off-state fill; fillColor picks it up at the next setProcess call.
     */
    public void setOnTintColor(int onTintColor) {
        this.onTintColor = onTintColor;
        postInvalidate();
    }

    /**
     * Also recolors the outline, since fPaint draws the track.
     */
    public void setTintColor(int tintColor) {
        this.tintColor = tintColor;
        fPaint.setColor(tintColor);
        postInvalidate();
    }

    public void setThumbColor(int thumbColor) {
        this.thumbColor = thumbColor;
        cPaint.setColor(thumbColor);
        postInvalidate();
    }

    private static final int OFFSET = 12;

    private RectF rectF = null;

    /**
     * These alphas go onto paints whose color is later replaced by setColor or setARGB, which also
     * set alpha, so the colors' own alpha is what gets drawn.
     */
    private int thumbAlpha = 1;
    private int tintAlpha = 1;
    private int onTintAlpha = 1;

    //按钮颜色
    private int onTintColor = Color.parseColor("#EEEEEE"); //未激活时填充色
    private int tintColor = Color.parseColor("#03A9F4"); //激活时填充色
    private int thumbColor = Color.WHITE; //开关按钮颜色
    /**
     * The fill in use; it switches between tintColor and onTintColor when process crosses 0.5.
     */
    private int fillColor;

    public MySwitch(Context context, JSONObject object) {
        super(context);
        init(object);
    }

    public void setOnChangeListener(MySwitchOnChangeListener listener) {
        onChangeListener = listener;
    }

    public interface MySwitchOnChangeListener {
        void onChange(boolean isChecked, MySwitch sw);
    }

    /**
     * Exact specs are honoured; any other mode falls back to 128 dp by 48 dp.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            width = widthSpecSize;

        } else {
            width = dip2px(getContext(), 128f);
        }

        if (heightSpecMode == MeasureSpec.EXACTLY) {
            height = heightSpecSize;

        } else {
            height = dip2px(getContext(), 48f);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawFrameRoundRect(canvas);
        drawCircle(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastProcess = getProcess();
                isPressed = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Adds the finger's travel, as a fraction of the width, to the process at
                // touch-down: on a 200 px wide switch, moving 50 px right from 0 gives 0.25.
                // Reaching either end sets isChecked through setProcess.
                setProcess(lastProcess + (event.getX() - lastX) / getWidth());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The state follows where the finger lifts, not the drag distance: on a 200 px
                // switch, lifting at x 101 checks it and at x 100 unchecks it.
                if (event.getX() > getWidth() / 2) {
                    setChecked(true);
                } else {
                    setChecked(false);
                }
                isPressed = false;
                // Snapping makes process agree with isChecked even when setChecked found no change
                // and started no animation, for example after a drag to 0.3 that ends in the left
                // half.
                if(isChecked()){
                    setProcess(1);
                }else{
                    setProcess(0);
                }

                // Called after every release or cancel, even when the state is unchanged; a
                // listener must be set before the first touch.
                onChangeListener.onChange(isChecked(), this);
                break;
        }
        return true;
    }

    @Override
    public void setChecked(boolean checked) {
        // Example: turning on from process 0, the animator's first frame calls setProcess(0),
        // which sets isChecked to false; the assignment after animateSwitch then restores true.
        if (isChecked != checked) {
            // the animator's first frame sets the start position, which may reset isChecked
            animateSwitch(checked);
            isChecked = checked;
        }
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked);
    }

    private void init(JSONObject json) {

        try {
            // The keys are read in order, and the first missing key throws JSONException, which is
            // printed while the keys after it keep their defaults. status is a string, and only
            // "true" in any letter case gives checked.
            JSONObject property = json.getJSONObject("property");
            thumbColor = Color.parseColor(property.getString("ThumbColor"));
            onTintColor = UiUtils.getColor(property.getString("OnTintColor"));
            tintColor = Color.parseColor(property.getString("TintColor"));
            isChecked = Boolean.valueOf(json.getJSONObject("property").getString("status"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        isPressed = false;
        // process starts at 0 whatever the status; onCreateView moves it to match isChecked.
        process = 0;
        fillColor = this.onTintColor;

        // 使用软件绘制层
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        initAnimation();
        initPaint();
    }

    /**
     * 初始化动画效果
     */
    private void initAnimation() {
        // The "process" property name makes the animator call setProcess and getProcess by name,
        // so renaming them stops the animation; animateSwitch replaces the 0..1 values before each
        // start.
        processAnimator = ObjectAnimator.ofFloat(this, "process",
                new float[]{0, 1f});
        processAnimator.setDuration(ANIMATION_DURATION);
        processAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * 初始化画笔工具
     */
    private void initPaint() {

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(0);
        mPaint.setAlpha(tintAlpha);
        mPaint.setStyle(Paint.Style.FILL);

        fPaint = new Paint();
        fPaint.setAntiAlias(true);
        fPaint.setColor(tintColor);
        fPaint.setStrokeWidth(2);
        fPaint.setStyle(Paint.Style.STROKE);

        cPaint = new Paint();
        cPaint.setAntiAlias(true);
        cPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        cPaint.setAlpha(thumbAlpha);
        cPaint.setStrokeWidth(1);
        cPaint.setColor(thumbColor);
    }

    public float getProcess() {
        return process;
    }

    /**
     * Example: 1.3 becomes 1 and checks the switch, -0.2 becomes 0 and unchecks it, and 0.6 is
     * kept with isChecked unchanged but the fill switched to tintColor.
     */
    public void setProcess(float process) {
        //处理数值，防止溢出
        if (process >= 1f) {
            this.process = 1;
            isChecked = true;
        } else if (process <= 0) {
            this.process = 0;
            isChecked = false;
        } else {
            this.process = process;
        }
        //同步颜色

        if (this.process > 0.5) {
            fillColor = tintColor;

        } else {
            fillColor = onTintColor;

        }
        postInvalidate();
    }

    /**
     * Restarts from the current process, so reversing mid-way continues from where the thumb is
     * instead of jumping.
     */
    private void animateSwitch(boolean isChecked) {
        if (processAnimator.isRunning()) {
            processAnimator.cancel();
        }
        if (isChecked) {
            processAnimator.setFloatValues(process, 1f);
        } else {
            processAnimator.setFloatValues(process, 0f);
        }
        processAnimator.start();
    }

    /**
     * The fill alpha dips toward the middle: process 0 gives 255, 0.25 gives 191, 0.5 gives 127
     * and 1 gives 255, and the result is then scaled by fillColor's own alpha.
     */
    private int getColorAlpha() {
        int alpha;
        if (getProcess() >= 0 && getProcess() < 0.5) {
            alpha = (int) (255 * (1 - getProcess()));
        } else
            alpha = (int) (255 * getProcess());

        return Color.alpha(fillColor) * alpha / 255;
    }

    /**
     * Fills the track with fillColor at the alpha from getColorAlpha, using the same inset
     * rectangle as the outline.
     */
    private void drawRect(Canvas canvas) {
        mPaint.setARGB(getColorAlpha(), Color.red(fillColor),
                Color.green(fillColor), Color.blue(fillColor));
        if (rectF == null) {
            rectF = new RectF(OFFSET, OFFSET, getWidth() - OFFSET, getHeight()
                    - OFFSET);
        }
        canvas.drawRoundRect(rectF, (getHeight() - OFFSET) / 2,
                (getHeight() - OFFSET) / 2, mPaint);
    }

    /**
     * The rectangle is built at the first draw from the size at that moment, inset by OFFSET (12
     * px) on each side, and then reused. With height 96 the corner radius is (96 - 12) / 2 = 42.
     */
    private void drawFrameRoundRect(Canvas canvas) {

        if (rectF == null) {
            rectF = new RectF(OFFSET, OFFSET, getWidth() - OFFSET, getHeight()
                    - OFFSET);
        }
        canvas.drawRoundRect(rectF, (getHeight() - OFFSET) / 2,
                (getHeight() - OFFSET) / 2, fPaint);
    }

    /**
     * The thumb center moves from height/2 at process 0 to width - height/2 at 1; with width 200
     * and height 96, that is 48 to 152. Its radius is a third of the height (32 here), and it
     * grows by 6 with a deeper shadow while pressed.
     */
    private void drawCircle(Canvas canvas) {
        if (isPressed) {
            cPaint.setShadowLayer(OFFSET, 0, OFFSET, Color.argb(61, 0, 0, 0));
            canvas.drawCircle(getHeight() / 2 + (getWidth() - getHeight())
                            * process, getHeight() / 2,
                    (getHeight() - getHeight() / 3) / 2 + 6, cPaint);

        } else {
            cPaint.setShadowLayer(OFFSET / 2, 0, OFFSET / 2, Color.argb(61, 0, 0, 0));

            canvas.drawCircle(getHeight() / 2 + (getWidth() - getHeight())
                            * process, getHeight() / 2,
                    (getHeight() - getHeight() / 3) / 2, cPaint);
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating.
     */
    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Places the switch at (left, top) with a fixed pixel size, and sets process from isChecked
     * before adding it, so the thumb and fill start at the stored state.
     */
    public void onCreateView(FrameLayout frameLayout, int left, int top, int width, int height) {
        setPadding(0, 0, 0, 0);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                width, height);
        frameLayoutParams.setMargins(left, top, left + frameLayoutParams.width,
                top + frameLayoutParams.height);
        this.setLayoutParams(frameLayoutParams);
        this.setProcess(isChecked ? 1 : 0);
        frameLayout.addView(this);
    }
}
