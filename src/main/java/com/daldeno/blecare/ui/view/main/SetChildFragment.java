/*
 * Loads a page picked by an app id into a WebViewFragment nested in a parent fragment and builds
 * native controls for it. The page's requests come as EventBus events carrying a JSON object and
 * the WebView. Main-thread handlers create a switch, edit boxes and two pickers, read their
 * values, show, hide or destroy them, and toggle the loading mask. Replies load a javascript: URL
 * that calls the function named by the object's callback field with one quoted JSON string.
 * Delivery starts on resume only while the parent is visible and stops on pause, and the parent
 * can switch it with registerEvent and unregisterEvent.
 */
package com.daldeno.blecare.ui.view.main;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.daldeno.blecare.App;
import com.daldeno.blecare.data.event.CreateViewEvent;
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
import com.daldeno.blecare.ui.widget.MySwitch;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetChildFragment extends WebViewFragment {

    /**
     * Bottom of the most recent edit box; each window layout change hands it to onScroll.
     */
    private int minBottom;
    /**
     * Set in onDestroy so that a late layout callback does nothing.
     */
    private boolean isDestroy = false;
    private View.OnLayoutChangeListener layoutListener;

    /**
     * Both this and unregisterEvent check isRegistered first, so repeated calls do not register or
     * unregister twice.
     */
    public void registerEvent() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void unregisterEvent() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks the parent's hidden state, not this fragment's; getParentFragment must not be
        // null here, so this fragment has to live inside a parent.
        if (!EventBus.getDefault().isRegistered(this) && !getParentFragment().isHidden()) {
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


    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().getDecorView().removeOnLayoutChangeListener(layoutListener);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isDestroy = true;
    }

    /**
     * For appid 7 the url is the base URL followed by app2018/7/index.html; the title is an empty
     * string.
     */
    public static SetChildFragment newInstance(int appid) {
        SetChildFragment fragment = new SetChildFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", App.get().getUrl() + "app2018/" + appid + "/index.html");
        bundle.putString("title", "");
        fragment.setArguments(bundle);
        return fragment;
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
     * The object gives origin.x and origin.y as decimal strings holding fractions of
     * mFramelayout's width and height, plus the name of the callback function. Every switch gets
     * the same id TAG1001, which is also sent back as its tag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateView(@NonNull CreateViewEvent event) {
        JSONObject object = event.getObject();
        try {
            JSONObject origin = object.getJSONObject("origin");
            final MySwitch mySwitch = new MySwitch(getActivity(), object);
            mySwitch.setId(ViewID.TAG1001);
            // With x "0.5" and a 1080 px wide frame, left is 540. With y "0.2", a 1600 px tall
            // frame and 3 px per dp, top is 320 minus 45 (15 dp truncated to int), which gives
            // 275.
            double left = Double.valueOf(origin.getString("x")) * mFramelayout.getWidth();//左顶点x
            double top = Double.valueOf(origin.getString("y")) * mFramelayout.getHeight()//顶点y
                    - (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

            // At 3 px per dp the switch is 195 px wide and 105 px tall; both sizes are truncated
            // to int.
            int height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
            int width = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());

            mySwitch.onCreateView(mFramelayout, (int) left, (int) top, width, height);
            // Each toggle calls the same callback with the original object as param and the
            // switch's checked state as value.
            mySwitch.setOnChangeListener(new MySwitch.MySwitchOnChangeListener() {
                @Override
                public void onChange(boolean isopen, MySwitch v) {
                    try {
                        JSONObject obj = new JSONObject();//传递的参数都放在这里面
                        obj.put("param", object);
                        obj.put("value", v.isChecked());
                        event.getWebView().loadUrl("javascript:" + object.getString("callback") + "(" + toJsString(obj.toString()) + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Sizes go back as fractions of the frame: in the example above, 195/1080 ≈ 0.1806
            // wide and 105/1600 ≈ 0.0656 high. A frame that is not yet laid out has width 0, and
            // the double division then gives infinity.
            double scaleWidth = width / (double) mFramelayout.getWidth();//view宽占总宽度的比例
            double scaleHeight = height / (double) mFramelayout.getHeight();//view高占总高度的比例

            // The first reply carries param, width, height and tag, with the numbers sent as
            // strings.
            JSONObject o = new JSONObject();//传递的参数都放在这里面
            o.put("param", object);
            o.put("width", scaleWidth + "");
            o.put("height", scaleHeight + "");
            o.put("tag", ViewID.TAG1001 + "");
            event.getWebView().loadUrl("javascript:" + object.getString("callback") + "(" + toJsString(o.toString()) + ")");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static String toJsString(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    /**
     * property is read before action, so an object lacking it is dropped even for Create; the tag
     * in property names the edit box for every other action.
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
                // Only the latest Create updates minBottom.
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
                // Any action other than Create, setFocus and GetValue destroys the named box.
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
                // Created with the fixed id TAG1003, which the other two branches use to find it
                // in selectLayout.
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
                // The other branches look this view up in selectLayout by TAG1004.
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
    public void onHideALLCtrl(@NonNull HideAllCtrlEvent event) {
        JSONArray array = event.getArray();
        // Each element is a view id in mFramelayout; a non-int element is printed and skipped, and
        // the loop goes on. GONE frees the control's layout space.
        for (int i = 0; i < array.length(); i++) {
            try {
                mFramelayout.findViewById(array.getInt(i)).setVisibility(View.GONE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowALLCtrl(@NonNull ShowAllCtrlEvent event) {
        JSONArray array = event.getArray();
        // Same loop as the hide handler, making each listed control VISIBLE again.
        for (int i = 0; i < array.length(); i++) {
            try {
                mFramelayout.findViewById(array.getInt(i)).setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
