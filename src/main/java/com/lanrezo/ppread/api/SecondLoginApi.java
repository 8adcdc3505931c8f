/*
 * Repeats login for a phone number using the alias saved earlier in preferences, then refreshes
 * the stored sessionId, token and userType. Results go straight to the callback field, which is
 * checked for null each time: onRequestComplete on success, onRequestError otherwise.
 */
package com.lanrezo.ppread.api;

import com.lanrezo.baselibrary.BaseApplication;
import com.live.utils.LogUtil;
import com.lanrezo.ppread.net.HttpClient;
import com.lanrezo.ppread.net.TextCallback;
import com.lanrezo.ppread.util.PrefsUtil;
import com.lanrezo.ppread.util.SignUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Description :填写手机号后二次登录接口
 */

public class SecondLoginApi {
    private SecondLoginCallback callback;

    public SecondLoginApi(SecondLoginCallback callback) {

        setCallback(callback);
    }

    public void setCallback(SecondLoginCallback callback) {
        this.callback = callback;
    }

    /**
     * Unlike LoginApi, the signature covers only the timestamp, alias, nonce and phone, and
     * neither phone nor alias is rewritten in preferences.
     */
    public void secondLogin(final String userphone) {

        String appAlias = PrefsUtil.getStringOrEmpty(BaseApplication.getAppContext(), "alias");
        String tx = SignUtil.currentTimeSeconds();
        String nonce = "" + SignUtil.randomInt(100000);
        String sign = SignUtil.sign(tx, appAlias, nonce, userphone);

        Map<String, String> params = new HashMap<>();
        params.put("alias", appAlias);
        params.put("ext", nonce);
        params.put("phone", userphone);
        params.put("sign", sign);
        params.put("tx", tx);
        HttpClient.postJson(false, "http://192.168.1.115:8309/article/api/login/userLogin2", params, new TextCallback() {
            @Override
            public void onError(IOException e) {
                LogUtil.logError("二次登录", e.getMessage());
                if (null != callback) {
                    // -1 marks errors that have no server code: transport failures here and
                    // exceptions in the reply handling below.
                    callback.onRequestError(-1, "网络开小差了");
                }
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // As in LoginApi, success is the boolean success field, and every field is
                    // read before the three preference writes.
                    if (json.getBoolean("success")) {
                        JSONObject data = new JSONObject(json.getString("data"));
                        String token = data.getString("token");
                        String sessionid = data.getString("sessionId");
                        JSONObject user = new JSONObject(data.getString("user"));
                        String userType = user.getString("type");
                        PrefsUtil.putString(BaseApplication.getAppContext(), "sessionId", sessionid);
                        PrefsUtil.putString(BaseApplication.getAppContext(), "token", token);
                        PrefsUtil.putString(BaseApplication.getAppContext(), "userType", userType);
                        if (null != callback) {

                            callback.onRequestComplete();
                        }
                    } else {
                        int code = json.getInt("code");
                        if (null != callback) {

                            // A server failure passes its numeric code through unchanged; message
                            // must also be present, or the catch reports -1 with the parse error
                            // instead.
                            callback.onRequestError(code, json.getString("message"));
                        }
                    }
                } catch (Exception e) {
                    if (null != callback) {
                        callback.onRequestError(-1, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * code is either a server-supplied code or -1 for local errors.
     */
    public interface SecondLoginCallback {

        void onRequestError(int code, String msg);

        void onRequestComplete();
    }
}
