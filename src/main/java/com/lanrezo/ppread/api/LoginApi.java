/*
 * Performs the first login with a phone number: it derives an alias, signs the request, posts it
 * and, on success, stores the session in preferences before notifying LoginCallback. The alias
 * stored here is the one SecondLoginApi later reads and signs with. Failures are reported with id
 * 0 through the notify helpers, which skip a null callback.
 */
package com.lanrezo.ppread.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanrezo.baselibrary.BaseApplication;
import com.lanrezo.ppread.commom.AppConstants;
import com.lanrezo.ppread.net.HttpClient;
import com.lanrezo.ppread.net.TextCallback;
import com.lanrezo.ppread.util.PrefsUtil;
import com.lanrezo.ppread.util.SignUtil;
import com.live.utils.LogUtil;
import com.live.utils.ToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Description :应用登录接口信息请求相关接口
 */

public class LoginApi {

    private LoginCallback callback;

    public interface LoginCallback {

        void onSuccess(String alias);

        void onFailure(int id, String msg);
    }

    public LoginApi(LoginCallback callback) {

        setCallback(callback);
    }

    private void notifySuccess(String alias) {

        LoginCallback callback = getCallback();

        if (null != callback) {

            callback.onSuccess(alias);
        }
    }

    private void notifyFailure(int id, String msg) {

        LoginCallback callback = getCallback();

        if (null != callback) {

            callback.onFailure(id, msg);
        }
    }

    public LoginCallback getCallback() {
        return callback;
    }

    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    /**
     * When buildAlias yields an empty alias, it shows a toast and returns without calling the
     * callback, so a caller waiting on LoginCallback gets no reply.
     */
    public void login(final String userphone) {

        final String appAlias = SignUtil.buildAlias(BaseApplication.getAppContext(), userphone);
        if (TextUtils.isEmpty(appAlias)) {
            ToastUtil.show(BaseApplication.getAppContext(), "登陆失败，请开启电话权限");
            return;
        }
        SharedPreferences preferences = BaseApplication.getAppContext().getSharedPreferences("App_code", Context.MODE_PRIVATE);
        // The platform code comes from the App_code preferences file, falling back to
        // AppConstants.appOption when the key is absent.
        String code = preferences.getString("App_code", AppConstants.appOption);
        String tx = SignUtil.currentTimeSeconds();
        String nonce = "" + SignUtil.randomInt(100000);
        // Every signed value is also sent in params; keep the sign arguments and the map in step
        // when adding or removing a field.
        String sign = SignUtil.sign(tx, appAlias, nonce, userphone, code, AppConstants.appSystem, AppConstants.appFlag, AppConstants.appVersion);

        Map<String, String> params = new HashMap<>();
        params.put("alias", appAlias);
        params.put("ext", nonce);
        params.put("phone", userphone);
        params.put("platform", code);
        params.put("sign", sign);
        params.put("system", AppConstants.appSystem);
        params.put("tag", AppConstants.appFlag);
        params.put("tx", tx);
        params.put("version", AppConstants.appVersion);
        HttpClient.postJson(false, "http://192.168.1.115:8309/article/api/login/userLogin", params, new TextCallback() {
            @Override
            public void onError(IOException e) {
                LogUtil.logError("登录", e.getMessage());
                notifyFailure(0, "网络开小差了");
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Unlike the article endpoints, success here is read from a boolean success
                    // field, not from code.
                    if (json.getBoolean("success")) {
                        // All fields are read before any preference is written, so a reply missing
                        // token, sessionId or user.type throws before anything is stored.
                        JSONObject data = new JSONObject(json.getString("data"));
                        String token = data.getString("token");
                        String sessionid = data.getString("sessionId");
                        JSONObject user = new JSONObject(data.getString("user"));
                        String userType = user.getString("type");
                        PrefsUtil.putString(BaseApplication.getAppContext(), "phone", userphone);
                        PrefsUtil.putString(BaseApplication.getAppContext(), "alias", appAlias);
                        PrefsUtil.putString(BaseApplication.getAppContext(), "sessionId", sessionid);
                        PrefsUtil.putString(BaseApplication.getAppContext(), "token", token);
                        PrefsUtil.putString(BaseApplication.getAppContext(), "userType", userType);
                        // The alias argument is passed as null; the alias itself is available
                        // under the stored alias key.
                        notifySuccess(null);
                    } else {
                        int code = json.getInt("code");
                        String msg;
                        // Code 300 maps to a fixed user-disabled message; every other code shows
                        // the server's message.
                        switch (code) {
                            case 300:
                                msg = "用户被禁用";
                                break;
                            default:
                                msg = json.getString("message");
                        }
                        notifyFailure(0, msg);
                    }
                } catch (Exception e) {
                    notifyFailure(0, e.getMessage());
                }
            }
        });
    }
}
