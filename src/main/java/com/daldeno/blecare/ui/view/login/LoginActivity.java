/*
 * Login screen that delegates the login work to a LoginPresenter. On setup it reuses the static
 * presenter after recreation or creates a new one. It then prefills the last saved account and
 * that account's stored password. Submitting checks for empty fields and a connected network
 * before calling the presenter's login. The presenter calls onLoginSuccess back, which saves the
 * account and password and opens HealthActivity. The forget, register and skip buttons open their
 * own screens.
 */
package com.daldeno.blecare.ui.view.login;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daldeno.blecare.R;
import com.daldeno.blecare.ui.view.main.HealthActivity;
import com.daldeno.blecare.util.UiUtils;
import com.daldeno.devbox.library.base.BaseActivity;
import com.daldeno.devbox.library.util.Strings;
import com.daldeno.devbox.library.util.ViewUtils;

/**
 * Activity for login module, user may log in with this Activity.
 */
public class LoginActivity extends BaseActivity implements LoginContract.View {

    @BindView(R.id.login_name)
    EditText mLoginName;
    @BindView(R.id.login_password)
    EditText mLoginPassword;

    /**
     * Static so it outlives recreation; onSetupActivity reattaches it to the new instance instead
     * of building another.
     */
    private static LoginPresenter mPresenter;

    @Override
    public String getSimpleName() {
        return LoginActivity.class.getSimpleName();
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, LoginActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing login screen and closes the activities
        // above it in the task.
        starter.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(starter);
    }

    /**
     * LoginPresenter.setView calls this. The activity already holds the presenter in its static
     * field, so nothing is stored here.
     */
    @Override
    public void setPresenter(LoginContract.Presenter presenter) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void onSetupActivity(Bundle savedInstanceState) {
        // After recreation with a surviving presenter, only the view reference is refreshed.
        // Otherwise a new presenter is built, and its constructor attaches this view.
        if (savedInstanceState != null && mPresenter != null) {
            mPresenter.setView(this);
        } else {
            mPresenter = new LoginPresenter(this);
        }
        ButterKnife.bind(this);

        // set login info if user have ever login
        if (Strings.isEmpty(mLoginName.getText())) {
            // The password is looked up under the account name, the key that LoginPresenter writes
            // on each successful login.
            String lastUser = mPresenter.getUserHistory();
            if (!Strings.isEmpty(lastUser)) {
                mLoginName.setText(mPresenter.getUserHistory());
                mLoginPassword.setText(mPresenter.getUserPwd(lastUser));
            }
        }
    }

    /**
     * on user forget password click
     */
    @OnClick(R.id.login_forget)
    public void onForgetClick(View v) {
        // Passes the typed name; ForgetActivity forwards it only if it looks like a phone number.
        ForgetActivity.start(getContext(), mLoginName.getText().toString());
    }

    /**
     * on user submit user name and pwd, when it is not empty
     */
    @OnClick(R.id.login_submit_btn)
    public void onSubmitClick(View v) {
        if(Strings.hasEmpty(mLoginName.getText(),mLoginPassword.getText())){
            UiUtils.showToast("请输入用户名密码");
            return;
        }
        String account = mLoginName.getText().toString();
        String password = mLoginPassword.getText().toString();
        // This check runs after field validation, so an empty form is reported first.
        if (!isConnectingToInternet()) {
            ViewUtils.showToast(R.string.msg_network_error);
            return;
        }

        mPresenter.login(account, password);
    }

    /**
     * on user register click
     */
    @OnClick(R.id.login_register_btn)
    public void onRegisterClick(View v) {
        RegisterActivity.start(getContext());
    }

    @OnClick(R.id.login_skip_btn)
    public void onSkipClick(View v) {
        goHome();
    }

    @Override
    public void onLoginSuccess() {
        // Saves the account as the last user so that the next launch can prefill it.
        mPresenter.saveUserHistory(mLoginName.getText().toString());
        mPresenter.saveUserHistoryPwd(mLoginPassword.getText().toString());

        goHome();
    }


    private void goHome() {
        HealthActivity.start(getContext());
        // Finishing removes the login screen, so pressing back from the home screen does not
        // return to it.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only clears the presenter's view reference; the static presenter itself remains.
        if (mPresenter != null) {
            mPresenter.onDestroy();
        }
    }

    @SuppressWarnings("deprecation")
    public boolean isConnectingToInternet(){
        ConnectivityManager connectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Network[] networks = connectivity.getAllNetworks();
            for (Network mNetwork : networks) {
                NetworkInfo networkInfo = connectivity.getNetworkInfo(mNetwork);
                if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    return true;
                }
            }
        }else{
            if (connectivity != null)
            {
                NetworkInfo[] info = connectivity.getAllNetworkInfo();
                if (info != null)
                    for (int i = 0; i < info.length; i++)
                        if (info[i].getState() == NetworkInfo.State.CONNECTED)
                        {
                            return true;
                        }
            }
        }
        return false;
    }
}
