/*
 * Builds a white text field with a one-pixel border from a JSON description and places it over a
 * parent ViewGroup, at positions given as fractions of that parent's size. The constructor stores
 * the parent before calling init, because init parses the JSON (disposeData) and then turns the
 * fractions into pixels (initAttr) using the parent's current width and height. onCreateView adds
 * the field to the parent, and onDestroyView hides the keyboard and removes it. In between,
 * onCallBack and onValueCallBack report the size or the text back to a WebView by calling the
 * JavaScript function named by a "callback" entry.
 */
package com.daldeno.blecare.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义输入框
 */

public class HtmlEditText extends AppCompatEditText {
    private Context context;
    private int id;
    /**
     * x, y, width and height are pixel values derived in initAttr from the scale fields; onDraw
     * and onCreateView use these rather than the measured size.
     */
    private int x;
    private int y;
    private int width;
    private int height;
    private int borderColor;
    private int textColor;
    private int textSize;
    private String text;
    private String placeholder = "";
    /**
     * Enables the watcher that caps the text at two lines; it stays false unless the JSON sets it.
     */
    private boolean mulitity;
    private Paint paint;

    /**
     * Fractions of the parent's size, read from the JSON "frame" object, plus minBottom from
     * "property"; for example, scaleWidth 0.5 under a 1080 px wide parent gives width 540.
     */
    private double scaleX;
    private double scaleY;
    private double scaleWidth;
    private double scaleHeight;
    private double scaleBottom;
    /**
     * The construction JSON, kept whole so onCallBack can echo it back and read its callback name.
     */
    private JSONObject object;

    /**
     * Shared by every instance: init hands out ids INIT_ID + number, which start at 10001 and wrap
     * back to 10001 after 20000.
     */
    private static int INIT_ID = 10000;
    private static int number = 0;

    private boolean isFocus = false;

    private int minBottom; // 抬起的高度

    private ViewGroup viewGroup;

    private boolean isHave = true;

    /**
     * Hides the soft keyboard for this view's window before detaching, then clears isHave and
     * removes the field from the parent it was added to in onCreateView.
     */
    public void onDestroyView() {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        isHave = false;
        viewGroup.removeView(this);
    }

    public void init(Context context, JSONObject json) {
        // When number is 10000 (last id 20000), the sum exceeds 19999, so number resets to 0 and
        // the next id is 10001.
        if (number + INIT_ID > 19999) {
            number = 0;
            INIT_ID = 10000;
        }
        number++;
        id = INIT_ID + number;
        this.setId(id);
        // Parsing must come before initAttr, which converts the parsed fractions and applies text
        // and colors; the border paint uses borderColor, so it is built last.
        disposeData(json);
        initAttr();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(borderColor);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);

    }

    /**
     * frame, property and the keys borderColor, textColor, fontSize and text are required. A
     * missing one throws JSONException, which is only printed, so every assignment after the
     * failing key is skipped and those fields keep their defaults. placeholder, mulitity and
     * minBottom are optional.
     */
    private void disposeData(JSONObject json) {
        try {
            JSONObject property = json.getJSONObject("property");
            JSONObject frame = json.getJSONObject("frame");
            scaleX = frame.getDouble("x");
            scaleY = frame.getDouble("y");
            scaleWidth = frame.getDouble("width");
            scaleHeight = frame.getDouble("height");
            if (property.has("minBottom")) {
                scaleBottom = property.getDouble("minBottom");
            }
            borderColor = getColor(property.getString("borderColor"));
            textColor = getColor(property.getString("textColor"));
            textSize = property.getInt("fontSize");
            text = property.getString("text");
            if (property.has("placeholder")) {
                placeholder = property.getString("placeholder");
            }
            if (property.has("mulitity")) {
                mulitity = property.getBoolean("mulitity");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    private void initAttr() {

        if (mulitity) { // 判断是否可以输入多行
            this.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Trims one character per pass. If the caret is a plain cursor that is not at
                    // the end and has at least one character before it, the character just before
                    // the caret is removed; otherwise the last character is dropped. setText fires
                    // this watcher again, so trimming repeats until the text fits in two lines.
                    // Example: "abc" with the caret after b becomes "ac".
                    if (getLineCount() > 2) {
                        String mainString = editable.toString();
                        int selectStart = getSelectionStart();
                        if (selectStart == getSelectionEnd() && selectStart < mainString.length() && selectStart >= 1) {
                            //光标不在句尾
                            mainString = mainString.substring(0, selectStart - 1) + mainString.substring(selectStart);
                        } else
                            mainString = mainString.substring(0, editable.length() - 1);
                        setText(mainString);
                        // Places the caret at the end of the trimmed text.
                        setSelection(getText().length());

                    }
                }
            });
        }

        // Turns each "<br/>" in the JSON text into a newline, so "a<br/>b" becomes "a\nb";
        // onValueCallBack does the reverse conversion.
        if (this.text.indexOf("<br/>") != -1) {
            this.text.replace("<br>", "/n");
            for (int i = 0; i < this.text.length(); i++) {
                if (this.text.startsWith("<br/>", i)) {
                    // After a replacement the string is four characters shorter, and the loop
                    // resumes just past the inserted newline, so consecutive tags are each
                    // handled.
                    this.text = this.text.substring(0, i) + "\n" + this.text.substring(i + 5, this.text.length());
                }
            }
        }

        // Pixel geometry comes from the parent's current size, so the parent must already be laid
        // out; with a zero-sized parent every value here is 0. Example: parent height 1920 and
        // scaleY 0.25 give y 480.
        minBottom = (int) (viewGroup.getHeight() * scaleBottom);
        width = (int) (viewGroup.getWidth() * scaleWidth);
        height = (int) (viewGroup.getHeight() * scaleHeight);
        x = (int) (viewGroup.getWidth() * scaleX);
        y = (int) (viewGroup.getHeight() * scaleY);
        this.setHint(placeholder);
        this.setTextColor(textColor);
        this.setText(text);
        this.setTextSize(textSize);
        this.setPadding(10, 0, 10, 0);
        this.setBackgroundColor(Color.WHITE);
        this.setId(id);
    }

    /**
     * Takes the exact size when the parent imposes one, as it does for the fixed pixel size set in
     * onCreateView; under any other mode it falls back to 128 dp by 48 dp.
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

        } else
            width = dip2px(getContext(), 128f);

        if (heightSpecMode == MeasureSpec.EXACTLY) {
            height = heightSpecSize;

        } else {
            height = dip2px(getContext(), 48f);

        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws the border in borderColor, sized to the JSON-derived width and height, on top of
        // what super drew.
        canvas.drawRect(0, 0, width, height, paint);
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel: 10 dp at density 2.75 is 27.5 and
     * becomes 28.
     */
    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Must run after construction, since it relies on x, y, width and height from initAttr; the
     * field gets a fixed width-by-height size with its top-left margin at (x, y).
     */
    public void onCreateView() {
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                width, height);
        frameLayoutParams.setMargins(x, y, x + width, y + height);
        this.setLayoutParams(frameLayoutParams);
        viewGroup.addView(this);
    }

    public HtmlEditText(Context context, ViewGroup parentView, JSONObject json) {
        super(context);
        this.context = context;
        this.viewGroup = parentView;
        this.object = json;
        init(context, json);
        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                isFocus = hasFocus;
            }
        });

    }

    /**
     * The payload carries the construction JSON as param, the width and height fractions as
     * strings, and the view id as tag. It is passed to the JavaScript function named by that
     * JSON's "callback" key; if the key is absent, the JSONException is printed and nothing is
     * sent.
     */
    public void onCallBack(WebView webView) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("param", object);
            jsonObject.put("width", scaleWidth + "");
            jsonObject.put("height", scaleHeight + "");
            jsonObject.put("tag", this.id + "");
            webView.loadUrl("javascript:" + object.getString("callback") + "(" + jsonObject + ")");

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Accepts hex colors with or without a leading '#'. Six digits get a '#' added, seven
     * characters are parsed as they are, and eight or nine characters are read as RRGGBBAA and
     * reordered for Color.argb, so "FF000080" gives red 255, green 0, blue 0 and alpha 128. Any
     * other length returns 0.
     */
    private int getColor(String colorString) {
        int color = 0;
        if (colorString.length() == 6) {
            color = Color.parseColor("#" + colorString);
        } else if (colorString.length() == 7) {
            color = Color.parseColor(colorString);
        } else if (colorString.length() == 8) {
            int r = Integer.parseInt(colorString.substring(0, 2), 16);
            int g = Integer.parseInt(colorString.substring(2, 4), 16);
            int b = Integer.parseInt(colorString.substring(4, 6), 16);
            int a = Integer.parseInt(colorString.substring(6, 8), 16);
            color = Color.argb(a, r, g, b);
        } else if (colorString.length() == 9) {
            int r = Integer.parseInt(colorString.substring(1, 3), 16);
            int g = Integer.parseInt(colorString.substring(3, 5), 16);
            int b = Integer.parseInt(colorString.substring(5, 7), 16);
            int a = Integer.parseInt(colorString.substring(7, 9), 16);
            color = Color.argb(a, r, g, b);
        }
        return color;
    }

    /**
     * Sends the current text with each newline turned back into "<br/>", wrapped with the caller's
     * object as param; the callback name is read from that object, not from the construction JSON.
     */
    public void onValueCallBack(WebView webView, JSONObject object) {
        String text = this.getText().toString();
        String resultText = "";
        for (int i = 0; i < text.length(); i++) {
            char word = text.charAt(i);
            if (word == '\n') {
                resultText += "<br/>";
            } else {
                resultText += word;
            }
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("param", object);
            jsonObject.put("value", resultText);
            webView.loadUrl("javascript:" + object.getString("callback") + "(" + jsonObject + ")");

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Makes the field focusable, focuses it and asks the input method to show the keyboard for it.
     */
    public void getFocus() {
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.showSoftInput(this, 0);
        }
    }

    /**
     * Pixel height from the minBottom fraction; it is 0 when the JSON has no minBottom.
     */
    public int getMinBottom() {
        return minBottom;
    }
}
