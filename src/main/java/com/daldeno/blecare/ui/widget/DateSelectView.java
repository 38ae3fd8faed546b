/*
 * Builds a three-column year, month and day wheel picker from a JSON description and reports the
 * chosen date to a WebView page. The constructor runs initData, which reads colours, the starting
 * date and a size, then init, which builds the three WheelViews from lists of unpadded numbers.
 * The year and month listeners rebuild the day list so the day column always matches that month's
 * length, and getDate reads the three selected indices back into a zero-padded string.
 */
package com.daldeno.blecare.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.daldeno.blecare.ui.view.WheelView.WheelView;
import com.daldeno.blecare.util.UiUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：日期选择view
 */

public class DateSelectView extends LinearLayout {


    private Context context;
    private ViewGroup group;

    /**
     * Styling copied into each wheel by createWheelView; the wheels are built inside the
     * constructor, so changing these later does not restyle existing wheels.
     */
    protected float lineSpaceMultiplier = 2.0F;
    protected int textSize = 16;
    private int textColor;
    protected Typeface typeface = Typeface.DEFAULT;
    protected int offset = 3;
    protected boolean cycleDisable = true;
    protected boolean useWeight = true;
    protected boolean textSizeAutoFit = true;

    private int backgroundColor;
    /**
     * After initData these hold the starting date without leading zeros, e.g. "05" becomes "5", so
     * they match entries of the unpadded lists.
     */
    private String curYear;//当前时间年，月，日
    private String curMonth;
    private String curDay;
    /**
     * The year range is the starting year plus and minus 100, so the year list has 201 entries.
     */
    private int minYear;//最小年，最大年
    private int maxYear;
    private int width;
    private int height;

    private WheelView yearWheel;//年选择器
    private WheelView monthWheel;//月选择器
    private WheelView dayWheel;//日选择器
    private ArrayList<String> yearList;
    private ArrayList<String> monthList;
    private ArrayList<String> dayList;

    /**
     * initData must run before init, because the wheels read height, textColor, backgroundColor
     * and the parsed date. A JSONException in initData is only printed, leaving any field not yet
     * set at its default.
     */
    public DateSelectView(Context context, JSONObject jsonObject, ViewGroup group, int id) {
        super(context);
        this.context = context;
        this.group = group;
        this.setId(id);
        initData(jsonObject);
        init();
    }


    /**
     * Looks up each wheel's selected index in the current list and pads month and day below 10
     * with a zero; e.g. month "3" and day "12" give "...-03-12".
     */
    public String getDate() {
        return yearList.get(yearWheel.getSelectedIndex()) + "-"
                + (Integer.parseInt(monthList.get(monthWheel.getSelectedIndex())) > 9 ? monthList.get(monthWheel.getSelectedIndex()) : "0" + monthList.get(monthWheel.getSelectedIndex())) + "-"
                + (Integer.parseInt(dayList.get(dayWheel.getSelectedIndex())) > 9 ? dayList.get(dayWheel.getSelectedIndex()) : "0" + dayList.get(dayWheel.getSelectedIndex()));
    }

    public void createView() {
        group.addView(this);
    }

    public void destroyView() {
        group.removeView(this);
    }

    /**
     * Calls the JavaScript function named by param's "callback" with an object holding the
     * original param and the getDate string; if "callback" is missing, the JSONException is
     * printed and nothing is loaded.
     */
    public void onValueCallBack(WebView view, JSONObject param) {
        try {
            JSONObject json = new JSONObject();
            json.put("param", param);
            json.put("value", getDate());
            view.loadUrl("javascript:" + param.getString("callback") + "(" + json + ")");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initData(JSONObject jsonObject) {
        try {
            JSONObject object = jsonObject.getJSONObject("property");
            textColor = getColor(object.getString("textColor"));
            backgroundColor = getColor(object.getString("BackgroundColor"));
            // curDate is expected as year-month-day, optionally followed by a space and more text;
            // only the part before the first space is split on '-'.
            String curDate = jsonObject.getString("curDate");
            curYear = curDate.split(" ")[0].split("-")[0];
            curMonth = curDate.split(" ")[0].split("-")[1];
            curDay = curDate.split(" ")[0].split("-")[2];
            maxYear = Integer.parseInt(curYear) + 100;
            minYear = Integer.parseInt(curYear) - 100;
            JSONObject frame = jsonObject.getJSONObject("frame");
            // The frame's height fraction is applied to the group height plus 45dp and its top
            // padding; e.g. 0.5 with 1000px, 135px and no padding gives 567. This reads the
            // group's current size, which is 0 before layout.
            height = (int) (Double.valueOf(frame.getString("height")) * (group.getHeight() + UiUtils.dp2px(context, 45) + group.getPaddingTop()));
            width = (int) (Double.valueOf(frame.getString("width")) * group.getWidth());
            if (curMonth.startsWith("0")) {
                curMonth = curMonth.substring(1);
            }
            if (curDay.startsWith("0")) {
                curDay = curDay.substring(1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void init() {
        setBackgroundColor(Color.argb(10, Integer.parseInt("00", 16), Integer.parseInt("00", 16), Integer.parseInt("00", 16)));
        yearList = getYearData();
        yearWheel = createWheelView();
        yearWheel.setItems(yearList, getSelectIndex(curYear, yearList));
        LinearLayout.LayoutParams layoutParams = new LayoutParams(group.getWidth() / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        yearWheel.setLayoutParams(layoutParams);
        yearWheel.setLabel("年", false);
        yearWheel.setOnItemSelectListener(yearOnItemSelectListener);
        addView(yearWheel);

        monthList = getMonthData();
        monthWheel = createWheelView();
        monthWheel.setItems(monthList, getSelectIndex(curMonth, monthList));
        LinearLayout.LayoutParams monthLayoutParams = new LayoutParams(group.getWidth() / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
        monthLayoutParams.gravity = Gravity.BOTTOM;
        monthWheel.setLayoutParams(monthLayoutParams);
        monthWheel.setLabel("月", false);
        monthWheel.setOnItemSelectListener(monthOnItemSelectListener);
        addView(monthWheel);

        // The day list is sized from the starting year and month so the initial day is present; an
        // unmatched value falls back to index 0.
        int lastDay = getLastDay(Integer.parseInt(curYear), Integer.parseInt(curMonth));
        dayList = getDayData(lastDay);
        dayWheel = createWheelView();
        dayWheel.setItems(dayList, getSelectIndex(curDay, dayList));
        LinearLayout.LayoutParams dayLayoutParams = new LayoutParams(group.getWidth() / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
        dayLayoutParams.gravity = Gravity.BOTTOM;
        monthWheel.setLayoutParams(dayLayoutParams);
        dayWheel.setLayoutParams(dayLayoutParams);
        dayWheel.setLabel("日", false);
        dayWheel.setOnItemSelectListener(dayOnItemSelectListener);
        addView(dayWheel);

    }

    protected WheelView createWheelView() {
        // Each wheel's size is a fifth of height; e.g. a height of 567 gives 113.
        int wheelSize = height / 5;
        WheelView wheelView = new WheelView(context, wheelSize);
        wheelView.setLineSpaceMultiplier(lineSpaceMultiplier);
        wheelView.setTextSize(textSize);
        wheelView.setTypeface(typeface);
        wheelView.setTextColor(textColor, textColor);
        wheelView.setOffset(offset);
        wheelView.setCycleDisable(cycleDisable);
        wheelView.setUseWeight(useWeight);
        wheelView.setTextSizeAutoFit(textSizeAutoFit);
        wheelView.setBackgroundColor(backgroundColor);
        return wheelView;
    }

    /**
     * When the year changes, the day list is rebuilt for that year and the currently selected
     * month, so February follows leap years.
     */
    private WheelView.OnItemSelectListener yearOnItemSelectListener = new WheelView.OnItemSelectListener() {
        @Override
        public void onSelected(int index) {
            int y = Integer.parseInt(yearList.get(index));
            int m = Integer.parseInt(monthList.get(monthWheel.getSelectedIndex()));
            int d = Integer.parseInt(dayList.get(dayWheel.getSelectedIndex()));
            int lastDay = getLastDay(y, m);
            //不设置ArrayList的话，下标太大时会异常
            dayList = getDayData(lastDay);
            // If the previous day is past the new month's end, the last day is selected instead,
            // e.g. day 29 in February of a non-leap year becomes day 28 at index 27. Otherwise the
            // same day number is selected again.
            if (d > lastDay) {
                dayWheel.setItems(dayList, dayList.size() - 1);
            } else {
                dayWheel.setItems(dayList, getSelectIndex(String.valueOf(d), dayList));
            }

        }
    };

    /**
     * This is the same rebuild as the year listener, taking the new month from the chosen index
     * and the year from the year wheel.
     */
    private WheelView.OnItemSelectListener monthOnItemSelectListener = new WheelView.OnItemSelectListener() {
        @Override
        public void onSelected(int index) {
            int y = Integer.parseInt(yearList.get(yearWheel.getSelectedIndex()));
            int m = Integer.parseInt(monthList.get(index));
            int d = Integer.parseInt(dayList.get(dayWheel.getSelectedIndex()));
            int lastDay = getLastDay(y, m);
            //不设置ArrayList的话，下标太大时会异常
            dayList = getDayData(lastDay);
            if (d > lastDay) {
                dayWheel.setItems(dayList, dayList.size() - 1);
            } else {
                dayWheel.setItems(dayList, getSelectIndex(String.valueOf(d), dayList));
            }
        }
    };

    private WheelView.OnItemSelectListener dayOnItemSelectListener = new WheelView.OnItemSelectListener() {
        @Override
        public void onSelected(int index) {
        }
    };


    public ArrayList<String> getYearData() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = minYear; i <= maxYear; i++) {
            list.add(String.valueOf(i));
        }
        return list;
    }

    private ArrayList<String> getMonthData() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            list.add(String.valueOf(i));
        }
        return list;
    }

    private ArrayList<String> getDayData(int lastDay) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 1; i <= lastDay; i++) {
            list.add(String.valueOf(i));
        }
        return list;
    }

    /**
     * 是否为闰年
     */
    private boolean isLeapYear(int y) {
        return (y % 100 != 0 && y % 4 == 0) || y % 400 == 0;
    }

    /**
     * 获取月份的天数
     */
    private int getLastDay(int y, int m) {
        // February gets 28 or 29 days. Months 1, 3, 5, 7, 8, 10 and 12 get 31, and every other
        // value, including out-of-range ones, gets 30.
        return m == 2 ? (isLeapYear(y) ? 29 : 28) : (m == 1 || m == 3 || m == 5 || m == 7 || m == 8 || m == 10 || m == 12 ? 31 : 30);
    }

    /**
     * 获取对应值在列表中的下标，找不到时返回0
     */
    private int getSelectIndex(String cur, ArrayList<String> list) {
        //找到对应日期的下标
        for (int i = 0; i < list.size(); i++) {
            if (cur.equals(list.get(i))) {
                return i;
            }
        }
        return 0;
    }


    /**
     * Accepts "RRGGBB", "#RRGGBB", "RRGGBBAA" and a 9-character form whose first character is
     * skipped before reading RRGGBBAA. Any other length yields 0, which is fully transparent.
     */
    private int getColor(String color) {
        int valueColor = 0;
        if (color.length() == 6) {
            valueColor = Color.parseColor("#" + color);
        } else if (color.length() == 7) {
            valueColor = Color.parseColor(color);
        } else if (color.length() == 8) {
            int r = Integer.parseInt(color.substring(0, 2), 16);
            int g = Integer.parseInt(color.substring(2, 4), 16);
            int b = Integer.parseInt(color.substring(4, 6), 16);
            int a = Integer.parseInt(color.substring(6, 8), 16);
            valueColor = Color.argb(a, r, g, b);
        } else if (color.length() == 9) {
            int r = Integer.parseInt(color.substring(1, 3), 16);
            int g = Integer.parseInt(color.substring(3, 5), 16);
            int b = Integer.parseInt(color.substring(5, 7), 16);
            int a = Integer.parseInt(color.substring(7, 9), 16);
            valueColor = Color.argb(a, r, g, b);
        }
        return valueColor;
    }
}
