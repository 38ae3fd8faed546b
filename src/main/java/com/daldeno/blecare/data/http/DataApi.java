/*
 * Retrofit service for a user's band data: every method POSTs its request object as the body to a
 * URL given at call time through @Url, overriding the base URL, and returns an rx Observable of
 * HttpResult. Nothing is sent until the Observable is subscribed, and @CheckResult lets lint flag
 * calls whose Observable is dropped. HttpResult.Handler can unwrap each reply into its typed
 * payload or throw an HttpException.
 */
package com.daldeno.blecare.data.http;

import android.support.annotation.CheckResult;

import com.daldeno.blecare.data.db.DeviceResult;
import com.daldeno.blecare.data.db.SHInfo;
import com.daldeno.blecare.data.http.newRequest.DeviceTypeRequest;
import com.daldeno.blecare.data.http.request.BindRFIDRequest;
import com.daldeno.blecare.data.http.request.BindStudentRequest;
import com.daldeno.blecare.data.http.request.ShouhuanInfoRequest;
import com.daldeno.blecare.data.http.request.SimpleActionRequest;
import com.daldeno.blecare.data.model.HeartRateData;
import com.daldeno.blecare.data.model.SleepData;
import com.daldeno.blecare.data.model.StepData;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import rx.Observable;

public interface DataApi {
  /**
   * Relative servlet path kept as a constant; no annotation here reads it, since each method takes
   * its URL as a parameter.
   */
  String SERVER_ACTION = "app2018/ServletAppUserData";

    /**
     * 查看手环信息
     */
    @CheckResult @POST
    Observable<HttpResult<SHInfo>> getShouhuanInfo(@Url String url, @Body ShouhuanInfoRequest request);

    @CheckResult @POST
    Observable<HttpResult<Object>> unbindRfid(@Url String url, @Body SimpleActionRequest request);

    @CheckResult @POST
    Observable<HttpResult<Object>> bindRfid(@Url String url, @Body BindRFIDRequest request);

    @CheckResult @POST
    Observable<HttpResult<Object>> bindStudentInfo(@Url String url, @Body BindStudentRequest request);

    @CheckResult @POST
    Observable<HttpResult<StepData>> getStepData(@Url String url, @Body SimpleActionRequest request);

    @CheckResult @POST
    Observable<HttpResult<HeartRateData>> getHeartRateData(@Url String url, @Body SimpleActionRequest request);
    
    @CheckResult @POST
    Observable<HttpResult<SleepData>> getSleepData(@Url String url, @Body SimpleActionRequest request);

    @CheckResult @POST
    Observable<HttpResult<DeviceResult>> setDeviceType(@Url String url, @Body DeviceTypeRequest request);
}
