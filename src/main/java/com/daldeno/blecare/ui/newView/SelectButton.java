/*
 * A vertical tab button with an icon above a white caption. setChecked swaps the icon between a
 * normal and a selected drawable, each looked up by resource name. A click reports the button's
 * index to the SelectButtonCallBack only while the button is unchecked, so tapping the
 * already-selected tab does nothing. The callback must be set with setOnSelectClick before the
 * first unchecked click.
 */
package com.daldeno.blecare.ui.newView;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SelectButton extends LinearLayout {
    private Context context;
    private String title;
    private String normol_icon;
    private String select_icon;
    private int index;
    private boolean isChecked;
    private TextView textView;
    private ImageView imageView;
    private SelectButtonCallBack callBack;

    /**
     * normol_icon and select_icon are drawable resource names looked up by name. index is passed
     * back on click.
     */
    public SelectButton(Context context, String title, String normol_icon, String select_icon, int index) {
        super(context);
        this.context = context;
        this.title = title;
        this.normol_icon = normol_icon;
        this.select_icon = select_icon;
        this.index = index;

        this.setGravity(Gravity.CENTER);
        this.setOrientation(LinearLayout.VERTICAL);
        // The onClickListener field is already assigned here, because field initializers run
        // before the rest of the constructor body.
        this.setOnClickListener(onClickListener);
        initChildView();
    }

    private void initChildView() {
        imageView = new ImageView(context);
        imageView.setImageBitmap(getBitmap(context, normol_icon));
        // The icon box is 22 by 20 dp converted to pixels, for example 66 by 60 px at density 3.0.
        LayoutParams layoutParams = new LayoutParams(dp2px(context, 22), dp2px(context, 20));
        imageView.setLayoutParams(layoutParams);
        addView(imageView);

        textView = new TextView(context);
        textView.setText(title);
        textView.setTextSize(12f);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Leaves a 2 dp gap between the icon and the caption.
        textParams.setMargins(0, dp2px(context, 2), 0, 0);
        textView.setLayoutParams(textParams);
        addView(textView);
    }

    public void setChecked(boolean checked) {
        if (checked) {
            isChecked = true;
            imageView.setImageBitmap(getBitmap(context, select_icon));
        } else {
            isChecked = false;
            imageView.setImageBitmap(getBitmap(context, normol_icon));
        }
    }

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isChecked) {
                callBack.onClick(index);
            }
        }
    };

    public void setOnSelectClick(SelectButtonCallBack callBack) {
        this.callBack = callBack;
    }

    public Bitmap getBitmap(Context context, String imageName) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        // getIdentifier resolves the name among drawables in the app's own package and returns 0
        // when no such resource exists.
        int resID = getResources().getIdentifier(imageName, "drawable", appInfo.packageName);
        return BitmapFactory.decodeResource(getResources(), resID);
    }

    public int dp2px(Context context, float dp) {
        // The cast truncates: for example, 22 dp at density 2.75 gives 60.5, which becomes 60 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
