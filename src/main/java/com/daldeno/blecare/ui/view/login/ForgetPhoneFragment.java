/*
 * Collects identity details, a phone number, a verification code and a new password to reset a
 * password. The send button requests a code; once the server accepts, a countdown starts that
 * disables the button. The submit button sends the code with the password hashed by MD5 and then
 * Base64-encoded. Both requests carry a timestamp and a token made by AES-encrypting the card ID
 * plus that timestamp under a key derived from the same string. The countdown value and whether it
 * is running are saved in onSaveInstanceState and resumed in onSetupFragment.
 */
package com.daldeno.blecare.ui.view.login;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.trello.rxlifecycle.android.FragmentEvent;
import com.daldeno.blecare.R;
import com.daldeno.blecare.data.http.HttpException;
import com.daldeno.blecare.data.http.HttpResult;
import com.daldeno.blecare.data.http.UserApi;
import com.daldeno.blecare.newble.ModifyPwdRequest;
import com.daldeno.blecare.newble.SendCodeRequest;
import com.daldeno.blecare.util.AES64;
import com.daldeno.devbox.library.base.BaseFragment;
import com.daldeno.devbox.library.util.Strings;
import com.daldeno.devbox.library.util.ViewUtils;
import com.daldeno.devbox.library.util.http.Http;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class ForgetPhoneFragment extends BaseFragment {

    public static final String TAG = "ForgetPhoneFragment";

    @Override
    public String getSimpleName() {
        return TAG;
    }

    @BindView(R.id.forget_id)
    EditText mCardIDNumber;
    @BindView(R.id.forget_name)
    EditText mName;
    @BindView(R.id.forget_phone_number)
    EditText mPhoneNumber;
    @BindView(R.id.forget_verify_code)
    EditText mVerifyCodeText;
    @BindView(R.id.forget_verify_send_btn)
    Button mVerifySendBtn;
    @BindView(R.id.forget_phone_passwd)
    EditText mPhonePasswdText;
    @BindView(R.id.forget_phone_confirm_passwd)
    EditText mConfirmPasswdText;
    @BindView(R.id.forget_phone_submit_btn)
    Button mSubmitBtn;

    /**
     * Seconds left on the countdown; it starts at 59 and is reset to 59 when the countdown ends.
     */
    private int mTimer = 59;
    private Subscription mSubscription;
    /**
     * True while a countdown is running, so a recreated fragment knows it must resume it.
     */
    private boolean isTimerStarted = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_forget_phone;
    }

    @Override
    protected void onSetupFragment(View view, Bundle savedInstanceState) {
        ButterKnife.bind(this, view);

        // Restores the countdown so the button stays disabled across recreation, resuming from the
        // saved seconds rather than from 59.
        if (savedInstanceState != null) {
            mTimer = savedInstanceState.getInt("time");
            isTimerStarted = savedInstanceState.getBoolean("started");
            if (isTimerStarted) {
                countDownTimer();
            }
        }

        // Prefills the phone number passed by ForgetActivity; when no number was passed, getString
        // returns null and the field stays empty.
        if (getArguments() != null) {
            String phone = getArguments().getString("data");
            mPhoneNumber.setText(phone);
        }
    }

    @OnClick(R.id.forget_verify_send_btn)
    public void onVerifySendClick(View v) {
        String phone = mPhoneNumber.getText().toString();
        String cardId = mCardIDNumber.getText().toString();
        String name = mName.getText().toString();
        // All three fields are required because the send-code request carries each of them.
        if (Strings.hasEmpty(phone, cardId, name)) {
            showMessage("请先填写完信息！");
            return;
        }

        // The same millis value feeds both the token and the request body, pairing the two.
        long millis = System.currentTimeMillis();
        String jiamiKey = AES64.getTokenKey(cardId + millis);
        String token = AES64.aesEncrypt(cardId + millis, jiamiKey);
        // The HttpResult.Handler unwraps the response and rxDialog shows a dialog while the
        // request runs. Success starts the countdown; failure shows the error text from
        // HttpException.
        Http.createRetroService(UserApi.class).newSendVerifyCode(SendCodeRequest.getModifyCode(cardId, millis, token, phone, name))
                .map(new HttpResult.Handler<>())
                .compose(io())
                .compose(ViewUtils.rxDialog(getContext()))
                .subscribe(data -> countDownTimer(), e -> showMessage(HttpException.getErrorMsg(e)));
    }

    @OnClick(R.id.forget_phone_submit_btn)
    public void onSubmitClick(final View v) {
        if (Strings.hasEmpty(mVerifyCodeText.getText(), mPhonePasswdText.getText(), mConfirmPasswdText.getText())) {
            showMessage("请先输入验证码和密码！");
            return;
        }

        // The passwords are compared as plain strings before hashing, and any difference stops the
        // request.
        if (!mPhonePasswdText.getText().toString().equals(mConfirmPasswdText.getText().toString())) {
            showMessage("两次密码输入不一致！");
            return;
        }

        String cardId = mCardIDNumber.getText().toString();
        String name = mName.getText().toString();
        String phone = mPhoneNumber.getText().toString();
        long millis = System.currentTimeMillis();
        final String jiamiKey = AES64.getTokenKey(cardId + millis);
        String token = AES64.aesEncrypt(cardId + millis, jiamiKey);
        String code = mVerifyCodeText.getText().toString();
        // The password is hashed and encoded the same way LoginPresenter encodes passwords at
        // login.
        String newPwd = Strings.encodeBase64(Strings.encodeMD5(mPhonePasswdText.getText().toString()));

        Http.createRetroService(UserApi.class).newModifyPwd(new ModifyPwdRequest(cardId, name, phone, millis, token, code, newPwd))
                .map(new HttpResult.Handler<>())
                .compose(io())
                .compose(ViewUtils.rxDialog(getContext()))
                .subscribe(model -> {
                    showMessage("修改密码成功，请登录");
                    // Finishing the host activity leaves the reset flow and returns to the screen
                    // that started ForgetActivity.
                    getActivity().finish();
                }, e -> showMessage(HttpException.getErrorMsg(e)));
    }

    private void countDownTimer() {
        isTimerStarted = true;
        mVerifySendBtn.setEnabled(false);
        mVerifySendBtn.setText(mTimer + "");
        // Snapshot of the starting value; each tick computes the remaining seconds as current - l
        // - 1. For example, starting at 59, tick 0 shows 58 and tick 58 shows 0. On tick 59 mTimer
        // is 0, so the button is reset.
        final int current = mTimer;
        // bindUntilEvent ends the interval when the fragment is destroyed, and observeOn keeps the
        // button updates on the main thread.
        mSubscription = Observable.interval(1, TimeUnit.SECONDS)
                .compose(this.<Long>bindUntilEvent(FragmentEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(l -> {
                    if (mTimer > 0) {
                        mTimer = (int) (current - l - 1);
                        mVerifySendBtn.setText(mTimer + "");
                    } else {
                        mTimer = 59;
                        mVerifySendBtn.setText("发送");
                        mVerifySendBtn.setEnabled(true);
                        isTimerStarted = false;
                        // Stops the interval once the button has been reset, so no further ticks
                        // arrive.
                        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                            mSubscription.unsubscribe();
                        }
                    }
                });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onSetupFragment can resume the countdown after recreation.
        outState.putInt("time", mTimer);
        outState.putBoolean("started", isTimerStarted);
    }
}
