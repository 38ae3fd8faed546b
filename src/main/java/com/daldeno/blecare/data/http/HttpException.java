/*
 * Turns failed server replies into user feedback: HttpResult.Handler throws this exception with
 * the server's message and status, and the static helpers map any Throwable to a toast, sending
 * the user back to login when the status is STATUS_ERROR_AUTH.
 */
package com.daldeno.blecare.data.http;

import android.app.Activity;
import android.content.Context;

import com.daldeno.blecare.App;
import com.daldeno.blecare.R;
import com.daldeno.blecare.ui.view.login.LoginActivity;
import com.daldeno.blecare.util.UiUtils;

/**
 * Exception for an unexpected, http related response.
 */
public class HttpException extends RuntimeException {
    public int code;

    public HttpException(String message, int code) {
        super(message);
        this.code = code;
    }

    /**
     * Only this type exposes the server's text; I/O and parsing errors fall back to the generic
     * network-error string.
     */
    public static String getErrorMsg(Throwable e) {
        if (e instanceof HttpException) {
            return e.getMessage();
        }

        return App.get().getString(R.string.msg_network_error);
    }

    public static void toastErrorMsg(Context context, Throwable e) {
        if (context != null) {
            if (context instanceof Activity && e instanceof HttpException) {
                if (((HttpException) e).code == HttpResult.STATUS_ERROR_AUTH) { // auth is expired
                    App.get().clearUserInfo();
                    LoginActivity.start(context);
                    ((Activity) context).finish();
                }
            }
            UiUtils.showToast(getErrorMsg(e));
        }
    }
}
