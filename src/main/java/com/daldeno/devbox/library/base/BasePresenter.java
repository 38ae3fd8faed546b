/*
 * Presenter side of a view/presenter pair: it receives its view through setView and is told in
 * onDestroy that the view is going away.
 */
package com.daldeno.devbox.library.base;

public interface BasePresenter<V> {

    void setView(V view);

    void onDestroy();
}
