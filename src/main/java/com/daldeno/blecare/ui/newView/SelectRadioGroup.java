/*
 * Lays out a horizontal bar of SelectButtons, one per title, each 55 dp high and as wide as the
 * screen divided by the number of titles. At most one button stays checked. Both a user tap,
 * through onClick, and a call to setOnItem uncheck every button, check the chosen one and report
 * its index to the SelectGroupCallBack, which must be set first.
 */
package com.daldeno.blecare.ui.newView;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.daldeno.blecare.R;

import java.util.ArrayList;
import java.util.List;

public class SelectRadioGroup extends LinearLayout implements SelectButtonCallBack {
    int width;
    private int height;
    int screenWidth;
    private int count;
    private List<SelectButton> mButtons = new ArrayList<>();
    private List<String> normols;
    private List<String> selects;
    private List<String> titles;
    private SelectGroupCallBack callBack;

    public SelectRadioGroup(Context context, List<String> titles, List<String> normols, List<String> selects) {
        super(context);
        this.setBackgroundResource(R.color.colorPrimary);


        getAndroiodScreenProperty(context);
        height = dp2px(context, 55);
        // titles fixes the button count; normols and selects are read at the same indexes, so each
        // needs at least as many entries as titles.
        count = titles.size();
        this.titles = titles;
        this.normols = normols;
        this.selects = selects;

        // Integer division shares out the pixel width, for example 1080 px over 4 titles gives 270
        // px per button. One LayoutParams object is shared by all buttons.
        LayoutParams layoutParams = new LayoutParams(width / count, height);
        for (int i = 0; i < count; i++) {
            SelectButton selectButton = new SelectButton(context, this.titles.get(i), this.normols.get(i), this.selects.get(i), i);
            selectButton.setOnSelectClick(this);
            selectButton.setLayoutParams(layoutParams);
            addView(selectButton);
            mButtons.add(selectButton);
        }
    }

    /**
     * Unlike a tap, this does not go through SelectButton's unchecked guard, so it reports the
     * index even when that button is already selected.
     */
    public void setOnItem(int i) {
        initChild();
        // An index at or past count checks nothing, yet onSelect still receives it.
        if (i < count) {
            mButtons.get(i).setChecked(true);
        }
        callBack.onSelect(i);
    }

    public void setOnSelectListener(SelectGroupCallBack callBack) {
        this.callBack = callBack;
    }

    private void initChild() {
        for (int i = 0; i < count; i++) {
            mButtons.get(i).setChecked(false);
        }
    }

    @Override
    public void onClick(int index) {
        initChild();
        mButtons.get(index).setChecked(true);
        callBack.onSelect(index);
    }

    public int dp2px(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public void getAndroiodScreenProperty(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // width keeps raw pixels for sizing the buttons, while screenWidth holds the same width in
        // dp, for example 1080 px at density 3.0 gives 360.
        width = dm.widthPixels;
        screenWidth = (int) ((width) / dm.density);// 屏幕宽（dp，如：320dp ,屏幕比较窄，它的宽就小，入宽 标清320*480 ，高清HVGA  854*480）

    }


}
