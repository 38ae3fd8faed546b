/*
 * Shows the signed-in user's avatar, name, RFID and height/weight, and opens child pages over the
 * list in the setting_web container. Each click handler makes that container visible and adds a
 * child fragment; the close methods remove it again and hide the container. Sticky user and
 * setting events reload the header, and CloseUserFMEvent removes the child tagged "SetChild". The
 * device page is a small stack: startInfo and startType hide deviceFragment and add a page above
 * it, and closeInfo and closeType remove that page and show it again, so startDevice must run
 * before any of them.
 */
package com.daldeno.blecare.ui.view.main;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.daldeno.blecare.App;
import com.daldeno.blecare.R;
import com.daldeno.blecare.data.db.PartInfo;
import com.daldeno.blecare.data.db.UserInfo;
import com.daldeno.blecare.data.event.CloseUserFMEvent;
import com.daldeno.blecare.data.event.UpdateSettingEvent;
import com.daldeno.blecare.data.event.UserUpdateEvent;
import com.daldeno.blecare.data.http.HttpResult;
import com.daldeno.blecare.data.http.UserApi;
import com.daldeno.blecare.data.http.request.VerifyLoginRequest;
import com.daldeno.blecare.ui.view.login.LoginActivity;
import com.daldeno.blecare.ui.view.profile.AboutFragment;
import com.daldeno.blecare.ui.view.profile.DeviceFragment;
import com.daldeno.blecare.ui.view.profile.DeviceInfoFragment;
import com.daldeno.blecare.ui.view.profile.TypeFragment;
import com.daldeno.blecare.ui.widget.AvatarSignature;
import com.daldeno.blecare.util.UiUtils;
import com.daldeno.devbox.library.AppPref;
import com.daldeno.devbox.library.base.BaseFragment;
import com.daldeno.devbox.library.util.Strings;
import com.daldeno.devbox.library.util.http.Http;

import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SettingsFragment extends BaseFragment {
    public static final String TAG = "SettingsFragment";

    @BindView(R.id.settings_avatar) ImageView mAvatarView;
    @BindView(R.id.settings_user) TextView mUserText;
    @BindView(R.id.settings_user_position) TextView mPositionText;
    @BindView(R.id.settings_user_health_info) TextView mHealthInfo;
    @BindView(R.id.settins_clear) TextView mClearText;
    @BindView(R.id.setting_web) LinearLayout mWebLayout;
    @BindView(R.id.settings_bind_student) TextView mBindStudent;
    /**
     * Replaced by each startDevice call; finishDevice, startInfo, closeInfo, startType and
     * closeType all act on the latest instance stored here.
     */
    private DeviceFragment deviceFragment;
    private TypeFragment typeFragment;
    private DeviceInfoFragment infoFragment;
    private AboutFragment aboutFragment;

    private int tintColor = R.color.colorPrimary;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_settings;
    }

    @Override
    public String getSimpleName() {
        return TAG;
    }

    @Override
    protected void onSetupFragment(View rootView, Bundle savedInstanceState) {
        // Bound first: a pending sticky user update is handled at registration and fills the views.
        ButterKnife.bind(this, rootView);
        registerEventBus();
        loadUserInfo();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onUserUpdated(UserUpdateEvent event) {
        // Removed first so the same update is not delivered again the next time this fragment
        // registers.
        EventBus.getDefault().removeStickyEvent(event);
        // Runs before loadUserInfo, which passes AvatarSignature.get() to Glide as the cache
        // signature, so whatever this call changes applies to the reload below.
        AvatarSignature.update();
        loadUserInfo();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onUpdateSetting(UpdateSettingEvent event) {
        // Builds the request from the stored user; the PartInfo it returns is merged back into
        // that same user.
        String url = App.get().getNewUserVerifyUrl(App.get().getUserInfo());
        // Request runs on the io scheduler and the result arrives on the main thread.
        // HttpResult.Handler unwraps the response, and the subscription ends with the fragment's
        // lifecycle. Errors are ignored, so the header keeps its old values.
        Http.createRetroService(UserApi.class)
                .newVrifyLogin(url, new VerifyLoginRequest())
                .map(new HttpResult.Handler<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(new Subscriber<PartInfo>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {}

                    @Override
                    public void onNext(PartInfo partInfo) {
                        // Reads the user again and stores it back with setUser before redrawing,
                        // so the merged fields outlive this screen.
                        UserInfo user = App.get().getUserInfo();
                        user.update(partInfo);
                        App.get().setUser(user);
                        loadUserInfo();
                    }
                });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (mWebLayout.getVisibility() != View.VISIBLE) {
            return;
        }

        // to prevent child fragment receiving messages
        SetChildFragment fragment = (SetChildFragment)getChildFragmentManager().findFragmentByTag("SetChild");
        if (fragment == null) {
            return;
        }

        if (hidden) {
            fragment.unregisterEvent();
        } else {
            fragment.registerEvent();
        }
    }

    /**
     * Does nothing when no user is stored. The avatar is cropped to a circle, ic_avatar is shown
     * if the load fails, and the position line shows the RFID.
     */
    private void loadUserInfo() {
        UserInfo userInfo = App.get().getUserInfo();
        if (userInfo != null) {
            Glide.with(this)
                    .load(App.get().getUserAvatar())
                    .error(R.drawable.ic_avatar)
                    .crossFade()
                    .bitmapTransform(new CropCircleTransformation(Glide.get(getContext()).getBitmapPool()))
                    .signature(AvatarSignature.get())
                    .into(mAvatarView);
            mUserText.setText(userInfo.USER_NAME);
            mUserText.setCompoundDrawablePadding(UiUtils.dp2px(8));
            mPositionText.setText(userInfo.RFID);
            String infoText;
            // When Strings.hasEmpty reports neither value empty, HEIGHT "170" and WEIGHT "60" give
            // "170cm/60kg". Otherwise a fixed prompt to complete the profile is shown.
            if (!Strings.hasEmpty(userInfo.HEIGHT, userInfo.WEIGHT)) {
                infoText = userInfo.HEIGHT + "cm/" + userInfo.WEIGHT + "kg";
            } else {
                infoText = "点击完善个人资料";
            }
            mHealthInfo.setText(infoText);
        }
    }

    /**
     * Priority 5 puts this subscriber ahead of lower-priority subscribers of the same event. Only
     * pages added with the "SetChild" tag, the profile and bind-student pages, are found here; the
     * device and about pages are added without a tag.
     */
    @Subscribe(priority = 5, sticky = true, threadMode = ThreadMode.MAIN)
    public void onCloseUser(@NonNull final CloseUserFMEvent event) {
        FragmentManager manager = getChildFragmentManager();
        Fragment fragment = manager.findFragmentByTag("SetChild");
        // A page may close when no tagged child is open; there is then nothing to remove.
        if (fragment != null)
            manager.beginTransaction().remove(fragment).commit();
        mWebLayout.setVisibility(View.GONE);
    }

    @OnClick(R.id.settings_profile)
    public void onProfileClick(View v) {
        mWebLayout.setVisibility(View.VISIBLE);
        // The "SetChild" tag is what onHiddenChanged and onCloseUser use to find this page.
        SetChildFragment fragment = SetChildFragment.newInstance(5);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.setting_web, fragment, "SetChild");
        transaction.commit();
    }

    @OnClick(R.id.settings_device)
    public void onDeviceManageClick(View v) {
        startDevice();
    }

    /**
     * Bound to the preference row but has no effect when clicked.
     */
    @OnClick(R.id.settings_preference)
    public void onSettingsClick(View v) {
    }

    /**
     * The child is added without a tag, so onCloseUser and onHiddenChanged do not see it; it is
     * closed through finishDevice or closeInfo(true).
     */
    public void startDevice() {
        mWebLayout.setVisibility(View.VISIBLE);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        deviceFragment = new DeviceFragment();
        transaction.add(R.id.setting_web, deviceFragment);
        transaction.commit();
    }

    public void finishDevice() {
        mWebLayout.setVisibility(View.GONE);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.remove(deviceFragment);
        transaction.commit();
    }

    @OnClick(R.id.settings_bind_student)
    public void onBindStudentIdClick(View v) {
        mWebLayout.setVisibility(View.VISIBLE);
        SetChildFragment fragment = SetChildFragment.newInstance(4);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.setting_web, fragment, "SetChild");
        transaction.commit();
    }


    @OnClick(R.id.settings_about)
    public void onAboutClick(View v) {
        mWebLayout.setVisibility(View.VISIBLE);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Kept in a field so closeAbout can remove this exact instance.
        aboutFragment = new AboutFragment();
        transaction.add(R.id.setting_web, aboutFragment);
        transaction.commit();
    }

    @OnClick(R.id.settins_clear)
    public void onClear(View v) {
        final MaterialDialog progressDialog = UiUtils.getLoadingDialog(getActivity());
        progressDialog.show();
        // clear all webview cache
        WebView webView = new WebView(getContext());
        webView.clearCache(true);
        webView.destroy();
        // The dialog closes after a fixed 1000 ms, not when clearing ends. The timer's thread
        // then ends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                progressDialog.dismiss();
                timer.cancel();
            }
        }, 1000);
    }

    public void closeAbout() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.remove(aboutFragment);
        transaction.commit();
        mWebLayout.setVisibility(View.GONE);
    }

    /**
     * The device list is hidden rather than removed, so it keeps its state and closeInfo(false)
     * can show it again.
     */
    public void startInfo(String deviceAddress) {
        infoFragment = DeviceInfoFragment.getInstance(deviceAddress);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.hide(deviceFragment);
        transaction.add(R.id.setting_web, infoFragment);
        transaction.commit();
    }

    /**
     * With quitAll true, both pages are removed in one transaction and the container is hidden.
     * With false, only the info page goes and the device list reappears.
     */
    public void closeInfo(boolean quitAll) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (quitAll) {
            transaction.remove(infoFragment);
            transaction.remove(deviceFragment);
            mWebLayout.setVisibility(View.GONE);
        } else {
            transaction.remove(infoFragment);
            transaction.show(deviceFragment);
        }
        transaction.commit();
    }

    /**
     * Same stacking as startInfo: the device list is hidden under the type page until closeType
     * shows it again.
     */
    public void startType() {
        typeFragment = new TypeFragment();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.hide(deviceFragment);
        transaction.add(R.id.setting_web, typeFragment);
        transaction.commit();
    }

    public void closeType() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.remove(typeFragment);
        transaction.show(deviceFragment);
        transaction.commit();
    }

    /**
     * Updates only the RFID line; the name, avatar and health text are refreshed through
     * loadUserInfo.
     */
    public void updateUser(UserInfo user) {
        mPositionText.setText(user.RFID);
    }

    @OnClick(R.id.settings_logout)
    public void onLogoutClick(View v) {
        // Logs out only when the positive button is pressed; dismissing the dialog changes
        // nothing.
        UiUtils.getSimpleDialogBuilder(getContext())
                .title("退出登录")
                .content("退出后将无法同步数据")
                .onPositive(((dialog, which) -> logout()))
                .build()
                .show();
    }

    /**
     * Clears the stored user and the "have_login" flag, opens the login screen, and finishes the
     * host activity so Back cannot return to this screen.
     */
    private void logout() {
        App.get().clearUserInfo();
        AppPref.putBoolean("have_login", false);
        LoginActivity.start(getContext());
        getActivity().finish();
    }
}
