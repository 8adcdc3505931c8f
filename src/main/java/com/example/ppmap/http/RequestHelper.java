/*
 * Helpers for authenticated HTTP calls: a JSON POST, a DELETE with a JSON body, two kinds of form
 * post, a GET with parameters, and a file upload. Each method that takes withAuth adds a
 * JSESSIONID cookie and an Authorization header when that flag is true. postJson enqueues directly
 * on the client from a_2.a().c() with a plain OkHttp Callback. The other methods build through a_2
 * builders or RequestCall and take an a_2 callback. The auth token has the same format as
 * ApiClient.createAuthToken.
 */
package com.example.ppmap.http;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.digest.util.DigestUtil;
import com.example.ppmap.app.MyApplication;
import com.example.ppmap.util.PrefsUtil;
import com.monitor.config.AppConfig;

import java.io.File;
import java.util.Map;

public class RequestHelper {

    private static final MediaType formUrlEncoded = MediaType.parse("application/x-www-form-urlencoded");
    private static final MediaType jsonType = MediaType.parse("application/json; charset=utf-8");

    /**
     * The prefix is always present, so with no stored sessionId the cookie is just "JSESSIONID=".
     */
    public static String getSessionCookie() {
        return "JSESSIONID=" + PrefsUtil.getStringOrEmpty(MyApplication.getAppContext(), "sessionId");
    }

    public static void getWithParams(String url,Map<String,String> params,com.g.a.a.b.a_2 callback) {
        com.g.a.a.a_2.d().a(url).a(params).a().b(callback);
    }

    /**
     * The body object is serialized with a new Gson. Because this is a raw OkHttp Callback, its
     * methods run on OkHttp's background thread, not on the main thread.
     */
    public static void postJson(boolean withAuth, String url, Object body, Callback callback) {
        RequestBody content = RequestBody.create(jsonType, new com.google.gson.Gson().toJson(body));
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(content);

        // When withAuth is false, neither the cookie nor the Authorization header is sent.
        if (withAuth) {
            builder.addHeader("Cookie", getSessionCookie());
            builder.addHeader("Authorization",createAuthToken());
        }

        Request request = builder.build();
        com.g.a.a.a_2.a().c()
                .newCall(request)
                .enqueue(callback);
    }

    public static void uploadFile(boolean withAuth, String url, String key, File file,
                                  Map<String, String> map, com.g.a.a.b.a_2 callback) {
        com.g.a.a.a.c builder = com.g.a.a.a_2.e().a(url);
        if (withAuth) {
            builder.a("Cookie", getSessionCookie());
            builder.a("Authorization", createAuthToken());
        }
        // If the file does not exist, only the map fields are sent and key is ignored.
        if (!file.exists()) {
            builder.a(map)
                    .a()
                    .b(callback);
        } else {
            builder.a(key, file.getName(), file)
                    .a(map)
                    .a()
                    .b(callback);
        }
    }

    /**
     * Differs from postFormBuilder only in the builder it starts from (d() rather than e());
     * getWithParams uses the same d() builder.
     */
    public static void postForm(boolean withAuth,String url, Map<String, String> params, com.g.a.a.b.a_2 callback) {
        com.g.a.a.a.a_2 builder = com.g.a.a.a_2.d().a(url);
        if(withAuth) {
            builder.a("Cookie", getSessionCookie());
            builder.a("Authorization", createAuthToken());
        }
        builder
                .a(params)
                .a()
                .b(callback);
    }

    public static void postFormBuilder(boolean withAuth,String url, Map<String, String> params, com.g.a.a.b.a_2 callback) {
        com.g.a.a.a.c builder = com.g.a.a.a_2.e().a(url);
        if(withAuth) {
            builder.a("Cookie", getSessionCookie());
            builder.a("Authorization", createAuthToken());
        }
        builder.a(params)
                .a()
                .b(callback);
    }

    /** Sends a DELETE (the params, if any, as a JSON body); the callback parses and answers on the main thread. */
    public static void deleteJson(boolean withAuth, String url, Map<String, String> params, com.g.a.a.b.a_2 callback) {
        // A null map sends a DELETE with no body, while an empty map still sends the JSON "{}".
        Request.Builder builder = new Request.Builder().url(url);
        if (params == null) {
            builder.delete();
        } else {
            builder.delete(RequestBody.create(jsonType, new com.google.gson.Gson().toJson(params)));
        }
        if (withAuth) {
            builder.addHeader("Cookie", getSessionCookie());
            builder.addHeader("Authorization", createAuthToken());
        }
        new com.g.a.a.a.RequestCall(builder.build()).b(callback);
    }

    /**
     * Builds the same timestamp:sign:token string as ApiClient.createAuthToken, from the same
     * stored token and SIGN_KEY.
     */
    public static String createAuthToken() {
        long timestamp = System.currentTimeMillis() / 1000;
        String app_secret= PrefsUtil.getStringOrDefault(MyApplication.getAppContext(),"token","");
        String sign = DigestUtil.digest(AppConfig.SIGN_KEY + app_secret + timestamp);
        return "" + timestamp + ":" + sign + ":" + app_secret;
    }

}
