/*
 * Hosts a ServerFragment in a toolbar activity that is opened through start with a URL and an
 * optional title, both passed as intent extras. onSetupActivity reads both extras, sets the title
 * only when one is present, and loads the fragment into the container. setViews calls the parent
 * setup only for titled screens.
 */
package com.daldeno.blecare.ui.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.daldeno.blecare.R;
import com.daldeno.blecare.ui.view.main.ServerFragment;
import com.daldeno.devbox.library.base.extended.ToolbarActivity;
import com.daldeno.devbox.library.util.Fragments;
import com.daldeno.devbox.library.util.Strings;

public class ServerViewActivity extends ToolbarActivity {
    public static final String INTENT_TITLE = "title";
    public static final String INTENT_URL = "url";
    public static final String TAG = "ServerViewActivity";

    public static void start(final Context context, String url, String title) {
        Intent intent = new Intent(context, ServerViewActivity.class);
        intent.putExtra(INTENT_URL, url);
        intent.putExtra(INTENT_TITLE, title);
        context.startActivity(intent);
    }

    /**
     * Leaves the title extra unset, so getStringExtra returns null and both onSetupActivity and
     * setViews treat the screen as untitled.
     */
    public static void start(final Context context, String url) {
        Intent intent = new Intent(context, ServerViewActivity.class);
        intent.putExtra(INTENT_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.base_activity_container;
    }

    @Override
    protected void onSetupActivity(Bundle savedInstanceState) {
        String title = getIntent().getStringExtra(INTENT_TITLE);
        String url = getIntent().getStringExtra(INTENT_URL);
        if (!Strings.isEmpty(title)) setTitle(title);

        // The fragment gets an empty first argument and the URL, which is null if the activity was
        // started without one.
        Fragments.checkout(this, ServerFragment.newInstance("", url)).into(FRAGMENT_CONTAINER);
    }

    @Override
    protected void setViews() {
        String title = getIntent().getStringExtra(INTENT_TITLE);
        // Without a title, the base class setViews is never reached, so whatever it builds is
        // skipped.
        if (!Strings.isEmpty(title)) super.setViews();
    }

    @Override
    public String getSimpleName() {
        return TAG;
    }
}
