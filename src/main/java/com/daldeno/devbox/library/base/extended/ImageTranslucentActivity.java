/*
 * Activity base whose window uses a translucent status bar so content draws behind it, then shifts
 * the view from getContentView down by the status bar height so its own content is not covered.
 */
package com.daldeno.devbox.library.base.extended;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;

/**
 * 透明状态栏的 Activity：内容（如整屏图片）延伸到状态栏下方。
 * {@link #getContentView()} 返回的视图会加上状态栏高度的顶部内边距，返回 null 表示整屏。
 */
public abstract class ImageTranslucentActivity extends ToolbarActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The window flag is set before super.onCreate, which inflates the layout through
        // BaseActivity.
        setTranslucentStatusBar();
        super.onCreate(savedInstanceState);
    }

    protected abstract View getContentView();

    @Override
    protected void setViews() {
        // Runs after setContentView, so getContentView can look up views from the layout.
        super.setViews();
        View content = getContentView();
        if (content != null) {
            // Adds to the existing top padding, e.g. 16 px of padding with a 72 px status bar
            // gives 88 px.
            content.setPadding(content.getPaddingLeft(), content.getPaddingTop() + getStatusBarHeight(),
                    content.getPaddingRight(), content.getPaddingBottom());
        }
    }

    private void setTranslucentStatusBar() {
        // FLAG_TRANSLUCENT_STATUS exists from API 19 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private int getStatusBarHeight() {
        // Looks up the system dimension by name; when the platform has none, the id is 0 and no
        // padding is added.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }
}
