/*
 * Makes a Toolbar with id R.id.toolbar act as the activity's bar: setViews finds it, setupToolbar
 * installs it with an up arrow whose click finishes the activity, and onTitleChanged copies later
 * titles onto it. Without a Toolbar under that id, mToolbar stays null and every later step skips
 * it.
 */
package com.daldeno.devbox.library.base.extended;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.daldeno.blecare.R;
import com.daldeno.devbox.library.base.BaseActivity;

/**
 * 带 Toolbar（R.id.toolbar）的 Activity：作为 ActionBar，显示标题，返回按钮关闭页面。
 * 布局中没有 toolbar 时什么也不做。
 */
public abstract class ToolbarActivity extends BaseActivity {

    private Toolbar mToolbar;

    @Override
    protected void setViews() {
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setupToolbar(toolbar);
        }
    }

    protected void setupToolbar(View view) {
        if (!(view instanceof Toolbar)) {
            return;
        }
        mToolbar = (Toolbar) view;
        mToolbar.setTitle(getTitle());
        // setSupportActionBar throws IllegalStateException when the theme already supplies a
        // window action bar; the catch then only draws the back arrow on the toolbar.
        try {
            setSupportActionBar(mToolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } catch (IllegalStateException e) {
            // 主题自带 ActionBar 时，Toolbar 单独使用
            mToolbar.setNavigationIcon(android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
        }
        mToolbar.setNavigationOnClickListener(v -> finish());
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }
}
