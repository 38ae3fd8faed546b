/*
 * Retrofit service for account actions such as version check, verification codes, registration,
 * password change, login, logout and profile updates. Methods with a path in @POST resolve it
 * against the Retrofit base URL, choosing between SERVER_ACTION and NEW_SERVER_ACTION, while
 * methods taking @Url post to whatever address the caller passes. Each returns a cold rx
 * Observable of HttpResult, and @CheckResult turns an ignored return into a lint warning.
 */
package com.daldeno.blecare.data.http;

import android.support.annotation.CheckResult;

import com.google.gson.JsonObject;
import com.daldeno.blecare.data.db.PartInfo;
import com.daldeno.blecare.data.db.UserInfo;
import com.daldeno.blecare.data.http.newRequest.NewLoginRequest;
import com.daldeno.blecare.data.http.request.BindRFIDRequest;
import com.daldeno.blecare.data.http.request.InfoUpdateRequest;
import com.daldeno.blecare.data.http.request.LoginRequest;
import com.daldeno.blecare.data.http.request.RegisterRequest;
import com.daldeno.blecare.data.http.request.SendVerifyRequest;
import com.daldeno.blecare.data.http.request.SimpleActionRequest;
import com.daldeno.blecare.data.http.request.VerifyLoginRequest;
import com.daldeno.blecare.newble.ModifyPwdRequest;
import com.daldeno.blecare.newble.NewRegisterRequest;
import com.daldeno.blecare.newble.SendCodeRequest;
import com.daldeno.blecare.ui.view.splash.VersionData;
import com.daldeno.blecare.ui.view.splash.VersionRequest;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

import rx.Observable;

public interface UserApi {
  String SERVER_ACTION = "appUserSer.do";
  String NEW_SERVER_ACTION = "app2018/ServletAppLogin";
    String UPLOAD_ACTION = "appUpLoad.do?action=upLoadHead";

    @CheckResult @POST(NEW_SERVER_ACTION)
    Observable<HttpResult<VersionData>> getVersion(@Body VersionRequest request);

    @CheckResult @POST(SERVER_ACTION)
    Observable<HttpResult<Object>> sendVerifyCode(@Body SendVerifyRequest request);

    @CheckResult @POST(NEW_SERVER_ACTION)
    Observable<HttpResult<Object>> getRegisterCode(@Body SendCodeRequest request);

    @CheckResult @POST(NEW_SERVER_ACTION)
    Observable<HttpResult<Object>> newSendVerifyCode(@Body SendCodeRequest request);

    @CheckResult @POST(SERVER_ACTION)
    Observable<HttpResult<Object>> register(@Body RegisterRequest request);

    @CheckResult @POST(NEW_SERVER_ACTION)
    Observable<HttpResult<Object>> newRegister(@Body NewRegisterRequest request);

    /**
     * Reuses RegisterRequest as the body, so a password change posts the same shape as register.
     */
    @CheckResult @POST(SERVER_ACTION)
    Observable<HttpResult<Object>> modifyPwd(@Body RegisterRequest request);

    @CheckResult @POST(NEW_SERVER_ACTION)
    Observable<HttpResult<Object>> newModifyPwd(@Body ModifyPwdRequest request);

    /**
     * Returns an untyped JsonObject, unlike newLogin, whose result Gson maps into UserInfo.
     */
    @CheckResult @POST(SERVER_ACTION)
    Observable<HttpResult<JsonObject>> login(@Body LoginRequest request);

    @CheckResult @POST(NEW_SERVER_ACTION)
    Observable<HttpResult<UserInfo>> newLogin(@Body NewLoginRequest request);

    @CheckResult @POST
    Observable<HttpResult<PartInfo>> newVrifyLogin(@Url String url, @Body VerifyLoginRequest request);

    @CheckResult @POST
    Observable<HttpResult<Object>> logout(@Url String url, @Body SimpleActionRequest request);

    @CheckResult @POST
    Observable<HttpResult<Object>> unbindRfid(@Url String url, @Body SimpleActionRequest request);

    /**
     * The part name smuggles in a filename: Retrofit writes form-data; name="<value>", so the
     * embedded quotes produce name="formSub"; filename="avatar.tmp" and the server sees a file
     * upload.
     */
    @Multipart @CheckResult @POST
    Observable<HttpResult<Object>> uploadAvatar(@Url String url, @Part("formSub\"; filename=\"avatar.tmp") RequestBody request);

    @CheckResult @POST
    Observable<HttpResult<Object>> updateInfo(@Url String url, @Body InfoUpdateRequest request);

    @CheckResult @POST
    Observable<HttpResult<Object>> bindRfid(@Url String url, @Body BindRFIDRequest request);
}
