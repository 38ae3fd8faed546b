/*
 * A native wheel picker laid over a ViewGroup, configured from JSON sent by page script and read
 * back through a WebView callback. The constructor calls initData to parse colours, frame and
 * lists, then init to build either one wheel for a single list ("height") or two half-width wheels
 * for an integer part and a decimal part ("weight"). createView and destroyView add this view to
 * the given group and remove it again. onValueCallBack returns the selected strings to a named
 * JavaScript function.
 */
package com.daldeno.blecare.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.daldeno.blecare.ui.view.ViewID;
import com.daldeno.blecare.ui.view.WheelView.WheelView;
import com.daldeno.blecare.util.UiUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSelectView extends LinearLayout {
    private Context context;
    /**
     * Style defaults that createWheelView applies to every wheel it builds.
     */
    protected float lineSpaceMultiplier = 2.0F;
    protected int textSize = 16;
    protected Typeface typeface = Typeface.DEFAULT;
    protected int offset = 3;
    protected boolean cycleDisable = true;
    protected boolean useWeight = true;
    protected boolean textSizeAutoFit = true;
    private int id = ViewID.TAG1004;
    private int textColor;
    public static String TYPE_HEIGHT = "height";
    public static String TYPE_WEIGHT = "weight";
    private WheelView HeightWheel;
    private WheelView weigheWheel, decWheel;
    private ArrayList<String> heightList;
    private ArrayList<String> weightList, decList;
    private JSONArray smallArray;
    private String curData, WtData, WtDataSmall;
    /**
     * Pixel size taken from the JSON frame; height also sets the item size of each wheel.
     */
    private int height, width;
    private String type;
    private ViewGroup group;
    private int x;
    private int y;
    private int backgroundColor;
    private DataSelectView mView = this;
    /**
     * True when Datas[1] holds one decimal list per integer item rather than a single shared list.
     */
    private boolean isMany = false;

    private int wtIndex;

    /**
     * The group must already be laid out, because initData scales the frame by the group's width
     * and height. initData must run before init, since init reads type and the lists that initData
     * sets.
     */
    public DataSelectView(Context context, JSONObject json, ViewGroup group) {
        super(context);
        this.context = context;
        this.group = group;
        setId(id);
        initData(json);
        init();
    }

    public void createView() {
        group.addView(mView);
    }

    public void destroyView() {
        group.removeView(mView);
    }

    /**
     * Sends {"value": [...]}, with one string for height or two for weight. The script walks the
     * dotted callback name from window: for "a.b.cb" it resolves window.a.b.cb and calls it with
     * window.a.b as this. JSONObject.quote turns the name into a quoted string literal.
     */
    public void onValueCallBack(WebView webView, JSONObject json) {
        try {
            JSONArray array = new JSONArray();
            if (type.equals("height")) {
                array.put(heightList.get(HeightWheel.getSelectedIndex()));
            } else {
                array.put(weightList.get(weigheWheel.getSelectedIndex()));
                array.put(decList.get(decWheel.getSelectedIndex()));
            }

            JSONObject object = new JSONObject();
            object.put("value", array);

            webView.loadUrl("javascript:(function(n,v){var o=window,f=window,p=n.split('.');"
                    + "for(var i=0;i<p.length;i++){o=f;f=f[p[i]];}f.call(o,v);})("
                    + JSONObject.quote(json.getString("callback")) + "," + object + ")");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the value is not in the list, so an unknown current value selects the first
     * item.
     */
    private int getIndex(String Data, ArrayList<String> list) {
        for (int i = 0; i < list.size(); i++) {
            if (Data.equals(list.get(i))) {
                return i;
            }
        }
        return 0;
    }

    private void initData(JSONObject json) {
        try {
            JSONObject property = json.getJSONObject("property");
            textColor = getColor(property.getString("textColor"));
            backgroundColor = getColor(property.getString("BackgroundColor"));
            JSONArray datas = json.getJSONArray("Datas");
            JSONObject frame = json.getJSONObject("frame");
            // Frame values are fractions of the group's size; for example, x "0.5" on a
            // 1080-pixel-wide group gives 540. y adds the status-bar height before scaling, and
            // height adds 45 dp plus the top padding.
            x = (int) (Double.valueOf(frame.getString("x")) * group.getWidth());
            y = (int) (Double.valueOf(frame.getString("y")) * (group.getHeight() + UiUtils.getStatusBarHeight(context)));
            height = (int) (Double.valueOf(frame.getString("height")) * (group.getHeight() + UiUtils.dp2px(context, 45.0F) + group.getPaddingTop()));
            width = (int) (Double.valueOf(frame.getString("width")) * group.getWidth());
            // A single list in Datas means a height picker. Otherwise Datas[0] holds the integer
            // items, Datas[1] holds the decimal items, and curData supplies both starting values.
            if (datas.length() == 1) {
                type = "height";
                curData = json.getJSONArray("curData").getString(0);
                heightList = getHeightData(datas);
            } else {
                type = "weight";
                WtData = json.getJSONArray("curData").getString(0);
                WtDataSmall = json.getJSONArray("curData").getString(1);
                smallArray = datas.getJSONArray(1);
                try {
                    // getJSONArray throws JSONException when the first element is not an array.
                    // The finally block still fills the lists with isMany left false, and the
                    // exception then reaches the outer catch.
                    if (smallArray.getJSONArray(0) != null) {
                        isMany = true;
                    }
                } catch (NullPointerException e) {
                    isMany = false;
                } finally {
                    weightList = getWeightData(datas);
                    if (!isMany) {
                        decList = getDecWeightData(datas);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void init() {
        //浅色透明
        setBackgroundColor(Color.argb(10, Integer.parseInt("00", 16), Integer.parseInt("00", 16), Integer.parseInt("00", 16)));
        if (type.equals(TYPE_HEIGHT)) {
            HeightWheel = createWheelView();
            HeightWheel.setItems(heightList, getIndex(curData, heightList));
            LinearLayout.LayoutParams LP = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            LP.gravity = Gravity.BOTTOM;
            HeightWheel.setLayoutParams(LP);
            addView(HeightWheel);
        } else if (type.equals(TYPE_WEIGHT)) {
            wtIndex = getIndex(WtData, weightList);
            weigheWheel = createWheelView();
            weigheWheel.setItems(weightList, wtIndex);
            // In weight mode each wheel takes half the group's width instead of the frame width.
            LinearLayout.LayoutParams LP = new LinearLayout.LayoutParams(group.getWidth() / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
            LP.gravity = Gravity.BOTTOM;
            weigheWheel.setLayoutParams(LP);

            if (isMany) {
                // With per-integer decimal lists, choosing an integer replaces the decimal wheel's
                // items with that group's list and resets it to index 0.
                weigheWheel.setOnItemSelectListener(new WheelView.OnItemSelectListener() {
                    @Override
                    public void onSelected(int selectedIndex) {
                        try {
                            decList = getWeightSmallData(smallArray, selectedIndex);
                            decWheel.setItems(decList, 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });

            }

            addView(weigheWheel);

            if (isMany) {
                try {
                    // The starting decimal list is the group at the starting integer index; for
                    // example, wtIndex 2 picks smallArray[2]. WtDataSmall is then looked up in
                    // that list.
                    decList = getWeightSmallData(smallArray, wtIndex);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            decWheel = createWheelView();
            decWheel.setItems(decList, getIndex(WtDataSmall, decList));
            LinearLayout.LayoutParams decLP = new LinearLayout.LayoutParams(group.getWidth() / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
            decLP.gravity = Gravity.BOTTOM;
            decWheel.setLayoutParams(decLP);
            addView(decWheel);
        }
    }

    private ArrayList<String> getHeightData(JSONArray Data) throws JSONException {
        JSONArray array = Data.getJSONArray(0);
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private ArrayList<String> getWeightData(JSONArray Data) throws JSONException {
        JSONArray array = Data.getJSONArray(0);
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /**
     * groupIndex matches the integer wheel's position, so smallArray needs one entry for each
     * integer item, or getJSONArray throws.
     */
    private ArrayList<String> getWeightSmallData(JSONArray Data, int groupIndex) throws JSONException {
        JSONArray array = Data.getJSONArray(groupIndex);
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private ArrayList<String> getDecWeightData(JSONArray Data) throws JSONException {
        JSONArray array = Data.getJSONArray(1);
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    protected WheelView createWheelView() {
        // Passes one fifth of the frame height to the WheelView constructor, for example 100 for a
        // 500-pixel frame. The same colour is given for both text colour arguments.
        WheelView wheelView = new WheelView(context, height / 5);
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
     * Accepts RRGGBB, #RRGGBB, RRGGBBAA or #RRGGBBAA. In the 8- and 9-character forms alpha comes
     * last, unlike the #AARRGGBB form of Color.parseColor, so the channels are split by hand; for
     * example, "FF000080" gives red at alpha 128. Any other length returns 0, which is transparent
     * black.
     */
    private int getColor(String data) {
        int valueColor = 0;
        if (data.length() == 6) {
            valueColor = Color.parseColor("#" + data);
        } else if (data.length() == 7) {
            valueColor = Color.parseColor(data);
        } else if (data.length() == 8) {
            int R, G, B, Alpha;
            R = Integer.parseInt(data.substring(0, 2), 16);
            G = Integer.parseInt(data.substring(2, 4), 16);
            B = Integer.parseInt(data.substring(4, 6), 16);
            Alpha = Integer.parseInt(data.substring(6, 8), 16);
            valueColor = Color.argb(Alpha, R, G, B);
        } else if (data.length() == 9) {
            int R, G, B, Alpha;
            R = Integer.parseInt(data.substring(1, 3), 16);
            G = Integer.parseInt(data.substring(3, 5), 16);
            B = Integer.parseInt(data.substring(5, 7), 16);
            Alpha = Integer.parseInt(data.substring(7, 9), 16);
            valueColor = Color.argb(Alpha, R, G, B);
        }
        return valueColor;
    }
}
