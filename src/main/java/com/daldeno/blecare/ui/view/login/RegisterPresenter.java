/*
 * Runs the two registration requests for the phone and info steps through UserApi.
 * verifyPhoneNumber records the phone and asks the server to send a code. register later combines
 * that recorded phone with the hashed password, nickname and code, so both calls must reach the
 * same presenter instance. Results return to the current view through onOperationSuccess or
 * showMessage.
 */
package com.daldeno.blecare.ui.view.login;

import com.daldeno.blecare.data.http.HttpException;
import com.daldeno.blecare.data.http.HttpResult;
import com.daldeno.blecare.data.http.UserApi;
import com.daldeno.blecare.data.http.request.RegisterRequest;
import com.daldeno.blecare.data.http.request.SendVerifyRequest;
import com.daldeno.blecare.util.AES64;
import com.daldeno.blecare.util.UiUtils;
import com.daldeno.devbox.library.Devbox;
import com.daldeno.devbox.library.util.IOUtils;
import com.daldeno.devbox.library.util.Strings;
import com.daldeno.devbox.library.util.Tests;
import com.daldeno.devbox.library.util.http.Http;

public class RegisterPresenter implements RegisterContract.Presenter {

    private UserApi mUserApi;
    private RegisterContract.View mView;

    /**
     * Set by verifyPhoneNumber before its request is sent, so it holds the last number asked for
     * whether or not the send succeeded.
     */
    private String mRegisterPhone;

    /**
     * setView also registers this presenter with the view, so constructing it links both sides.
     */
    public RegisterPresenter(RegisterContract.View view) {
        setView(view);
    }

    @Override
    public void verifyPhoneNumber(String phone) {
        mRegisterPhone = phone;
        // The token is the phone encrypted with a key that AES64.getTokenKey derives from the
        // phone itself; the version name from Devbox is sent too.
        final SendVerifyRequest request = SendVerifyRequest.defaultAction(phone, AES64.aesEncrypt(phone, AES64.getTokenKey(phone)), Devbox.getVersionName());
        getUserApi().sendVerifyCode(request)
                .map(new HttpResult.Handler<>())
                .compose(IOUtils.io())
                .compose(UiUtils.rxDialog(mView.getContext()))
                .subscribe(o -> {
                    // mView is checked because onDestroy may have cleared it before the response
                    // arrives.
                    if (mView != null) mView.onOperationSuccess();
                }, t -> {
                    if (mView != null) mView.showMessage(HttpException.getErrorMsg(t));
                });
    }

    @Override
    public void register(String pwd, String nickname, String verifyCode) {
        // Calling register without a prior verifyPhoneNumber shows a message and sends nothing.
        if (mRegisterPhone == null) {
            if (mView != null) mView.showMessage("注册失败！请返回重新验证手机号");
            return;
        }

        // The password is sent only after Strings.encodeMD5 and then Strings.encodeBase64.
        pwd = Strings.encodeBase64(Strings.encodeMD5(pwd));
        getUserApi().register(RegisterRequest.defaultAction(mRegisterPhone, pwd, nickname, verifyCode))
                .map(new HttpResult.Handler<>())
                .compose(IOUtils.io())
                .compose(UiUtils.rxDialog(mView.getContext()))
                .subscribe(o -> {
                    if (mView != null) mView.onOperationSuccess();
                }, t -> {
                    if (mView != null) mView.showMessage(HttpException.getErrorMsg(t));
                });
    }

    @Override
    public void setView(RegisterContract.View view) {
        // Callbacks from requests made after this point go to the new view, which gets this
        // presenter back through setPresenter.
        mView = Tests.checkNull(view);
        mView.setPresenter(this);
    }

    @Override
    public void onDestroy() {
        mView = null;
    }

    /**
     * Creates the Retrofit service on first use and reuses it afterwards.
     */
    private UserApi getUserApi() {
        if (mUserApi == null) {
            mUserApi = Http.createRetroService(UserApi.class);
        }
        return mUserApi;
    }
}
