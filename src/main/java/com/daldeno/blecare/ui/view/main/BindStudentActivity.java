/*
 * Screen where the user types a student ID and name and submits them to bind that student to the
 * signed-in account. A submit click checks both fields and sends a BindStudentRequest through the
 * DataApi Retrofit service to a URL built from the current user info. The response is unwrapped by
 * HttpResult.Handler, passed through the io() and ViewUtils.rxDialog transformers, and tied to the
 * activity lifecycle. On success a sticky UserUpdateEvent is posted and the screen closes. On
 * failure the error text goes into the message view.
 */
package com.daldeno.blecare.ui.view.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daldeno.blecare.App;
import com.daldeno.blecare.R;
import com.daldeno.blecare.data.event.UserUpdateEvent;
import com.daldeno.blecare.data.http.DataApi;
import com.daldeno.blecare.data.http.HttpException;
import com.daldeno.blecare.data.http.HttpResult;
import com.daldeno.blecare.data.http.request.BindStudentRequest;
import com.daldeno.devbox.library.base.extended.ToolbarActivity;
import com.daldeno.devbox.library.util.Strings;
import com.daldeno.devbox.library.util.ViewUtils;
import com.daldeno.devbox.library.util.http.Http;

/**
 * 绑定学生的界面
 *
 */

public class BindStudentActivity extends ToolbarActivity {
    public static final String TAG = "BindStudentActivity";
    /**
     * The intent carries no extras, because the screen reads the current user from App itself.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, BindStudentActivity.class);
        context.startActivity(intent);
    }

    @BindView(R.id.bind_student_name) EditText mBindStudentName;
    @BindView(R.id.bind_student_id) EditText mBindStudentId;
    @BindView(R.id.bind_student_msg) TextView mBindStudentMsg;
    @BindView(R.id.bind_student_submit) TextView mBindStudentSubmit;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind_student;
    }

    @Override
    protected void onSetupActivity(Bundle savedInstanceState) {
        // This fills the four @BindView fields, so it must run before onSubmitClick can be called.
        ButterKnife.bind(this);
    }

    @Override
    public String getSimpleName() {
        return TAG;
    }

    
    @OnClick(R.id.bind_student_submit)
    public void onSubmitClick(View view) {
        // Clears the previous failure text so that an old error is not shown while a new request
        // runs.
        mBindStudentMsg.setText("");
        String studentId = mBindStudentId.getText().toString();
        String studentName = mBindStudentName.getText().toString();
        // When this check fails, the request is never sent and only the local message appears.
        if (Strings.hasEmpty(studentId, studentName)) {
            mBindStudentMsg.setText("学号和名称不能为空");
            return;
        }

        // The target URL comes from App.getDataVerifyUrl applied to the current user info, so each
        // user's bind goes to the address derived for that user.
        Http.createRetroService(DataApi.class)
                .bindStudentInfo(App.get().getDataVerifyUrl(App.get().getUserInfo()),new BindStudentRequest(studentId, studentName))
                .map(new HttpResult.Handler<>())
                .compose(io())
                .compose(ViewUtils.rxDialog(getContext()))
                .compose(bindToLifecycle())
                .subscribe(studentInfo -> {
                    // A sticky event stays with the bus, so a subscriber that registers after this
                    // post still receives it; finish() then leaves the screen.
                    postStickyEvent(new UserUpdateEvent(), SettingsFragment.class);
                    finish();
                }, throwable -> {
                    // The server's message for an HttpException, the network error text for any
                    // other failure.
                    mBindStudentMsg.setText(HttpException.getErrorMsg(throwable));
                });
    }
}
