/*
 * Turns a fragment's view-ready and visible signals into calls of the load callback, with one load
 * at a time. mLoading blocks new starts while a request wrapped by rxNotifier is running. mLoaded
 * stops all further starts once such a request terminates or the callback reports that it finished
 * synchronously.
 */
package com.daldeno.devbox.library.base;

import rx.Observable;

/**
 * 页面首次加载的控制器，由 {@link BaseFragment#registerDataLoader(boolean, LoadCallback)} 创建。
 * <p>
 * autoLoad 为 true 时，界面建好后（或启用懒加载时，页面第一次可见时）调用
 * {@link LoadCallback#onLoadStart()}。回调里用 {@link #rxNotifier()} 包装的请求结束后，
 * 加载即算完成；回调没有发出请求（例如无网络）也没有返回 true 时，下次可见会再次尝试。
 */
public class DataLoader {

    public interface LoadCallback {
        /**
         * @return true 表示已同步完成加载；false 表示加载在进行中（或未发出）
         */
        boolean onLoadStart();
    }

    private final LoadCallback mCallback;
    private final boolean mAutoLoad;
    private boolean mLazyLoad;
    /**
     * Volatile because the Rx callbacks that reset these flags may run on another thread while
     * load reads them on the main thread.
     */
    private volatile boolean mLoading;
    private volatile boolean mLoaded;

    DataLoader(boolean autoLoad, LoadCallback callback) {
        mAutoLoad = autoLoad;
        mCallback = callback;
    }

    /**
     * 推迟到所在 fragment 第一次可见（onVisible）时才开始加载。
     */
    public DataLoader enableLazyLoad() {
        mLazyLoad = true;
        return this;
    }

    /**
     * 标记一次加载：请求结束（完成或出错）时加载完成，取消订阅时结束进行中的状态。
     */
    public <T> Observable.Transformer<T, T> rxNotifier() {
        // Set when the transformer is created, not on subscribe, so rxNotifier is meant to be
        // called inside onLoadStart, where the request is built.
        mLoading = true;
        return observable -> observable
                .doOnTerminate(() -> {
                    // An error also counts as loaded, so a failed request is not retried
                    // automatically.
                    mLoaded = true;
                    mLoading = false;
                })
                .doOnUnsubscribe(() -> mLoading = false);
    }

    /** fragment 的 onSetupFragment 完成后调用 */
    void onViewReady() {
        if (!mLazyLoad) {
            load();
        }
    }

    /** fragment 可见（且界面已建好）时调用 */
    void onVisible() {
        if (mLazyLoad) {
            load();
        }
    }

    private void load() {
        // E.g. a lazy loader's first onVisible calls onLoadStart, which returns false without
        // calling rxNotifier because there is no network; both flags stay false, so the next
        // onVisible tries again.
        if (!mAutoLoad || mLoaded || mLoading || mCallback == null) {
            return;
        }
        if (mCallback.onLoadStart()) {
            mLoaded = true;
        }
    }
}
