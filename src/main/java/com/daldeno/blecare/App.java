package com.daldeno.blecare;

import android.app.Application;
import android.net.Uri;

import com.google.gson.Gson;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.daldeno.blecare.data.db.UserInfo;
import com.daldeno.blecare.data.http.DataApi;
import com.daldeno.blecare.data.http.SdkApi;
import com.daldeno.blecare.data.http.UserApi;
import com.daldeno.blecare.newble.MyBLEHelper;
import com.daldeno.devbox.library.AppPref;
import com.daldeno.devbox.library.Devbox;
import com.daldeno.devbox.library.util.http.Http;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;

/**
 * The application: keeps the logged-in user, the server base URL, the device UUID and the BLE
 * helper, and builds the signed URLs of the data, SDK and user services.
 */
public class App extends Application {
    private static final String PREF_USER = "user_info";
    private static final String PREF_URL = "server_url";

    private static App sInstance;

    private final Gson mGson = new Gson();
    private final Random mRandom = new Random();
    private UserInfo mUserInfo;
    private String mUrl;
    private String mUUID;
    private MyBLEHelper mMyBLEHelper;

    public static App get() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Devbox.init(this);
        // Logins try the primary server first, so the default Retrofit targets it.
        Http.init(getString(R.string.server_url));
        mUrl = AppPref.getString(PREF_URL, getString(R.string.server_url));
        mUserInfo = mGson.fromJson(AppPref.getString(PREF_USER, null), UserInfo.class);
    }

    /**
     * The user of the last login, or null after a logout.
     */
    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public void setUser(UserInfo user) {
        mUserInfo = user;
        AppPref.putString(PREF_USER, mGson.toJson(user));
    }

    public void clearUserInfo() {
        mUserInfo = null;
        AppPref.putString(PREF_USER, null);
    }

    /**
     * The base URL of the server that answered the last login, ending with "/".
     */
    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
        AppPref.putString(PREF_URL, url);
    }

    public String getUUID() {
        return mUUID;
    }

    public void setUUID(String uuid) {
        mUUID = uuid;
    }

    public MyBLEHelper getMyBLEHelper() {
        return mMyBLEHelper;
    }

    public void setMyBLEHelper(MyBLEHelper helper) {
        mMyBLEHelper = helper;
    }

    /**
     * Sets the push alias of the logged-in user.
     */
    public void setAlias() {
        UserInfo user = getUserInfo();
        PushAgent.getInstance(this).setAlias(user.USER_ID, user.UMengAliasType, new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean success, String message) {

            }
        });
    }

    public String getDataVerifyUrl(UserInfo user) {
        return getVerifyUrl(DataApi.SERVER_ACTION, user);
    }

    public String getSdkVerifyUrl(UserInfo user) {
        return getVerifyUrl(SdkApi.SERVER_ACTION, user);
    }

    public String getNewUserVerifyUrl(UserInfo user) {
        return getVerifyUrl(UserApi.NEW_SERVER_ACTION, user);
    }

    /**
     * e.g. base + "app2018/ServletAppUserData?USER_ID=7&timestamp=..&nonce=..&signature=..",
     * signed with the session token.
     */
    private String getVerifyUrl(String action, UserInfo user) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        String nonce = String.valueOf(mRandom.nextInt(Integer.MAX_VALUE));
        return getUrl() + action
                + "?USER_ID=" + Uri.encode(user.USER_ID)
                + "&timestamp=" + timestamp
                + "&nonce=" + nonce
                + "&signature=" + signature(timestamp, nonce, user.token);
    }

    /**
     * SHA-1 (lowercase hex) of timestamp, nonce and token, sorted and joined.
     */
    public String signature(String timestamp, String nonce, String token) {
        String[] parts = {timestamp, nonce, token};
        Arrays.sort(parts);
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            joined.append(part);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(joined.toString().getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The avatar of the logged-in user; Glide shows ic_avatar when the server has none.
     */
    public String getUserAvatar() {
        return getUrl() + "app2018/avatar/" + getUserInfo().USER_ID + ".jpg";
    }
}
