/*
 * Runs an app settings page. It loads two switches from AppPref and writes each toggle back under
 * the same key. The update switch also posts a TimerEvent carrying the new state. The back image
 * asks the parent SettingsFragment to close this page. The check-update button compares the
 * running version name with the stored AppVersion string, then either shows a toast that no update
 * is needed or offers a dialog whose positive button starts UpdateService. The page must be hosted
 * inside a SettingsFragment, because the back click casts its parent to that type.
 */
package com.daldeno.blecare.ui.view.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.daldeno.blecare.App;
import com.daldeno.blecare.R;
import com.daldeno.blecare.data.event.TimerEvent;
import com.daldeno.blecare.ui.view.main.SettingsFragment;
import com.daldeno.blecare.util.UiUtils;
import com.daldeno.devbox.library.AppPref;
import com.daldeno.devbox.library.Devbox;
import com.daldeno.devbox.library.base.BaseFragment;
import com.daldeno.devbox.library.util.Strings;

import org.greenrobot.eventbus.EventBus;

public class AboutFragment extends BaseFragment
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private TextView version;

    private Switch loginSH, updateSH;

    private ImageView rtIMG;

    private Button lookBtn;

    @Override
    protected void onSetupFragment(View view, Bundle savedState) {
        version = (TextView) view.findViewById(R.id.about_version);
        // The label shows fixed text, not the package version name that the update check compares.
        version.setText("软件版本    4.6");
        loginSH = (Switch) view.findViewById(R.id.about_login);
        updateSH = (Switch) view.findViewById(R.id.about_update);

        // Both switches default to on when their key has never been written.
        loginSH.setChecked(AppPref.getBoolean("automatic_login", true));
        updateSH.setChecked(AppPref.getBoolean("automatic_update", true));

        // Listeners are attached after setChecked, so restoring the saved state neither writes it
        // back nor posts a TimerEvent.
        loginSH.setOnCheckedChangeListener(this);
        updateSH.setOnCheckedChangeListener(this);

        rtIMG = (ImageView) view.findViewById(R.id.about_return);
        rtIMG.setOnClickListener(this);

        lookBtn = (Button) view.findViewById(R.id.about_look);
        lookBtn.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.about_login:
                AppPref.putBoolean("automatic_login", isChecked);
                break;
            case R.id.about_update:
                AppPref.putBoolean("automatic_update", isChecked);
                // Only the update switch notifies other components through EventBus; the login
                // flag is just stored for later reads.
                EventBus.getDefault().post(new TimerEvent(isChecked));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_return:
                SettingsFragment parentFragment = (SettingsFragment) getParentFragment();
                parentFragment.closeAbout();
                break;
            case R.id.about_look:
                App.get().getUserInfo();
                // Versions are compared number by number. For example "4.10" comes after "4.9".
                if (Strings.compareVersion(Devbox.getVersionName(), AppPref.getString("AppVersion", "")) >= 0) {
                    // A result of zero or more means the running version is at least the stored
                    // one. For example, running 4.6 against a stored 4.6 shows this toast, while a
                    // stored 4.7 opens the dialog.
                    Toast.makeText(getActivity(), "当前为最新版本,无需更新", Toast.LENGTH_SHORT).show();
                } else
                    UiUtils.getSimpleDialogBuilder(getContext())
                            .title("检查更新")
                            .content("检测到新版本,是否进行更新")
                            .onPositive((dialog, which) -> {
                                // The service is started from a new thread, and the download toast
                                // shows at once without waiting for it.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(getActivity(), UpdateService.class);
                                        getActivity().startService(intent);
                                    }
                                }).start();
                                Toast.makeText(getActivity(), "开始下载...", Toast.LENGTH_SHORT).show();
                            })
                            .build()
                            .show();
                break;
        }
    }

    @Override
    public String getSimpleName() {
        return "AboutFragment";
    }
}
