/*
 * Shows the current user's step count, target and ranking on a health page. Data is fetched from
 * the data API when the page becomes visible again or a RefreshEvent arrives while it is shown.
 * UpdateStepEvent overwrites only the current count between fetches. Every response goes through
 * setupUI, which keeps the last StepData and fills the value, target and rank texts. On the first
 * visible call that has a context, a guide mask keyed by show_guide is attached.
 */
package com.daldeno.blecare.ui.view.main;

import com.daldeno.blecare.App;
import com.daldeno.blecare.R;
import com.daldeno.blecare.data.db.UserInfo;
import com.daldeno.blecare.data.event.RefreshEvent;
import com.daldeno.blecare.data.http.DataApi;
import com.daldeno.blecare.data.http.HttpException;
import com.daldeno.blecare.data.http.HttpResult;
import com.daldeno.blecare.data.http.request.SimpleActionRequest;
import com.daldeno.blecare.data.model.StepData;
import com.daldeno.blecare.newble.UpdateStepEvent;
import com.daldeno.blecare.ui.widget.MaskView;
import com.daldeno.blecare.util.UiUtils;
import com.daldeno.devbox.library.util.Once;
import com.daldeno.devbox.library.util.http.Http;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StepInfoFragment extends HealthInfoFragment {

  private StepData mStepData;
  /**
   * Tracks setUserVisibleHint so that refresh events reload only while the page is shown.
   */
  private boolean isVisible;

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    isVisible = isVisibleToUser;
    // isFirstUp is cleared at the end of getHealthData, so the visibility hint refetches only
    // after a first load has been started.
    if (isVisibleToUser && !isFirstUp) {
      startAnimator();
      getHealthData(false);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onRefresh(RefreshEvent event) {
    if (isVisible)
      getHealthData(false);
  }

  @Override
  protected void getHealthData(boolean fromUser) {
    // With no network nothing is requested, and isFirstUp stays unchanged.
    if (!NetworkReceiver.hasNetwork()) return;

    // Before the first response, the texts are filled from an empty StepData until real data
    // arrives.
    if (mStepData == null) {
      setupUI(new StepData());
    }

    UserInfo userInfo = App.get().getUserInfo();
    // Device type 1 identifies the request by PHONE plus the app UUID, so a UUID of abc gives
    // PHONEabc; every other type sends the user's RFID as a string.
    String deviceId = userInfo.DEVICE_TYPE == 1 ? ("PHONE" + App.get().getUUID()) : ("" + userInfo.RFID);
    // The response passes through HttpResult.Handler, then the data loader's notifier, io() and
    // bindToLifecycle, in that order, before the success or error branch runs.
    Http.createRetroService(DataApi.class)
        .getStepData(App.get().getDataVerifyUrl(userInfo), SimpleActionRequest.stepDataAction(deviceId))
        .map(new HttpResult.Handler<>())
        .compose(getDataLoader().rxNotifier())
        .compose(io())
        .compose(bindToLifecycle())
        .subscribe(bean -> {
              endAnimator();
              setupUI(bean);
            },
            e -> {
              endAnimator();
              // Errors are toasted only for a user-started refresh; automatic loads just show the
              // fixed prompt text in the value field.
              if (fromUser)
                HttpException.toastErrorMsg(getContext(), e);
              mCurrentValText.setText("点击刷新");
            });
    // Set right after subscribing rather than on success, so a failed request still counts as the
    // first load.
    isFirstUp = false;
  }

  private void setupUI(StepData data) {
    mStepData = data;
    mCurrentValText.setText(mStepData.stepCur);
    mTargetValText.setText(mStepData.stepTarget);
    mTopRank.setText("第一名\n" + mStepData.stepMax + "步");
    try {
      // A numeric ranking is shown in the place form: myRanking "05" parses to 5 and shows 第5名. A
      // non-numeric value such as "--" fails parseInt and is shown unchanged.
      mYourRank.setText("我的排名\n第" + Integer.parseInt(data.myRanking) + "名");
    } catch (NumberFormatException e) {
      mYourRank.setText("我的排名\n" + data.myRanking);
    }
  }

  @Override
  public void onVisible() {
    super.onVisible();
    if (getContext() == null) return;
    // The mask is anchored to the progress layout and offset by 100 dp and -28 dp, converted to
    // pixels.
    Once.check("show_guide", () ->
        new MaskView(getContext(), mProgressLayout, R.drawable.ic_home_guide, true)
            .attach(getActivity(), UiUtils.dp2px(100), UiUtils.dp2px(-28), false));
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void updateStep(UpdateStepEvent event) {
    // Only the current count changes here; the target and rank texts wait for the next fetch.
    mCurrentValText.setText(event.getStep() + "");
  }
}
