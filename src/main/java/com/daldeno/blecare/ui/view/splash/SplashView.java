/*
 * Callbacks that SplashPresenter uses to report the result of its version check.
 */
package com.daldeno.blecare.ui.view.splash;

public interface SplashView {
    void onSuccess();
    void onChange();
    void onFail();
}
