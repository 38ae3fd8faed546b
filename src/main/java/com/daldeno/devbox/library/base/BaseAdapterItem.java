/*
 * Base for one list row: bindViews keeps the inflated root view, and handleData records the latest
 * item and its position so subclass code can use them after calling super.
 */
package com.daldeno.devbox.library.base;

import android.view.View;

/**
 * 列表行：适配器先 inflate {@link #getLayoutResId()}，再调用 {@link #bindViews(View)}、
 * {@link #setViews()}，每次绑定数据时调用 {@link #handleData(Object, int)}。
 */
public abstract class BaseAdapterItem<T> {

    private View mRootView;
    protected T mItem;
    protected int mPosition;

    public abstract int getLayoutResId();

    public void bindViews(View rootView) {
        mRootView = rootView;
    }

    public void setViews() {
    }

    /**
     * Overrides should call super so that mItem and mPosition match the row currently bound.
     */
    public void handleData(T item, int position) {
        mItem = item;
        mPosition = position;
    }

    public View getView() {
        return mRootView;
    }
}
