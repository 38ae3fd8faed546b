/*
 * Registers a user on one screen from a username, the number in mCardIDNumber, a name, a phone, a
 * verification code and a password typed twice. The send button checks the phone and identity
 * fields and requests a code with UserApi.getRegisterCode. If that succeeds, it runs a
 * once-per-second countdown on the same button. The submit button checks every field, calls
 * UserApi.newRegister and finishes the host activity on success. The countdown state in mTimer and
 * isTimerStarted is written in onSaveInstanceState and read back in onSetupFragment, so a
 * recreated fragment resumes the countdown.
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
import com.daldeno.blecare.newble.NewRegisterRequest;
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

public class NewRegisterFragment extends BaseFragment {

    public static final String TAG = "NewRegisterFragment";
    @BindView(R.id.register_username)
    EditText mUserName;
    @BindView(R.id.register_id)
    EditText mCardIDNumber;
    @BindView(R.id.register_name)
    EditText mName;
    @BindView(R.id.register_phone_number)
    EditText mPhoneNumber;
    @BindView(R.id.register_verify_code)
    EditText mVerifyCodeText;
    @BindView(R.id.register_verify_send_btn)
    Button mVerifySendBtn;
    @BindView(R.id.register_pwd)
    EditText mPhonePasswdText;
    @BindView(R.id.register_confirm_passwd)
    EditText mConfirmPasswdText;
    @BindView(R.id.register_submit_btn)
    Button mSubmitBtn;
    /**
     * Seconds left on the send button's countdown; 59 is both the starting value and the value put
     * back after each finished countdown.
     */
    private int mTimer = 59;
    /**
     * True from the start of countDownTimer until the countdown reaches zero and resets; saved
     * with mTimer so a restored fragment knows to resume.
     */
    private boolean isTimerStarted = false;
    /**
     * Kept so the tick callback can end its own interval once the countdown finishes.
     */
    private Subscription mSubscription;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_register;
    }

    @Override
    public String getSimpleName() {
        return TAG;
    }

    @Override
    protected void onSetupFragment(View v, Bundle savedInstanceState) {
        ButterKnife.bind(this, v);
        // savedInstanceState is non-null only when the fragment is recreated, and the keys "time"
        // and "started" must match those written in onSaveInstanceState. A running countdown
        // restarts from the saved remaining seconds, not from 59.
        if (savedInstanceState != null) {
            mTimer = savedInstanceState.getInt("time");
            isTimerStarted = savedInstanceState.getBoolean("started");
            if (isTimerStarted) countDownTimer();
        }
        // An optional "data" argument prefills the phone field.
        if (getArguments() != null) {
            String phone = getArguments().getString("data");
            mPhoneNumber.setText(phone);
        }
    }

    @OnClick(R.id.register_verify_send_btn)
    public void onVerifySendClick(View v) {
        String number = mPhoneNumber.getText().toString();
        String userNumber = mCardIDNumber.getText().toString();
        String name = mName.getText().toString();

        // Only an 11-character value starting with "1" passes; a 10-character value, or one
        // starting with "2", is rejected before any request.
        if (!number.startsWith("1") || number.length() != 11) {
            showMessage("请输入正确的手机号码！");
            return;
        }

        // All three values go into the code request, so none may be empty as judged by
        // Strings.hasEmpty.
        if (Strings.hasEmpty(number, userNumber, name)) {
            showMessage("请先输入学号/工号、姓名、手机号码！");
            return;
        }

        // The token is the user number joined to the current milliseconds, encrypted with a key
        // that AES64.getTokenKey derives from that same string; the same timeStamp is sent
        // alongside it.
        final long timeStamp = System.currentTimeMillis();
        final String tokenKey = AES64.getTokenKey(userNumber + timeStamp);
        final String token = AES64.aesEncrypt(userNumber + timeStamp, tokenKey);
        // The response passes through HttpResult.Handler, runs on the schedulers from io(), and
        // shows a dialog from ViewUtils.rxDialog while pending. Only success starts the countdown;
        // any error becomes a message through HttpException.getErrorMsg.
        Http.createRetroService(UserApi.class)
                .getRegisterCode(SendCodeRequest.getRegisterCode(userNumber, timeStamp, token, number, name))
                .map(new HttpResult.Handler<>())
                .compose(io())
                .compose(ViewUtils.rxDialog(getContext()))
                .subscribe(o -> {
                    countDownTimer();
                }, t -> {
                    showMessage(HttpException.getErrorMsg(t));
                });
    }

    /**
     * Disables the send button and counts down from the current mTimer once per second, then
     * re-enables it. From 59: tick t = 0 shows 58, and tick t = 58 shows 0. The next tick sees
     * mTimer at 0, resets it to 59, shows the send label and unsubscribes, about 60 seconds after
     * the start.
     */
    private void countDownTimer() {
        isTimerStarted = true;
        mVerifySendBtn.setEnabled(false);
        mVerifySendBtn.setText(mTimer + "");

        // The start value is captured so each tick computes the remaining seconds from the tick
        // index instead of decrementing; with a restored mTimer of 30, tick t = 0 gives 29.
        int timer = mTimer;
        mSubscription = Observable.interval(1, TimeUnit.SECONDS)
                .compose(bindUntilEvent(FragmentEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> {
                    if (mTimer > 0) {
                        mTimer = (int) (timer - t - 1);
                        mVerifySendBtn.setText(mTimer + "");
                    } else {
                        mTimer = 59;
                        mVerifySendBtn.setText("发送");
                        mVerifySendBtn.setEnabled(true);
                        isTimerStarted = false;
                        // mSubscription is assigned only after subscribe returns, hence the null
                        // check.
                        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                            mSubscription.unsubscribe();
                        }
                    }
                });
    }

    @OnClick(R.id.register_submit_btn)
    public void onSubmitClick(View v) {
        String username = mUserName.getText().toString();
        String phonePwd = mPhonePasswdText.getText().toString();
        String confirmPwd = mConfirmPasswdText.getText().toString();
        String userNumber = mCardIDNumber.getText().toString();
        String name = mName.getText().toString();
        String phoneNumber = mPhoneNumber.getText().toString();
        String code = mVerifyCodeText.getText().toString();

        // Every field, including the code and both passwords, must be non-empty before the
        // passwords are compared.
        if (Strings.hasEmpty(username, phonePwd, confirmPwd, userNumber, name, phoneNumber, code)) {
            showMessage("请先输入完信息！");
            return;
        }

        if (!phonePwd.equals(confirmPwd)) {
            showMessage("两次密码输入不一致！");
            return;
        }

        // A fresh timestamp and token are built for this request rather than reusing those from
        // the code request.
        final long timeStamp = System.currentTimeMillis();
        final String tokenKey = AES64.getTokenKey(userNumber + timeStamp);
        final String token = AES64.aesEncrypt(userNumber + timeStamp, tokenKey);
        // The password is never sent as typed: it goes through Strings.encodeMD5 and then
        // Strings.encodeBase64, and only the result enters NewRegisterRequest.
        phonePwd = Strings.encodeBase64(Strings.encodeMD5(phonePwd));
        Http.createRetroService(UserApi.class)
                .newRegister(new NewRegisterRequest(username, phonePwd, userNumber, name, phoneNumber, code, timeStamp, token))
                .map(new HttpResult.Handler<>())
                .compose(io())
                .compose(ViewUtils.rxDialog(getContext()))
                .subscribe(o -> {
                    // After the success message the host activity is finished, closing the
                    // registration screen.
                    showMessage(getString(R.string.msg_register_success));
                    getActivity().finish();
                }, t -> {
                    showMessage(HttpException.getErrorMsg(t));
                });
    }

    /**
     * Writes the countdown state that onSetupFragment reads back; when no countdown is running,
     * mTimer is 59 here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("time", mTimer);
        outState.putBoolean("started", isTimerStarted);
    }
}
