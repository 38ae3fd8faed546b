/*
 * Retrofit service for syncing band readings: the trans methods upload steps, sleep and heart-rate
 * batches, and the getLast methods query with an SdkActionRequest, each POSTing its body to a URL
 * passed per call. Replies stay as raw Gson JsonObject, so callers must pick fields by name after
 * HttpResult.Handler unwraps them.
 */
package com.daldeno.blecare.data.http;

import android.support.annotation.CheckResult;

import com.google.gson.JsonObject;
import com.daldeno.blecare.data.http.newRequest.SdkActionRequest;
import com.daldeno.blecare.data.http.newRequest.TransHeartRequest;
import com.daldeno.blecare.data.http.newRequest.TransSleepRequest;
import com.daldeno.blecare.data.http.newRequest.TransStepsRequest;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import rx.Observable;

/**
 * Api for app sync data through the sdk actions.
 */

public interface SdkApi {
    String SERVER_ACTION = "app2018/ServletAppSdkAction";

    @CheckResult @POST
    Observable<HttpResult<JsonObject>> transSteps(@Url String url, @Body TransStepsRequest request);

    @CheckResult @POST
    Observable<HttpResult<JsonObject>> transSleep(@Url String url, @Body TransSleepRequest request);

    @CheckResult @POST
    Observable<HttpResult<JsonObject>> transHeartRates(@Url String url, @Body TransHeartRequest request);

    @CheckResult @POST
    Observable<HttpResult<JsonObject>> getLastTime(@Url String url, @Body SdkActionRequest request);

    @CheckResult @POST
    Observable<HttpResult<JsonObject>> getLastHeartTime(@Url String url, @Body SdkActionRequest request);

    @CheckResult @POST
    Observable<HttpResult<JsonObject>> getLastSleepTime(@Url String url, @Body SdkActionRequest request);
}
