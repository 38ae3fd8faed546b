/*
 * Template base for activities built on RxAppCompatActivity: subclasses supply the layout and the
 * setup steps. The base ties EventBus registration to onDestroy and lets a BackKeyListener consume
 * back presses. It also offers helpers for toasts, IO scheduling and sticky event posting.
 */
package com.daldeno.devbox.library.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.daldeno.blecare.R;
import com.daldeno.devbox.library.event.BaseEvent;
import com.daldeno.devbox.library.util.IOUtils;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;

/**
 * Activity 基类。onCreate 中依次：setContentView(getLayoutId())、setViews()、onSetupActivity()。
 */
public abstract class BaseActivity extends RxAppCompatActivity {

    /** base_activity_container 布局中的 fragment 容器 */
    protected static final int FRAGMENT_CONTAINER = R.id.fragment_container;

    /**
     * Holds one listener; setting another replaces it, and null restores the default back
     * behavior.
     */
    private BackKeyListener mBackKeyListener;
    /**
     * Records that this activity registered itself through registerEventBus, so onDestroy only
     * undoes that registration.
     */
    private boolean mEventBusRegistered;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before setViews, so overrides of setViews can already find views.
        setContentView(getLayoutId());
        setViews();
        onSetupActivity(savedInstanceState);
    }

    protected abstract int getLayoutId();

    protected abstract void onSetupActivity(Bundle savedInstanceState);

    public abstract String getSimpleName();

    /**
     * 内容视图设置之后、onSetupActivity 之前调用
     */
    protected void setViews() {
    }

    public Context getContext() {
        return this;
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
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

    protected void setBackKeyListener(BackKeyListener listener) {
        mBackKeyListener = listener;
    }

    @Override
    public void onBackPressed() {
        // The listener is asked first; only when there is none or it returns false does the
        // default back handling run.
        if (mBackKeyListener != null && mBackKeyListener.onPressed()) {
            return;
        }
        super.onBackPressed();
    }

    protected <T> Observable.Transformer<T, T> io() {
        return IOUtils.io();
    }

    /**
     * 发送 sticky 事件；target 为指定的接收者，可为 null
     */
    protected void postStickyEvent(Object event, Class<?> target) {
        // Only BaseEvent instances carry a target; other events are posted unchanged. EventBus
        // keeps the latest sticky event of each type, so subscribers that register later still
        // receive it.
        if (event instanceof BaseEvent) {
            ((BaseEvent) event).setTarget(target);
        }
        EventBus.getDefault().postSticky(event);
    }

    @Override
    protected void onDestroy() {
        // Unregisters only when registerEventBus was called; a registration made directly through
        // EventBus is left in place.
        if (mEventBusRegistered && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        mEventBusRegistered = false;
        super.onDestroy();
    }

    public interface BackKeyListener {
        /**
         * @return true 表示已处理，不再执行默认的返回
         */
        boolean onPressed();
    }
}
