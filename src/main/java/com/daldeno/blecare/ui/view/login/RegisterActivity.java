/*
 * A toolbar screen that hosts a NewRegisterFragment in its container and passes on the optional
 * "data" string extra it was started with.
 */
package com.daldeno.blecare.ui.view.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.daldeno.blecare.R;
import com.daldeno.devbox.library.base.extended.ToolbarActivity;
import com.daldeno.devbox.library.util.Fragments;

public class RegisterActivity extends ToolbarActivity {
    public static final String TAG = "RegisterActivity";

    @Override
    public String getSimpleName() {
        return TAG;
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, RegisterActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onSetupActivity(Bundle savedInstanceState) {
        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, so adding again would stack a second one.
        if (savedInstanceState == null) {
            Bundle data = new Bundle();
            // The bundle stays empty when the extra is missing.
            if (getIntent().getStringExtra("data") != null) {
                data.putString("data", getIntent().getStringExtra("data"));
            }
            Fragments.checkout(this, new NewRegisterFragment())
                    .data(data)
                    .into(FRAGMENT_CONTAINER);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.base_activity_container;
    }
}
