/*
 * Final registration step: collects a nickname, a password typed twice and a verification code,
 * checks them locally, and hands them to the RegisterContract.Presenter received through
 * setPresenter. When the presenter reports success, it shows a message, opens HealthActivity and
 * finishes the host activity.
 */
package com.daldeno.blecare.ui.view.login;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.daldeno.blecare.R;
import com.daldeno.blecare.ui.view.main.HealthActivity;
import com.daldeno.devbox.library.base.BaseFragment;
import com.daldeno.devbox.library.util.Strings;
import com.daldeno.devbox.library.util.Tests;

public class RegisterInfoFragment extends BaseFragment implements RegisterContract.View {

    public static final String TAG = "RegisterInfoFragment";

    @BindView(R.id.register_nickname)
    EditText mNicknameText;
    @BindView(R.id.register_pwd)
    EditText mPwdText;
    @BindView(R.id.register_pwd_confirm)
    EditText mConfirmText;
    @BindView(R.id.register_code)
    EditText mCodeText;

    private Unbinder mUnBinder;
    private RegisterContract.Presenter mPresenter;

    public static RegisterInfoFragment newInstance() {
        RegisterInfoFragment fragment = new RegisterInfoFragment();
        return fragment;
    }

    @Override
    public void setPresenter(RegisterContract.Presenter presenter) {
        // Passed through Tests.checkNull before being stored; onFinishBtnClick then calls it
        // without a null check of its own.
        mPresenter = Tests.checkNull(presenter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_register_info;
    }

    @Override
    public String getSimpleName() {
        return TAG;
    }

    @Override
    protected void onSetupFragment(View v, Bundle savedInstanceState) {
        // The Unbinder is kept so onDestroy can clear the view bindings.
        mUnBinder = ButterKnife.bind(this, v);
    }

    @OnClick(R.id.register_finish_btn)
    public void onFinishBtnClick(View v) {
        // check input
        if (Strings.hasEmpty(mNicknameText.getText(), mPwdText.getText(), mCodeText.getText())) {
            showMessage("请输入内容");
            return;
        }

        // The confirm field is missing from the empty check, but an empty confirm cannot equal a
        // non-empty password, so it is rejected here.
        if (!Strings.equals(mConfirmText.getText().toString(), mPwdText.getText().toString())) {
            showMessage("两次密码输入不一致！请检查");
            return;
        }

        String pwd = mPwdText.getText().toString();
        String nickname = mNicknameText.getText().toString();
        String code = mCodeText.getText().toString();
        // No phone number is passed; the presenter supplies the one recorded by its earlier
        // verifyPhoneNumber call.
        mPresenter.register(pwd, nickname, code);
    }

    @Override
    public void onOperationSuccess() {
        showMessage(getString(R.string.msg_register_success));
        HealthActivity.start(getContext());
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mUnBinder is null if onSetupFragment never ran.
        if (mUnBinder != null) mUnBinder.unbind();
    }
}
