/*
 * Static request helpers that can attach the same session headers: a JSESSIONID cookie from stored
 * prefs and an Authorization value built from the stored token, the current time and tokenKey.
 * postJson and postMultipart build OkHttp requests directly and enqueue them with an
 * okhttp3.Callback such as BodyCallback. get, postForm and delete go through other builders and
 * take callbacks of type com.g.a.a.b.a_2, such as ResponseCallback.
 */
package com.lanrezo.ppread.net;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.google.gson.Gson;
import com.lanrezo.baselibrary.BaseApplication;
import com.lanrezo.ppread.commom.AppConstants;
import com.lanrezo.ppread.util.PrefsUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

public class HttpClient {

    private final static MediaType FORM_TYPE = MediaType.parse("application/x-www-form-urlencoded");

    private final static MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    public static String sessionCookie() {
        return "JSESSIONID=" + PrefsUtil.getStringOrEmpty(BaseApplication.getAppContext(), "sessionId");
    }

    public static void postJson(boolean sessionAuth, String url, Object values, Callback callback) {
        // values may be any object Gson can serialize; a null becomes the JSON text null.
        RequestBody body = RequestBody.create(JSON_TYPE, new Gson().toJson(values));
        Request.Builder builder = new Request.Builder().url(url).post(body);
        if (sessionAuth) {
            builder.addHeader("Cookie", sessionCookie());
            builder.addHeader("Authorization", authorization());
        }
        Request request = builder.build();
        com.g.a.a.a_2.a().c().newCall(request).enqueue(callback);
    }

    public static void get(boolean sessionAuth, String url, Map<String, String> values, com.g.a.a.b.a_2 callback) {
        com.g.a.a.a.a_2 builder = com.g.a.a.a_2.d().a(url);
        if (sessionAuth) {
            builder.a("Cookie", sessionCookie());
            builder.a("Authorization", authorization());
        }
        builder.a(values).a().b(callback);
    }

    public static void postMultipart(boolean sessionAuth, String url, Map<String, String> values, String name, List<File> files, Callback callback) {
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // A null or empty map adds no text parts, which is why uploadImages can pass null.
        if (values != null && !values.isEmpty()) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                bodyBuilder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
        if (files != null && files.size() != 0) {
            for (File file : files) {
                String fileName = file.getName();
                bodyBuilder.addFormDataPart(name, fileName, RequestBody.create(MediaType.parse("image/*"), file));
            }
        }
        MultipartBody body = bodyBuilder.build();
        Request.Builder builder = new Request.Builder().url(url).post(body);
        if (sessionAuth) {
            builder.addHeader("Cookie", sessionCookie());
            builder.addHeader("Authorization", authorization());
        }
        Request request = builder.build();
        com.g.a.a.a_2.a().c().newCall(request).enqueue(callback);
    }

    public static String authorization() {
        // Seconds rather than milliseconds; this single read feeds both the input of com.a.a.b_2.a
        // and the header, so the two always agree.
        final long timestamp = System.currentTimeMillis() / 1000;
        final String token = PrefsUtil.getString(BaseApplication.getAppContext(), "token", "");
        final String strSha1 = com.a.a.b_2.a(AppConstants.tokenKey + token + timestamp);
        // Example: timestamp 1700000000 and token abc give 1700000000:X:abc, where X is the result
        // for tokenKey + abc + 1700000000; an empty token leaves the last field empty.
        return timestamp + ":" + strSha1 + ":" + token;
    }

    public static void postForm(boolean sessionAuth, String url, Map<String, String> values, com.g.a.a.b.a_2 callback) {
        com.g.a.a.a.c builder = com.g.a.a.a_2.e().a(url);
        if (sessionAuth) {
            builder.a("Cookie", sessionCookie());
            builder.a("Authorization", authorization());
        }
        builder.a(values).a().b(callback);
    }

    public static void delete(boolean sessionAuth, String url, Map<String, String> values, com.g.a.a.b.a_2 callback) {
        // values become query parameters, and the request carries no body.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build()).delete();
        if (sessionAuth) {
            builder.addHeader("Cookie", sessionCookie());
            builder.addHeader("Authorization", authorization());
        }
        new com.g.a.a.a.RequestCall(builder.build()).b(callback);
    }

}
