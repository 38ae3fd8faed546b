/*
 * Holds one process-wide Retrofit for creating API services. init stores a base URL and drops any
 * built instance, getRetrofit builds one lazily from that URL on first use, and initRetrofit puts
 * a caller-built instance in place until the next init. The statics are read and written only in
 * synchronized methods; create itself runs outside the lock on the instance obtained.
 */
package com.daldeno.devbox.library.util.http;

import com.daldeno.devbox.library.util.IOUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 全局 Retrofit。{@link #init(String)} 设置默认服务器地址（第一次创建服务时才构建），
 * {@link #initRetrofit(Retrofit)} 换成另一个 Retrofit（例如备用服务器登录成功后）。
 */
public final class Http {

    /**
     * 300 * 1024 * 1024 = 314,572,800 bytes; the product fits in int before it widens to long.
     */
    private static final long CACHE_SIZE = 300 * 1024 * 1024;

    private static String sBaseUrl;
    private static Retrofit sRetrofit;

    private Http() {
    }

    public static synchronized void init(String baseUrl) {
        sBaseUrl = baseUrl;
        // Dropping the old instance makes the next getRetrofit build against the new URL.
        sRetrofit = null;
    }

    public static synchronized void initRetrofit(Retrofit retrofit) {
        sRetrofit = retrofit;
    }

    public static <T> T createRetroService(Class<T> api) {
        return getRetrofit().create(api);
    }

    private static synchronized Retrofit getRetrofit() {
        if (sRetrofit == null) {
            if (sBaseUrl == null) {
                throw new IllegalStateException("Http.init(baseUrl) has not been called");
            }
            sRetrofit = createRetrofit(sBaseUrl);
        }
        return sRetrofit;
    }

    private static Retrofit createRetrofit(String baseUrl) {
        HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
        logger.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logger)
                .cache(new Cache(IOUtils.getCacheDir(), CACHE_SIZE))
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();
        return new Retrofit.Builder()
                .client(client)
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }
}
