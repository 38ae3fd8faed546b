package com.daldeno.blecare.data.http;

import rx.functions.Func1;

/**
 * Common Java object model for OkHttp responses.
 */
public class HttpResult<T> {
    public static final int STATUS_DEPRECATED_OK = 1;
    public static final int STATUS_ERROR_AUTH = 1003;
    public static final int STATUS_OK = 1000;
    public String msg;
    public T result;
    public int status;

    /**
     * judge whether this response is ok, and extract concrete data
     */
    public static class Handler<T> implements Func1<HttpResult<T>, T> {

        @Override public T call(HttpResult<T> response) {
            if (response.status == STATUS_OK || response.status == STATUS_DEPRECATED_OK) {
                return response.result;
            }

            throw new HttpException(response.msg, response.status);
        }
    }
}
