/*
 * Logs in against one server and, if that request fails for any reason, repeats it against a
 * backup server. Each request sends the name, the password hashed by MD5 and then Base64-encoded,
 * a timestamp, and a token made by AES-encrypting the name plus that timestamp under a key derived
 * from that string. The returned user's token is AES-decrypted with a key taken from its user
 * code, and the user is then stored on App. On success the server URL, the user and a login flag
 * are recorded, and the view is notified. The other methods read and write saved account data in
 * AppPref.
 */
package com.daldeno.blecare.ui.view.login;

import android.content.Context;

import com.daldeno.blecare.App;
import com.daldeno.blecare.R;
import com.daldeno.blecare.data.db.UserInfo;
import com.daldeno.blecare.data.http.HttpException;
import com.daldeno.blecare.data.http.HttpResult;
import com.daldeno.blecare.data.http.UserApi;
import com.daldeno.blecare.data.http.newRequest.NewLoginRequest;
import com.daldeno.blecare.util.AES64;
import com.daldeno.blecare.util.UiUtils;
import com.daldeno.devbox.library.AppPref;
import com.daldeno.devbox.library.util.IOUtils;
import com.daldeno.devbox.library.util.Strings;
import com.daldeno.devbox.library.util.Tests;
import com.daldeno.devbox.library.util.http.Http;

import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.functions.Func1;

public class LoginPresenter implements LoginContract.Presenter {

    private UserApi mUserApi;
    private LoginContract.View mView;
    /**
     * The backup Retrofit built in loginToBackupServer; it is handed to Http only after a backup
     * login succeeds.
     */
    private Retrofit retrofit;

    public LoginPresenter(LoginContract.View view) {
        setView(view);
        // Shared service from Http, used for the first login attempt.
        mUserApi = Http.createRetroService(UserApi.class);
    }

    @Override
    public void login(String name, String pwd) {
        long millis = System.currentTimeMillis();
        String jiamiKey = AES64.getTokenKey(name + millis);
        String token = AES64.aesEncrypt(name + millis, jiamiKey);
        // The chain unwraps the HttpResult, decrypts the token, then applies scheduling and a
        // progress dialog. Any error in it, including a failed decryption, falls through to
        // loginToBackupServer.
        mUserApi.newLogin(new NewLoginRequest(name, secret(pwd), millis, token))
                .map(new HttpResult.Handler<>())
                .map(newParseToken())
                .compose(IOUtils.io())
                .compose(UiUtils.rxDialog(getContext()))
                .subscribe(info -> {
                    // Stores the password under the account name, which getUserPwd later reads.
                    AppPref.putString(name, pwd);
                    App.get().setUrl(App.get().getString(R.string.server_url));
                    App.get().setUser(info);
                    AppPref.putBoolean("have_login", true);
                    // The view may have been cleared by onDestroy before the response arrives.
                    if (mView != null) {
                        mView.onLoginSuccess();
                    }
                }, e -> loginToBackupServer(name, pwd));
    }

    // fallback login against the second server, switching the global retrofit on success
    private void loginToBackupServer(String name, String pwd) {
        long millis = System.currentTimeMillis();
        final String jiamiKey = AES64.getTokenKey(name + millis);
        String token = AES64.aesEncrypt(name + millis, jiamiKey);

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        // The response cache is 1024 * 1024 * 300 bytes, or 300 MB, in the app cache directory.
        Cache cache = new Cache(IOUtils.getCacheDir(), 1024 * 1024 * 300);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .cache(cache)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();

        retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(App.get().getString(R.string.server_url_backup))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        // No progress dialog is shown for this request, and the password encoding matches
        // secret().
        retrofit.create(UserApi.class).newLogin(new NewLoginRequest(name, Strings.encodeBase64(Strings.encodeMD5(pwd)), millis, token))
                .map(new HttpResult.Handler<>())
                .map(newParseToken())
                .compose(IOUtils.io())
                .subscribe(info -> {
                    Http.initRetrofit(retrofit);
                    AppPref.putString(name, pwd);
                    // The App URL is switched as well, so it names the backup server alongside the
                    // installed Retrofit.
                    App.get().setUrl(App.get().getString(R.string.server_url_backup));
                    App.get().setUser(info);
                    AppPref.putBoolean("have_login", true);
                    if (mView != null) {
                        mView.onLoginSuccess();
                    }
                }, e -> {
                    // Only the backup failure is shown to the user; the error from the first
                    // attempt is discarded.
                    if (mView != null) {
                        mView.showMessage(HttpException.getErrorMsg(e));
                    }
                });

    }

    @Override
    public String getUserHistory() {
        // Returns an empty string when no login has been saved, which LoginActivity treats as no
        // history.
        return AppPref.getString("last_login", "");
    }

    @Override
    public void saveUserHistory(String name) {
        AppPref.putString("last_login", name);
    }

    @Override
    public void saveUserHistoryPwd(String pwd) {
        AppPref.putString("last_pwd", pwd);
    }

    @Override
    public String getUserHistoryPwd() {
        return AppPref.getString("last_pwd", "");
    }

    @Override
    public String getUserPwd(String name) {
        // The account name itself is the preference key, as written in login.
        return AppPref.getString(name, "");
    }


    private Func1<UserInfo, UserInfo> newParseToken() {
        return info -> {
            // A null user passes through unchanged; otherwise the token is replaced in place with
            // its decrypted form.
            if (info != null) {
                info.token = AES64.aesDecrypt(info.token, AES64.getTokenKey(info.USER_CODE));
            }
            return info;
        };
    }

    private String secret(String pswd) {
        return Strings.encodeBase64(Strings.encodeMD5(pswd));
    }

    private Context getContext() {
        // Requires a bound view; it is only called while login builds the request.
        return mView.getContext();
    }

    @Override
    public void setView(LoginContract.View view) {
        // Each attached view is given this presenter through setPresenter.
        mView = Tests.checkNull(view);
        mView.setPresenter(this);
    }

    @Override
    public void onDestroy() {
        // With the view cleared, pending login callbacks skip their view updates.
        mView = null;
    }
}
