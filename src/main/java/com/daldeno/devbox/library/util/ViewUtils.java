/*
 * Main-thread UI helpers: rxDialog ties a loading dialog to an Observable's lifetime, showToast
 * shows a short toast, and runOnMain runs work at once on the main looper or posts it to the
 * shared MAIN handler from any other thread.
 */
package com.daldeno.devbox.library.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daldeno.devbox.library.Devbox;

import rx.Observable;

public final class ViewUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ViewUtils() {
    }

    /**
     * 订阅时显示加载对话框，结束（完成、出错或取消订阅）时关闭。须在主线程订阅。
     */
    public static <T> Observable.Transformer<T, T> rxDialog(final Context context) {
        // using shows the dialog on subscribe and calls dismiss on completion, error or
        // unsubscribe; the true flag disposes before the terminal event goes downstream, so the
        // dialog is already closing when onCompleted or onError runs.
        return observable -> Observable.using(
                () -> showLoading(context),
                dialog -> observable,
                ViewUtils::dismiss,
                true);
    }

    /**
     * 短 Toast，可在任意线程调用。
     */
    public static void showToast(@StringRes final int resId) {
        runOnMain(() -> Toast.makeText(Devbox.getContext(), resId, Toast.LENGTH_SHORT).show());
    }

    private static MaterialDialog showLoading(Context context) {
        // A missing context or a finishing activity gets no dialog; the null resource then makes
        // dismiss return at once.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return null;
        }
        return new MaterialDialog.Builder(context)
                .content("加载中...")
                .progress(true, 0)
                .cancelable(false)
                .show();
    }

    private static void dismiss(final MaterialDialog dialog) {
        if (dialog == null) {
            return;
        }
        runOnMain(() -> {
            if (dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException ignored) {
                    // 窗口已随 Activity 销毁
                }
            }
        });
    }

    private static void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            MAIN.post(action);
        }
    }
}
