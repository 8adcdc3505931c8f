package com.lanrezo.ppread.net;

import a.aa;
import a.ab;
import a.f;
import a.v;
import a.w;

import com.lanrezo.baselibrary.BaseApplication;
import com.lanrezo.ppread.commom.AppConstants;
import com.lanrezo.ppread.util.PrefsUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

public class HttpClient {

    private final static v FORM_TYPE = v.a("application/x-www-form-urlencoded");

    private final static v JSON_TYPE = v.a("application/json; charset=utf-8");

    public static String sessionCookie() {
        return "JSESSIONID=" + PrefsUtil.getStringOrEmpty(BaseApplication.getAppContext(), "sessionId");
    }

    public static void postJson(boolean sessionAuth, String url, Object values, f callback) {
        ab body = ab.a(v.a("application/json; charset=utf-8"), new com.d.a.f().a(values));
        aa.a_2 builder = new aa.a_2().a(url).a(body);
        if (sessionAuth) {
            builder.b("Cookie", sessionCookie());
            builder.b("Authorization", authorization());
        }
        aa request = builder.b();
        com.g.a.a.a_2.a().c().a(request).a(callback);
    }

    public static void get(boolean sessionAuth, String url, Map<String, String> values, com.g.a.a.b.a_2 callback) {
        com.g.a.a.a.a_2 builder = com.g.a.a.a_2.d().a(url);
        if (sessionAuth) {
            builder.a("Cookie", sessionCookie());
            builder.a("Authorization", authorization());
        }
        builder.a(values).a().b(callback);
    }

    public static void postMultipart(boolean sessionAuth, String url, Map<String, String> values, String name, List<File> files, f callback) {
        w.a_2 bd = new w.a_2().a(w.e);
        if (values != null && !values.isEmpty()) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                bd.a(entry.getKey(), entry.getValue());
            }
        }
        if (files != null && files.size() != 0) {
            for (File file : files) {
                String suffix = file.getName();
                bd.a(name, suffix, ab.a(v.a("image/*"), file));
            }
        }
        w body = bd.a();
        aa.a_2 builder = new aa.a_2().a(url).a(body);
        if (sessionAuth) {
            builder.b("Cookie", sessionCookie());
            builder.b("Authorization", authorization());
        }
        aa request = builder.b();
        com.g.a.a.a_2.a().c().a(request).a(callback);
    }

    public static String authorization() {
        final long timestamp = System.currentTimeMillis() / 1000;
        final String token = PrefsUtil.getString(BaseApplication.getAppContext(), "token", "");
        final String strSha1 = com.a.a.b_2.a(AppConstants.tokenKey + token + timestamp);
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

}
