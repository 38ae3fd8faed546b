/*
 * Receives calls from JavaScript in a WebView and answers them natively. Pages send one JSON
 * string to NativeMethod, which dispatches on FunctionName: most cases post an EventBus event
 * carrying the request and the WebView, while getUserId and RequestSignature build a JSON reply
 * returned by running the page's named callback. Bridge calls arrive on a background thread, so
 * WebView work is posted to its UI thread.
 */
package com.daldeno.blecare.data.http;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.daldeno.blecare.App;
import com.daldeno.blecare.data.db.UserInfo;
import com.daldeno.blecare.data.event.CloseUserFMEvent;
import com.daldeno.blecare.data.event.CreateViewEvent;
import com.daldeno.blecare.data.event.DataPickerEvent;
import com.daldeno.blecare.data.event.DatePickerEvent;
import com.daldeno.blecare.data.event.HideAllCtrlEvent;
import com.daldeno.blecare.data.event.HideMaskEvent;
import com.daldeno.blecare.data.event.InputBoxEvent;
import com.daldeno.blecare.data.event.ShowAllCtrlEvent;
import com.daldeno.blecare.data.event.StartMaskEvent;
import com.daldeno.devbox.library.util.Strings;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between the web pages and the native app.
 */
public class WebAuthInterface {
    private WebView mWebView;
    private Activity mContext;

    public WebAuthInterface(Activity context, WebView webView) {
        this.mContext = context;
        this.mWebView = webView;
    }

    /**
     * Hides the soft keyboard using the decor view's window token; a missing input method service
     * makes it a no-op.
     */
    public void onHideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mContext.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Example: {"FunctionName":"getUserId","callback":"onId"} builds
     * {"param":{...},"UserId":"..."} and runs javascript:onId("..."), so the callback gets that
     * JSON as a string. Unknown names do nothing; a missing required key throws JSONException,
     * which is only logged, so the page gets no reply.
     */
    @JavascriptInterface
    public void NativeMethod(String jsonObj) {
        try {
            JSONObject obj = new JSONObject(jsonObj);

            String functionName = obj.getString("FunctionName");

            String callback = "";
            String returnStr = "";
            if (functionName.equals("getUserId")) {
                callback = obj.getString("callback");
                returnStr = getUserId(obj);
            } else if (functionName.equals("SetNavigationBarColor")) {
                obj.getString("color");
            } else if (functionName.equals("StartLoadAnimating")) {
                EventBus.getDefault().post(new StartMaskEvent());
            } else if (functionName.equals("StopLoadAnimating")) {
                EventBus.getDefault().post(new HideMaskEvent());
            } else if (functionName.equals("RequestSignature")) {
                callback = obj.getString("callback");
                returnStr = sign(obj);
            } else if (functionName.equals("Switch")) {
                EventBus.getDefault().post(new CreateViewEvent(obj, mWebView));
            } else if (functionName.equals("close")) {
                EventBus.getDefault().post(new CloseUserFMEvent());
            } else if (functionName.equals("HideAllCtrl")) {
                EventBus.getDefault().post(new HideAllCtrlEvent(obj.getJSONArray("tags")));
            } else if (functionName.equals("ShowAllCtrl")) {
                EventBus.getDefault().post(new ShowAllCtrlEvent(obj.getJSONArray("tags")));
            } else if (functionName.equals("InputBox")) {
                EventBus.getDefault().post(new InputBoxEvent(obj, mWebView));
            } else if (functionName.equals("HideKeyBoard")) {
                onHideKeyBoard();
            } else if (functionName.equals("DatePicker")) {
                EventBus.getDefault().post(new DatePickerEvent(obj, mWebView));
            } else if (functionName.equals("DataPicker")) {
                EventBus.getDefault().post(new DataPickerEvent(obj, mWebView));
            } else if (functionName.equals("WriteShouhuan")) {
                // Missing student fields throw from onSendData and are caught below like any parse
                // error.
                onSendData(obj);
            }

            // Replies only when a callback name was read and the reply builder produced non-empty
            // text.
            if (callback.length() != 0 && !Strings.isEmpty(returnStr)) {
                final String finalReturnStr = toJsStringLiteral(returnStr);
                final String finalCallback = callback;
                // Bridge methods run off the UI thread and WebView calls must run on it, so the
                // script is posted.
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:" + finalCallback + "(" + finalReturnStr + ")");
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Signs the page's timestamp and nonce with the current user's token, or an empty token when
     * no one is logged in, and returns {"param": request, "signature": value}; a missing timestamp
     * or nonce yields null.
     */
    @JavascriptInterface
    public String sign(JSONObject param) {
        try {
            UserInfo userInfo = App.get().getUserInfo();

            String timestamp = param.getString("timestamp");
            String nonce = param.getString("nonce");

            String sign = App.get().signature(timestamp, nonce, userInfo == null ? "" : userInfo.token);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("param", param);
            jsonObject.put("signature", sign);

            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Echoes the request under param and adds UserId, empty when no user is stored; returns null
     * on a JSON failure.
     */
    @JavascriptInterface
    public String getUserId(JSONObject obj) {
        try {
            UserInfo userInfo = App.get().getUserInfo();

            JSONObject json = new JSONObject();
            json.put("param", obj);
            json.put("UserId", userInfo == null ? "" : userInfo.USER_ID);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Navigates back on the UI thread, and only when the view has history.
     */
    @JavascriptInterface
    public void back() {
        System.out.println("back");
        if (mWebView != null) {
            final WebView webView = mWebView;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            });
        }
    }

    /**
     * clearCache(true) also removes disk-cached files, so the reload fetches everything again.
     */
    @JavascriptInterface
    public void refresh() {
        System.out.println("refresh");
        if (mWebView != null) {
            final WebView webView = mWebView;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.clearCache(true);
                    webView.reload();
                }
            });
        }
    }

    /**
     * StudentID, StudentName and callback are all read before the BLE write, so any missing key
     * throws and nothing is written.
     */
    public void onSendData(final JSONObject sendObj) throws JSONException {
        String studentId = sendObj.getString("StudentID");
        String studentName = sendObj.getString("StudentName");
        Log.d("onSendData", studentId + "   " + studentName);
        String callback = sendObj.getString("callback");

        App.get().getMyBLEHelper().writeShouHuan(studentId, studentName, callback, mWebView);
    }

    /**
     * After this, back and refresh skip their work because they check the view for null.
     */
    public void release() {
        mContext = null;
        mWebView = null;
    }

    private static String toJsStringLiteral(String value) {
        return JSONObject.quote(value)
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * Accepts RRGGBB, #RRGGBB, RRGGBBAA or #RRGGBBAA, with alpha last in the longer forms;
     * FF000080 gives red 255, green 0, blue 0, alpha 128. Other lengths return 0, and bad hex
     * digits throw.
     */
    private int getColor(String str) {
        int color = 0;
        if (str.length() == 6) {
            color = Color.parseColor("#" + str);
        } else if (str.length() == 7) {
            color = Color.parseColor(str);
        } else if (str.length() == 8) {
            int red = Integer.parseInt(str.substring(0, 2), 16);
            int green = Integer.parseInt(str.substring(2, 4), 16);
            int blue = Integer.parseInt(str.substring(4, 6), 16);
            int alpha = Integer.parseInt(str.substring(6, 8), 16);
            color = Color.argb(alpha, red, green, blue);
        } else if (str.length() == 9) {
            int red = Integer.parseInt(str.substring(1, 3), 16);
            int green = Integer.parseInt(str.substring(3, 5), 16);
            int blue = Integer.parseInt(str.substring(5, 7), 16);
            int alpha = Integer.parseInt(str.substring(7, 9), 16);
            color = Color.argb(alpha, red, green, blue);
        }

        return color;
    }
}
