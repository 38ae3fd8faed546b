/*
 * View side of the pair: it takes its presenter and exposes a Context and a way to show messages,
 * matching methods BaseActivity and BaseFragment already have.
 */
package com.daldeno.devbox.library.base;

import android.content.Context;

public interface BaseView<P> {

    void setPresenter(P presenter);

    Context getContext();

    void showMessage(String message);
}
