/*
 * Draws a vertical wheel of strings and turns touches into a selected index. The selected item
 * sits in the middle row between two lines, with mOffset rows above and below; a drag moves
 * mDragOffset in pixels, and onDraw splits that offset into a shift of whole rows plus a
 * remainder. On release, select rounds the offset or the tap position to a row, clamps or wraps it
 * through toIndex, resets the drag and calls the listener only when the index changed. Setters
 * that change row height call requestLayout; those that change only drawing call invalidate.
 */
package com.daldeno.blecare.ui.view.WheelView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel picker: the selected item in the middle, offset items above and below it. Dragging
 * moves the items, releasing selects the item in the middle; tapping a row selects that row.
 */
public class WheelView extends View {

    public interface OnItemSelectListener {
        void onSelected(int index);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mTouchSlop;
    private List<String> mItems = new ArrayList<>();
    /**
     * Within 0..size-1 once items are set, and 0 while the list is empty.
     */
    private int mSelectedIndex;
    /**
     * Fixed row height in px; 0 or less lets getItemHeight derive it from the font.
     */
    private int mWheelSize;
    private float mLineSpaceMultiplier = 2.0F;
    private float mTextSize;
    private int mTextColorNormal = Color.GRAY;
    private int mTextColorFocus = Color.BLACK;
    private int mOffset = 1;
    private boolean mCycleDisable = true;
    private boolean mUseWeight;
    private boolean mTextSizeAutoFit = true;
    private String mLabel = "";
    private boolean mOnlyShowCenterLabel;
    private OnItemSelectListener mListener;

    private float mDownY;
    private float mLastY;
    /**
     * Pixels the items have moved since the last selection; positive when dragged down, which
     * brings earlier items to the middle.
     */
    private float mDragOffset;
    private boolean mDragging;

    /**
     * @param wheelSize height of one row in px; 0 takes the text height times the line space
     *                  multiplier
     */
    public WheelView(Context context, int wheelSize) {
        super(context);
        mWheelSize = wheelSize;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Sets mTextSize before the first measure; the paint only receives it in onMeasure and
        // onDraw.
        setTextSize(16);
    }

    public void setLineSpaceMultiplier(float multiplier) {
        mLineSpaceMultiplier = multiplier;
        requestLayout();
    }

    /**
     * @param size text size in sp
     */
    public void setTextSize(float size) {
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        requestLayout();
    }

    public void setTypeface(Typeface typeface) {
        mPaint.setTypeface(typeface);
        invalidate();
    }

    public void setTextColor(int normal, int focus) {
        mTextColorNormal = normal;
        mTextColorFocus = focus;
        invalidate();
    }

    /**
     * @param offset rows shown above and below the selected one
     */
    public void setOffset(int offset) {
        mOffset = offset;
        requestLayout();
    }

    /**
     * @param cycleDisable false lets the items wrap around from the last to the first
     */
    public void setCycleDisable(boolean cycleDisable) {
        mCycleDisable = cycleDisable;
        invalidate();
    }

    /**
     * Kept for the pickers; they size each wheel with their own layout params.
     */
    public void setUseWeight(boolean useWeight) {
        mUseWeight = useWeight;
    }

    /**
     * @param autoFit true shrinks items that are wider than the wheel
     */
    public void setTextSizeAutoFit(boolean autoFit) {
        mTextSizeAutoFit = autoFit;
        invalidate();
    }

    /**
     * Replaces the items and selects index without calling the listener.
     */
    public void setItems(List<String> items, int selectedIndex) {
        mItems = new ArrayList<>(items);
        // Clamps to the list, e.g. index 9 with 5 items becomes 4; an empty list gives 0.
        mSelectedIndex = Math.max(0, Math.min(selectedIndex, mItems.size() - 1));
        // Drops any drag in progress so the new items start centered on the selection.
        mDragOffset = 0;
        invalidate();
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * @param label               text drawn after each item, e.g. "年"
     * @param onlyShowCenterLabel true draws it after the selected item only
     */
    public void setLabel(String label, boolean onlyShowCenterLabel) {
        mLabel = label;
        mOnlyShowCenterLabel = onlyShowCenterLabel;
        invalidate();
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        mListener = listener;
    }

    private int getItemHeight() {
        if (mWheelSize > 0) {
            return mWheelSize;
        }
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        // Row height is the font's line height times the multiplier, at least 1 px so divisions by
        // it never hit zero; e.g. a 40 px line with 2.0 gives 80 px.
        return Math.max(1, (int) ((metrics.descent - metrics.ascent) * mLineSpaceMultiplier));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mPaint.setTextSize(mTextSize);
        // Height is 2 * offset + 1 rows plus padding, e.g. offset 1 with 80 px rows gives 240 px;
        // resolveSize lets the parent's spec still limit it.
        int height = getItemHeight() * (2 * mOffset + 1) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mItems.isEmpty()) {
            return;
        }
        int itemHeight = getItemHeight();
        float centerX = getWidth() / 2F;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2F;
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        // Splits the drag into whole rows and a remainder: with 80 px rows a drag of 130 gives
        // shift 2 and rest -30, so the item two before the selection is drawn 30 px above the
        // center.
        int shift = Math.round(mDragOffset / itemHeight);
        float rest = mDragOffset - shift * itemHeight;
        int base = mSelectedIndex - shift;

        mPaint.setColor(mTextColorFocus);
        canvas.drawLine(0, centerY - itemHeight / 2F, getWidth(), centerY - itemHeight / 2F, mPaint);
        canvas.drawLine(0, centerY + itemHeight / 2F, getWidth(), centerY + itemHeight / 2F, mPaint);

        // One extra row beyond each side so a row sliding in during a drag is already drawn;
        // whatever falls outside the view is clipped.
        for (int i = -mOffset - 1; i <= mOffset + 1; i++) {
            int index = toIndex(base + i);
            if (index < 0) {
                continue;
            }
            float y = centerY + i * itemHeight + rest;
            // The row within half a row of the center gets the focus color and, with
            // onlyShowCenterLabel, the label.
            boolean focus = Math.abs(y - centerY) < itemHeight / 2F;
            String text = mItems.get(index);
            if (!mOnlyShowCenterLabel || focus) {
                text += mLabel;
            }
            mPaint.setTextSize(mTextSize);
            float textWidth = mPaint.measureText(text);
            // Scales the size so the text just fits the padded width; the size is reset before
            // each row and after the loop.
            if (mTextSizeAutoFit && textWidth > available && available > 0) {
                mPaint.setTextSize(mTextSize * available / textWidth);
            }
            mPaint.setColor(focus ? mTextColorFocus : mTextColorNormal);
            Paint.FontMetrics metrics = mPaint.getFontMetrics();
            // Shifts the baseline by half of ascent plus descent so the glyphs are centered
            // vertically on y.
            canvas.drawText(text, centerX, y - (metrics.ascent + metrics.descent) / 2F, mPaint);
        }
        mPaint.setTextSize(mTextSize);
    }

    /**
     * The item index of a row position, wrapped when cycling; -1 when there is no such item.
     */
    private int toIndex(int position) {
        int size = mItems.size();
        if (!mCycleDisable) {
            // Wraps both ways, e.g. position -1 with 5 items gives 4; adding size before the
            // second modulo makes negative remainders positive.
            return ((position % size) + size) % size;
        }
        return position >= 0 && position < size ? position : -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mItems.isEmpty()) {
            return super.onTouchEvent(event);
        }
        int itemHeight = getItemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the gesture once the finger moves.
                getParent().requestDisallowInterceptTouchEvent(true);
                mDownY = event.getY();
                mLastY = mDownY;
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move counts as a drag only after passing the touch slop; until then a release
                // is treated as a tap.
                if (Math.abs(event.getY() - mDownY) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    mDragOffset += event.getY() - mLastY;
                    if (mCycleDisable) {
                        // Without cycling the drag stops at the ends: down by at most the rows to
                        // item 0, up by at most the rows to the last item, e.g. index 2 of 5 with
                        // 80 px rows allows -160 to 160.
                        float max = mSelectedIndex * itemHeight;
                        float min = (mSelectedIndex - (mItems.size() - 1)) * itemHeight;
                        mDragOffset = Math.max(min, Math.min(max, mDragOffset));
                    }
                    invalidate();
                }
                mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int position;
                if (mDragging) {
                    // Dragging down by 1.6 rows rounds to 2 and selects the item two before.
                    position = mSelectedIndex - Math.round(mDragOffset / itemHeight);
                } else {
                    float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2F;
                    // A tap selects the row under the finger: one row below the center selects the
                    // next item.
                    position = mSelectedIndex + Math.round((event.getY() - centerY) / itemHeight);
                }
                select(position);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture snaps back to the current selection without calling the
                // listener.
                mDragOffset = 0;
                mDragging = false;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void select(int position) {
        mDragOffset = 0;
        mDragging = false;
        int index = toIndex(position);
        if (index < 0) {
            // Without cycling, out-of-range positions clamp to the first or last item.
            index = Math.max(0, Math.min(position, mItems.size() - 1));
        }
        boolean changed = index != mSelectedIndex;
        mSelectedIndex = index;
        invalidate();
        // The listener only hears real changes, so a tap on the selected row stays silent.
        if (changed && mListener != null) {
            mListener.onSelected(index);
        }
    }
}
