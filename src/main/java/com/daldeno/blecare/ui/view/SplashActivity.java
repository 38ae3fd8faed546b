/*
 * Runs the startup screen. On setup it may request the install-packages permission, then creates a
 * SplashPresenter, calls getVersion and reacts through the SplashView callbacks. onSuccess
 * requests location and storage permissions, sets the device UUID, and then either logs in
 * automatically or opens the login screen after two seconds. onFail offers an update that starts
 * UpdateService, and onChange clears the WebView cache. Automatic login tries the main server and
 * then the backup server; on each success it stores the user and base URL before opening the
 * health screen.
 */
package com.daldeno.blecare.ui.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.daldeno.blecare.App;
import com.daldeno.blecare.R;
import com.daldeno.blecare.data.db.UserInfo;
import com.daldeno.blecare.data.http.HttpResult;
import com.daldeno.blecare.data.http.UserApi;
import com.daldeno.blecare.data.http.newRequest.NewLoginRequest;
import com.daldeno.blecare.ui.view.login.LoginActivity;
import com.daldeno.blecare.ui.view.main.HealthActivity;
import com.daldeno.blecare.ui.view.profile.UpdateService;
import com.daldeno.blecare.ui.view.splash.SplashPresenter;
import com.daldeno.blecare.ui.view.splash.SplashView;
import com.daldeno.blecare.util.AES64;
import com.daldeno.blecare.util.UiUtils;
import com.daldeno.blecare.util.UuidUtils;
import com.daldeno.devbox.library.AppPref;
import com.daldeno.devbox.library.base.extended.ImageTranslucentActivity;
import com.daldeno.devbox.library.util.IOUtils;
import com.daldeno.devbox.library.util.Strings;
import com.daldeno.devbox.library.util.http.Http;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;

public class SplashActivity extends ImageTranslucentActivity implements SplashView {
    public static final String TAG = "SplashActivity";
    /**
     * Request code passed with the install-packages permission request made in onSetupActivity.
     */
    public static int INSTALL_PACKAGES_REQUEST_CODE = 10001;
    /**
     * Requested together in onSuccess; the app continues only if all three are granted.
     */
    private String[] REQUESTED_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private SplashPresenter mPresenter;
    private BehaviorSubject<Long> mSubject = BehaviorSubject.create();
    private boolean isVerified;
    private boolean hasLogin;
    /**
     * Set only by loginToBackupServer, and handed to Http after a successful backup login.
     */
    private Retrofit retrofit;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }


    /**
     * Empty on purpose, so the parent's toolbar setup is skipped for this screen.
     */
    @Override
    protected void setupToolbar(View v) {
        //不使用父类的ToolBar
    }

    @Override
    protected View getContentView() {
        return null;
    }

    @Override
    protected void onSetupActivity(Bundle savedInstanceState) {

        // The request is made only when no rationale is to be shown, and nothing waits for its
        // result: the presenter starts right after it either way.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.REQUEST_INSTALL_PACKAGES) != PackageManager.PERMISSION_GRANTED) {
            // 没有权限，申请权限。
           if (!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
               ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES},INSTALL_PACKAGES_REQUEST_CODE);
            }
        }
        mPresenter = new SplashPresenter(this);
        mPresenter.getVersion();
    }

    @Override
    public String getSimpleName() {
        return TAG;
    }

    /**
     * Automatic login against the default Http service using the saved account and password. The
     * password is MD5-hashed and then Base64-encoded. The account and the current time in
     * milliseconds are joined into one string: for account "alice" at 1000 this gives "alice1000",
     * which feeds both getTokenKey and aesEncrypt.
     */
    private void checkLogin() {
        String account = AppPref.getString("last_login", "");//帐号
        String password = AppPref.getString("last_pwd", "");//密码
        long requestTime = System.currentTimeMillis();//请求时间
        String secretString = AES64.getTokenKey(account + requestTime);//密钥
        String tokenCode = AES64.aesEncrypt(account + requestTime, secretString);//接口验证码

        NewLoginRequest body = new NewLoginRequest(account, Strings.encodeBase64(Strings.encodeMD5(password)), requestTime, tokenCode);
        // Errors from the request, from HttpResult.Handler or from token parsing all reach the
        // error callback, which tries the backup server.
        Http.createRetroService(UserApi.class).newLogin(body)
                .map(new HttpResult.Handler<UserInfo>())
                .map(newParseToken())
                .compose(IOUtils.<UserInfo>io())
                .subscribe(userInfo -> {
                    //设置baseUrl
                    App.get().setUrl(App.get().getString(R.string.server_url));
                    App.get().setUser(userInfo);
                    AppPref.putBoolean("have_login", true);
                    // The two-second delay is bound to this activity's lifecycle, so goHome is not
                    // called if the activity ends first.
                    Observable.timer(2, TimeUnit.SECONDS).compose(io()).compose(bindToLifecycle())
                            .subscribe(timer -> goHome());
                }, error -> loginToBackupServer());
    }

    // fallback login against the backup server
    private void loginToBackupServer() {
        String account = AppPref.getString("last_login", "");//帐号
        String password = AppPref.getString("last_pwd", "");//密码
        long requestTime = System.currentTimeMillis();//请求时间
        String secretString = AES64.getTokenKey(account + requestTime);//密钥
        String tokenCode = AES64.aesEncrypt(account + requestTime, secretString);//接口验证码

        NewLoginRequest body = new NewLoginRequest(account, Strings.encodeBase64(Strings.encodeMD5(password)), requestTime, tokenCode);
        // A separate client is built for the backup server, with logging off, a 300 * 1024 * 1024
        // = 314,572,800 byte cache in the IOUtils cache directory, and a 60-second connect
        // timeout.
        HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
        logger.setLevel(HttpLoggingInterceptor.Level.NONE);
        final Cache cache = new Cache(IOUtils.getCacheDir(), 300 * 1024 * 1024);
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(logger)
                .cache(cache)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();


        retrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(App.get().getString(R.string.server_url_backup))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        // Same request body and result pipeline as checkLogin, but sent through the backup
        // Retrofit instance.
        retrofit.create(UserApi.class).newLogin(body)
                .map(new HttpResult.Handler<UserInfo>())
                .map(newParseToken())
                .compose(IOUtils.<UserInfo>io())
                .subscribe(userInfo -> {
                    // Http gets this Retrofit only on success, so after a failed backup login Http
                    // is not changed here.
                    Http.initRetrofit(retrofit);
                    App.get().setUrl(App.get().getString(R.string.server_url_backup));
                    App.get().setUser(userInfo);
                    AppPref.putBoolean("have_login", true);
                    Observable.timer(2, TimeUnit.SECONDS).compose(io()).compose(bindToLifecycle())
                            .subscribe(timer -> goHome());
                }, error -> goLogin());
    }

    /**
     * Replaces the encrypted token with its decrypted form, using a key derived from USER_CODE. A
     * null user passes through unchanged.
     */
    private Func1<UserInfo, UserInfo> newParseToken() {
        return userInfo -> {
            if (userInfo != null) {
                String userCode = userInfo.USER_CODE;
                String key = AES64.getTokenKey(userCode);
                String originToken = userInfo.token;
                String token = AES64.aesDecrypt(originToken, key);
                userInfo.token = token;
            }
            return userInfo;
        };
    }

    private void goLogin() {
        LoginActivity.start(getContext());
        // Finishing removes the splash screen from the back stack, so Back does not return to it.
        finish();
    }

    private void goHome() {
        HealthActivity.start(getContext());
        // Finishing removes the splash screen here too, so the health screen opens without it
        // behind.
        finish();
    }

    @Override
    public void onChange() {
        //clear WebView cache
        WebView webView = new WebView(getContext());
        // The WebView cache is shared by the app's WebViews, so clearing it through this throwaway
        // instance, disk files included, is enough.
        webView.clearCache(true);
    }

    @Override
    public void onSuccess() {
        RxPermissions.getInstance(getContext())
                .request(REQUESTED_PERMISSIONS)
                .subscribe(granted -> {
                    // RxPermissions emits a single true only when every requested permission is
                    // granted.
                    if (granted) {
                        //initial device uuid
                        String uuid = UuidUtils.getUuid();
                        // A new random UUID is made and saved only when none is stored, so the
                        // device keeps the same ID across launches.
                        if (Strings.isEmpty(uuid)) {
                            uuid = UUID.randomUUID().toString();
                            UuidUtils.saveToFile(uuid);
                        }
                        App.get().setUUID(uuid);
                        // Automatic login runs only if an earlier login succeeded and automatic
                        // login has not been turned off; that setting defaults to on.
                        if (AppPref.getBoolean("have_login", false) && AppPref.getBoolean("automatic_login", true)) {
                            checkLogin();
                        } else {
                            Observable.timer(2, TimeUnit.SECONDS).compose(io()).compose(bindToLifecycle())
                                    .subscribe(timer -> goLogin());
                        }
                    } else {
                        String message = getString(R.string.msg_permission_required);
                        // The empty negative text leaves only the positive action, which closes
                        // the activity.
                        UiUtils.getSimpleDialogBuilder(getContext(), message)
                                .negativeText("")
                                .onPositive((dialog, which) -> finish())
                                .build()
                                .show();
                    }
                });
    }

    @Override
    public void onFail() {
        // The dialog cannot be cancelled, so the user must choose a button, and both buttons
        // finish the activity.
        new MaterialDialog.Builder(this)
                .title("检测到新版本")
                .content("是否进行更新")
                .cancelable(false)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // 开启一个线程下载新的版本
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(getContext(), UpdateService.class);
                                getContext().startService(intent);
                            }
                        }).start();
                        Toast.makeText(getContext(), "开始下载...", Toast.LENGTH_SHORT).show();
                // Finishes right after starting the download, so the app never goes past the
                // splash screen on this path.
                finish();
            }
        })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                finish();
            }
        })
                .build().show();
    }
}
