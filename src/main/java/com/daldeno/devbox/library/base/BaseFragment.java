/*
 * Template base for fragments built on RxFragment. The layout is inflated without being attached,
 * and onSetupFragment runs in onViewCreated. Three visibility signals lead to onVisible: ViewPager
 * hints, show and hide, and the first resume after the view is built. A DataLoader registered
 * during setup gets onViewReady right after onSetupFragment and onVisible whenever the page is
 * visible with a view, which drives its eager and lazy loading. EventBus registration is undone in
 * onDestroy, as in the activity base.
 */
package com.daldeno.devbox.library.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.daldeno.blecare.R;
import com.daldeno.devbox.library.Devbox;
import com.daldeno.devbox.library.event.BaseEvent;
import com.daldeno.devbox.library.util.IOUtils;
import com.trello.rxlifecycle.components.support.RxFragment;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;

/**
 * Fragment 基类。onCreateView 填充 getLayoutId()，onViewCreated 中调用 onSetupFragment()。
 * 页面变为可见时（setUserVisibleHint(true)、onHiddenChanged(false)、界面建好后的第一次 onResume）
 * 调用 {@link #onVisible()}。
 */
public abstract class BaseFragment extends RxFragment {

    /**
     * One loader per fragment; another registerDataLoader call replaces it.
     */
    private DataLoader mDataLoader;
    private boolean mEventBusRegistered;
    /**
     * Set again on each view creation, so the first resume after a rebuilt view can report
     * visibility once.
     */
    private boolean mFirstResume;

    protected abstract int getLayoutId();

    protected abstract void onSetupFragment(View rootView, Bundle savedInstanceState);

    public abstract String getSimpleName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToParent is false because the FragmentManager adds the view to the container
        // itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFirstResume = true;
        onSetupFragment(view, savedInstanceState);
        // The loader must be registered inside onSetupFragment or earlier to get this call; a
        // loader registered later never gets its eager load.
        if (mDataLoader != null) {
            mDataLoader.onViewReady();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers fragments made visible without a hint or hidden change, such as ones added
        // directly; the hint and hidden checks keep an off-screen ViewPager page from being
        // reported.
        if (mFirstResume) {
            mFirstResume = false;
            if (getUserVisibleHint() && !isHidden()) {
                onVisible();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // In a ViewPager the hint can arrive before onCreateView, and it fires again on every
        // swipe back to the page.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            onVisible();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            onVisible();
        }
    }

    /**
     * 页面变为可见。可能在 attach 之前调用（此时 getContext() 为 null）。
     */
    public void onVisible() {
        // With no view yet the loader is not told; for a hint that arrives early, the first resume
        // reports visibility instead.
        if (mDataLoader != null && getView() != null) {
            mDataLoader.onVisible();
        }
    }

    @Override
    public void onDestroy() {
        if (mEventBusRegistered && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        mEventBusRegistered = false;
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T $(View root, @IdRes int id) {
        return (T) root.findViewById(id);
    }

    /**
     * 若 root 中有 R.id.toolbar，设置标题与背景色；showBack 为 true 时显示返回按钮（执行 Activity 的返回）。
     *
     * @return root 中有 toolbar 时返回 true
     */
    protected boolean attachToolbar(View root, String title, @ColorInt int color, boolean showBack) {
        // A null root, or a toolbar id on a view that is not a Toolbar, counts as having no
        // toolbar.
        View view = root == null ? null : root.findViewById(R.id.toolbar);
        if (!(view instanceof Toolbar)) {
            return false;
        }
        Toolbar toolbar = (Toolbar) view;
        toolbar.setTitle(title);
        toolbar.setBackgroundColor(color);
        if (showBack) {
            toolbar.setNavigationIcon(android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
            toolbar.setNavigationOnClickListener(v -> {
                // getActivity() is null once the fragment is detached, so a late click does
                // nothing.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            });
        }
        return true;
    }

    protected int getCompatColor(@ColorRes int colorRes) {
        // Falls back to the application Context when the fragment is not attached, so colors and
        // toasts still resolve.
        return ContextCompat.getColor(getContext() != null ? getContext() : Devbox.getContext(), colorRes);
    }

    public void showMessage(String message) {
        Context context = getContext() != null ? getContext() : Devbox.getContext();
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 注册到 EventBus，onDestroy 时自动注销
     */
    protected void registerEventBus() {
        // EventBus throws when the same subscriber is registered twice, so repeated calls are
        // guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        mEventBusRegistered = true;
    }

    protected <T> Observable.Transformer<T, T> io() {
        return IOUtils.io();
    }

    /**
     * @param autoLoad 是否自动调用 callback.onLoadStart()
     */
    protected DataLoader registerDataLoader(boolean autoLoad, DataLoader.LoadCallback callback) {
        // The loader is not started here; it is driven later from onViewCreated and onVisible.
        mDataLoader = new DataLoader(autoLoad, callback);
        return mDataLoader;
    }

    protected DataLoader getDataLoader() {
        return mDataLoader;
    }

    /**
     * 发送事件；target 为指定的接收者，可为 null
     */
    protected void postEvent(Object event, Class<?> target) {
        // A non-sticky post reaches only subscribers registered at this moment.
        if (event instanceof BaseEvent) {
            ((BaseEvent) event).setTarget(target);
        }
        EventBus.getDefault().post(event);
    }
}
