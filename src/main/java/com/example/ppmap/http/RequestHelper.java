package com.example.ppmap.http;

import a.aa;
import a.ab;
import a.f;
import a.v;

import com.digest.util.DigestUtil;
import com.example.ppmap.app.MyApplication;
import com.example.ppmap.util.PrefsUtil;
import com.monitor.config.AppConfig;

import java.io.File;
import java.util.Map;

public class RequestHelper {

    private static final v formUrlEncoded = v.a("application/x-www-form-urlencoded");
    private static final v jsonType = v.a("application/json; charset=utf-8");

    public static String getSessionCookie() {
        return "JSESSIONID=" + PrefsUtil.getStringOrEmpty(MyApplication.getAppContext(), "sessionId");
    }

    public static void getWithParams(String url,Map<String,String> params,com.g.a.a.b.a_2 callback) {
        com.g.a.a.a_2.d().a(url).a(params).a().b(callback);
    }

    public static void postJson(boolean withAuth, String url, Object body, f callback) {
        ab content = ab.a(jsonType, new com.d.a.f().a(body));
        aa.a_2 builder = new aa.a_2()
                .a(url)
                .a(content);

        if (withAuth) {
            builder.b("Cookie", getSessionCookie());
            builder.b("Authorization",createAuthToken());
        }

        aa request = builder.b();
        com.g.a.a.a_2.a().c()
                .a(request)
                .a(callback);
    }

    public static void uploadFile(boolean withAuth, String url, String key, File file,
                                  Map<String, String> map, com.g.a.a.b.a_2 callback) {
        com.g.a.a.a.c builder = com.g.a.a.a_2.e().a(url);
        if (withAuth) {
            builder.a("Cookie", getSessionCookie());
            builder.a("Authorization", createAuthToken());
        }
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

    public static String createAuthToken() {
        long timestamp = System.currentTimeMillis() / 1000;
        String app_secret= PrefsUtil.getStringOrDefault(MyApplication.getAppContext(),"token","");
        String sign = DigestUtil.digest(AppConfig.SIGN_KEY + app_secret + timestamp);
        return "" + timestamp + ":" + sign + ":" + app_secret;
    }

}
