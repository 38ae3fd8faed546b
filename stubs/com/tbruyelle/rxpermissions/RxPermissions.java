/*
 * Stand-in for the RxPermissions library, RxJava 1 line (not served by any registry).
 * getInstance(Context).request(String...) answers from the real grant state: at subscription it
 * checks each permission with ContextCompat.checkSelfPermission and emits true when all are
 * granted, false otherwise, then completes. It shows no system dialog of its own.
 */
package com.tbruyelle.rxpermissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.concurrent.Callable;

import rx.Observable;

public class RxPermissions {
    private final Context mContext;

    private RxPermissions(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Holds no state but the context, so each call gets a fresh one bound to that context. */
    public static RxPermissions getInstance(Context context) {
        return new RxPermissions(context);
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return isGranted(permissions);
            }
        });
    }

    private boolean isGranted(String... permissions) {
        if (permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
