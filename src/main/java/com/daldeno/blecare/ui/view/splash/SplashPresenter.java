/*
 * Checks the installed app version against a server at startup and reports the outcome to a
 * SplashView. When offline, or when the request fails, it goes straight to onSuccess. Otherwise
 * the response is unwrapped by HttpResult.Handler, run through IOUtils.io, and compared in onNext
 * with the stored version and then with the installed version.
 */
package com.daldeno.blecare.ui.view.splash;

import com.daldeno.blecare.data.http.HttpResult;
import com.daldeno.blecare.data.http.UserApi;
import com.daldeno.blecare.util.NetWorkUtil;
import com.daldeno.devbox.library.AppPref;
import com.daldeno.devbox.library.Devbox;
import com.daldeno.devbox.library.util.IOUtils;
import com.daldeno.devbox.library.util.Strings;
import com.daldeno.devbox.library.util.http.Http;

import rx.Subscriber;

public class SplashPresenter {
    private SplashView mView;

    public SplashPresenter(SplashView view) {
        mView = view;
    }

    /**
     * One check can produce two callbacks: onChange fires first when the stored version differs,
     * and onSuccess or onFail still follows in the same onNext.
     */
    public void getVersion() {
        if (!NetWorkUtil.isConnectingToInternet()) {
            mView.onSuccess();
            return;
        }

        Http.createRetroService(UserApi.class)
                .getVersion(new VersionRequest(System.currentTimeMillis(), Devbox.getVersionName()))
                .map(new HttpResult.Handler<VersionData>())
                .compose(IOUtils.<VersionData>io())
                .subscribe(new Subscriber<VersionData>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request is handled like the offline case, so the splash
                        // continues with onSuccess.
                        mView.onSuccess();
                    }

                    @Override
                    public void onNext(VersionData data) {
                        // The last server version is kept in AppPref, so onChange fires only when
                        // the response differs from what an earlier check saved.
                        String pref = AppPref.getString("AppVersion", "");
                        if (!data.AppVersion.equals(pref)) {
                            AppPref.putString("AppVersion", data.AppVersion);
                            mView.onChange();
                        }
                        // Compares the numbers part by part; e.g. "4.6" vs "4.10" is negative,
                        // giving onFail.
                        int compare = Strings.compareVersion(Devbox.getVersionName(), data.AppVersion);
                        // An equal or newer installed version passes, and only an older one leads
                        // to onFail.
                        if (compare >= 0) {
                            mView.onSuccess();
                        } else {
                            mView.onFail();
                        }
                    }
                });
    }
}
