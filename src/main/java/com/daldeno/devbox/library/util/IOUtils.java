/*
 * Shared I/O helpers: an RxJava transformer that subscribes on the io scheduler and delivers on
 * the Android main thread, and the http cache folder under the app's cache dir.
 */
package com.daldeno.devbox.library.util;

import com.daldeno.devbox.library.Devbox;

import java.io.File;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class IOUtils {

    private IOUtils() {
    }

    /**
     * 在 io 线程订阅，在主线程接收结果。
     */
    public static <T> Observable.Transformer<T, T> io() {
        return observable -> observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * OkHttp 缓存目录：应用缓存目录下的 http。
     */
    public static File getCacheDir() {
        return new File(Devbox.getContext().getCacheDir(), "http");
    }
}
