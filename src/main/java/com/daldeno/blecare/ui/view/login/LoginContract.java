/*
 * Pairs the login view with its presenter: the view is told of success, and the presenter logs in
 * and stores or reads saved account names and passwords.
 */
package com.daldeno.blecare.ui.view.login;

import com.daldeno.devbox.library.base.BasePresenter;
import com.daldeno.devbox.library.base.BaseView;

public interface LoginContract {
    interface View extends BaseView<Presenter> {
        void onLoginSuccess();
    }

    interface Presenter extends BasePresenter<View> {
        void login(String user, String password);

        String getUserHistory();

        String getUserPwd(String user);

        void saveUserHistory(String user);

        String getUserHistoryPwd();

        void saveUserHistoryPwd(String pwd);
    }
}
