/*
 * Hosts a web page, loaded from the app's base URL plus an action, inside a WebViewFragment and
 * builds native controls on the page's behalf. The page's requests arrive as EventBus events
 * carrying a JSON object and the WebView to answer. Handlers on the main thread create, focus,
 * read, show, hide or destroy edit boxes, a date picker and a data picker, and toggle the loading
 * mask. The fragment listens only while resumed and not hidden. While resumed, a layout listener
 * on the window's decor view re-runs onScroll with the bottom reported by the last created edit
 * box.
 */
package com.daldeno.blecare.ui.view.main;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.daldeno.blecare.App;
import com.daldeno.blecare.data.event.DataPickerEvent;
import com.daldeno.blecare.data.event.DatePickerEvent;
import com.daldeno.blecare.data.event.HideAllCtrlEvent;
import com.daldeno.blecare.data.event.HideMaskEvent;
import com.daldeno.blecare.data.event.InputBoxEvent;
import com.daldeno.blecare.data.event.ShowAllCtrlEvent;
import com.daldeno.blecare.data.event.StartMaskEvent;
import com.daldeno.blecare.ui.view.ViewID;
import com.daldeno.blecare.ui.view.WebViewFragment;
import com.daldeno.blecare.ui.widget.DataSelectView;
import com.daldeno.blecare.ui.widget.DateSelectView;
import com.daldeno.blecare.ui.widget.HtmlEditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerFragment extends WebViewFragment {

  public static final String SERVER_ACTION = "index.html";

  /**
   * Bottom reported by the most recently created edit box; each layout change passes it to
   * onScroll.
   */
  private int minBottom;
  /**
   * Set in onDestroy so that a layout callback arriving after destruction does nothing.
   */
  private boolean isDestroy = false;
  private View.OnLayoutChangeListener layoutListener;

  /**
   * The url argument is the base URL with the action appended, so getInstance(SERVER_ACTION, t)
   * points at index.html under that base; the title is stored as an int.
   */
  public static ServerFragment getInstance(String action, int title) {
    ServerFragment fragment = new ServerFragment();
    Bundle bundle = new Bundle();
    bundle.putString("url", App.get().getUrl() + action);
    bundle.putInt("title", title);
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Hiding stops event delivery and showing resumes it; the isRegistered checks keep a repeated
   * call from registering twice.
   */
  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    if (hidden) {
      if (EventBus.getDefault().isRegistered(this)) {
        EventBus.getDefault().unregister(this);
      }
    } else {
      if (!EventBus.getDefault().isRegistered(this)) {
        EventBus.getDefault().register(this);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    getActivity().getWindow().getDecorView().removeOnLayoutChangeListener(layoutListener);
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // A fragment resumed while hidden stays unregistered until onHiddenChanged shows it.
    if (!EventBus.getDefault().isRegistered(this) && !isHidden()) {
      EventBus.getDefault().register(this);
    }
    // Added at each resume and removed at each pause, so one listener at most stays on the window.
    getActivity().getWindow().getDecorView().addOnLayoutChangeListener(layoutListener = new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
          int oldBottom) {
        if (!isDestroy) {
          onScroll(minBottom);
        }
      }
    });
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onStartMask(StartMaskEvent event) {
    startMask();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onHideMask(HideMaskEvent event) {
    endMask();
  }

  /**
   * The object carries an action and a property whose tag names an existing edit box. property is
   * read first, so an object without it is dropped even for Create, and any JSONException in a
   * branch is printed and the event dropped.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onInputBox(@NonNull InputBoxEvent event) {
    JSONObject object = event.getObject();
    try {
      JSONObject property = object.getJSONObject("property");
      String action = object.getString("action");
      if (action.equals("Create")) {
        HtmlEditText htmlEditText = new HtmlEditText(getActivity(), mFramelayout, object);
        htmlEditText.onCreateView();
        htmlEditText.onCallBack(event.getWebView());
        // Only the latest Create sets minBottom, so later layout changes scroll for that box.
        minBottom = htmlEditText.getMinBottom();
      } else if (action.equals("setFocus")) {
        HtmlEditText editText = (HtmlEditText) mFramelayout.findViewById(property.getInt("tag"));
        editText.getFocus();
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
          manager.showSoftInput(editText, 0);
        }
      } else if (action.equals("GetValue")) {
        HtmlEditText editText = (HtmlEditText) mFramelayout.findViewById(property.getInt("tag"));
        editText.onValueCallBack(event.getWebView(), object);
      } else {
        // Any action other than the three above destroys the box named by tag.
        HtmlEditText editText = (HtmlEditText) mFramelayout.findViewById(property.getInt("tag"));
        editText.onDestroyView();
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onDatePicker(@NonNull DatePickerEvent event) {
    JSONObject object = event.getObject();
    try {
      String action = object.getString("action");
      if (action.equals("Create")) {
        // The date picker gets the fixed id TAG1003, which the GetValue and other branches use to
        // find it again in selectLayout.
        DateSelectView dateSelectView = new DateSelectView(getActivity(), event.getObject(), selectLayout, ViewID.TAG1003);
        dateSelectView.createView();
      } else if (action.equals("GetValue")) {
        DateSelectView dateSelectView = (DateSelectView) selectLayout.findViewById(ViewID.TAG1003);
        dateSelectView.onValueCallBack(event.getWebView(), event.getObject());
      } else {
        DateSelectView dateSelectView = (DateSelectView) selectLayout.findViewById(ViewID.TAG1003);
        dateSelectView.destroyView();
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onDataPicker(@NonNull DataPickerEvent event) {
    JSONObject object = event.getObject();
    try {
      String action = object.getString("action");
      if (action.equals("Create")) {
        // The later branches find this view in selectLayout by TAG1004.
        DataSelectView dataSelectView = new DataSelectView(getActivity(), event.getObject(), selectLayout);
        dataSelectView.createView();
      } else if (action.equals("GetValue")) {
        DataSelectView dataSelectView = (DataSelectView) selectLayout.findViewById(ViewID.TAG1004);
        dataSelectView.onValueCallBack(event.getWebView(), event.getObject());
      } else {
        DataSelectView dataSelectView = (DataSelectView) selectLayout.findViewById(ViewID.TAG1004);
        dataSelectView.destroyView();
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onShowALLCtrl(@NonNull ShowAllCtrlEvent event) {
    JSONArray array = event.getArray();
    // Each array element is a view id inside mFramelayout; an element that is not an int is
    // printed and skipped while the loop goes on.
    for (int i = 0; i < array.length(); i++) {
      try {
        mFramelayout.findViewById(array.getInt(i)).setVisibility(View.VISIBLE);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onHideALLCtrl(@NonNull HideAllCtrlEvent event) {
    JSONArray array = event.getArray();
    for (int i = 0; i < array.length(); i++) {
      try {
        // Mirror of the show handler, using GONE so hidden controls take no layout space.
        mFramelayout.findViewById(array.getInt(i)).setVisibility(View.GONE);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    isDestroy = true;
  }
}
