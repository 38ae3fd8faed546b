/*
 * Replaces a fragment into a container through a builder: checkout rejects a null host or fragment
 * at once, data merges extra arguments, and into commits the replace with a tag taken from
 * BaseFragment.getSimpleName or, for other fragments, the class's simple name.
 */
package com.daldeno.devbox.library.util;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.daldeno.devbox.library.base.BaseFragment;

/**
 * Fragments.checkout(activity, fragment).data(bundle).into(containerId)
 */
public final class Fragments {

    private Fragments() {
    }

    public static Builder checkout(FragmentActivity host, Fragment fragment) {
        return new Builder(host, fragment);
    }

    public static final class Builder {
        private final FragmentActivity mHost;
        private final Fragment mFragment;

        private Builder(FragmentActivity host, Fragment fragment) {
            mHost = Tests.checkNull(host);
            mFragment = Tests.checkNull(fragment);
        }

        /**
         * 设置参数；fragment 已有参数时合并进去。
         */
        public Builder data(Bundle args) {
            if (args != null) {
                // putAll lets keys in args overwrite keys already set; args itself is adopted only
                // when the fragment had no arguments.
                if (mFragment.getArguments() != null) {
                    mFragment.getArguments().putAll(args);
                } else {
                    mFragment.setArguments(args);
                }
            }
            return this;
        }

        /**
         * 用该 fragment 替换容器中的内容并提交。
         */
        public void into(@IdRes int containerId) {
            String tag = mFragment instanceof BaseFragment
                    ? ((BaseFragment) mFragment).getSimpleName()
                    : mFragment.getClass().getSimpleName();
            // commit only schedules the transaction, so the fragment is not yet attached when into
            // returns.
            mHost.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(containerId, mFragment, tag)
                    .commit();
        }
    }
}
