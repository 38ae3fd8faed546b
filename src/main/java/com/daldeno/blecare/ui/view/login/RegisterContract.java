/*
 * Pairs a registration view, told through onOperationSuccess when a request succeeds, with a
 * presenter that sends phone verification codes and registers accounts.
 */
package com.daldeno.blecare.ui.view.login;

import com.daldeno.devbox.library.base.BasePresenter;
import com.daldeno.devbox.library.base.BaseView;

public interface RegisterContract {

    interface View extends BaseView<Presenter> {

        void onOperationSuccess();
    }

    interface Presenter extends BasePresenter<View> {

        void verifyPhoneNumber(String phone);

        void register(String pwd, String nickname, String verifyCode);
    }
}
