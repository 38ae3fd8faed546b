/*
 * First registration step: checks the phone number typed in and asks the
 * RegisterContract.Presenter to send a verification code to it. On success, reported through
 * onOperationSuccess, it advances the host to the next step through Navigator and shows a toast.
 * The host activity serves as Navigator only if it implements that interface, and only from
 * onAttach until onDetach.
 */
package com.daldeno.blecare.ui.view.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daldeno.blecare.R;
import com.daldeno.blecare.util.UiUtils;
import com.daldeno.devbox.library.base.BaseFragment;
import com.daldeno.devbox.library.util.Tests;

public class RegisterPhoneFragment extends BaseFragment implements RegisterContract.View {

    public static final String TAG = "RegisterPhoneFragment";

    @BindView(R.id.register_phone)
    EditText mPhoneText;

    private RegisterContract.Presenter mPresenter;
    private Navigator mNavigator;

    public static RegisterPhoneFragment newInstance() {
        RegisterPhoneFragment fragment = new RegisterPhoneFragment();
        return fragment;
    }

    @Override
    public void setPresenter(RegisterContract.Presenter presenter) {
        mPresenter = Tests.checkNull(presenter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_register_phone;
    }

    @Override
    public String getSimpleName() {
        return TAG;
    }

    @Override
    protected void onSetupFragment(View v, Bundle savedInstanceState) {
        ButterKnife.bind(this, v);
    }

    @OnClick(R.id.register_verify_btn)
    public void onSendVerifyCodeClick(View v) {
        String phone = mPhoneText.getText().toString();
        // Only 11 characters beginning with "1" pass; anything else stops here before a request is
        // made.
        if (!phone.startsWith("1") || phone.length() != 11) {
            showMessage("请输入正确的手机号");
            return;
        }

        mPresenter.verifyPhoneNumber(mPhoneText.getText().toString());
    }

    @Override
    public void onOperationSuccess() {
        // The callback may arrive after the fragment is detached; then mNavigator is null and
        // nothing happens.
        if (isAdded() && mNavigator != null) {
            mNavigator.onNextStep();
            UiUtils.showToast("已将验证码通过短信发送到你的手机上，请注意查收");

        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (context instanceof Navigator) {
            setNavigateListener((Navigator) context);
        }
    }

    private void setNavigateListener(Navigator listener) {
        mNavigator = listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a late success callback cannot reach a departed activity.
        mNavigator = null;
    }

    /**
     * Implemented by the host activity to move on to the next registration step.
     */
    public interface Navigator {
        void onNextStep();
    }

}
