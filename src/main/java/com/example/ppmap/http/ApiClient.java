package com.example.ppmap.http;

import a.aa;
import a.ac;
import a.e;
import a.q;
import a.x;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.d.a.f;
import com.d.a.p;
import com.digest.util.DigestUtil;
import com.example.ppmap.app.MyApplication;
import com.example.ppmap.util.PrefsUtil;
import com.live.utils.LogUtil;
import com.live.utils.StringUtil;
import com.monitor.config.AppConfig;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ApiClient {

    private static ApiClient instance;

    private x httpClient;

    private f gson;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private Map<String,String> headers = new HashMap<>();

    private ApiClient() {
        httpClient = com.g.a.a.a_2.a().c();
        gson = new f();
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }

        return instance;
    }

    public static void sendRequest(String url, JsonCallback jsonCallback, Map<String, String> param) {
        getInstance().executeWithMap(url, jsonCallback, param);
    }

    public static void sendRequestWithParams(String url, JsonCallback jsonCallback, Param... params) {
        getInstance().executeWithParams(url, jsonCallback, params);
    }

    public static void sendAuthRequest(boolean isAuth,String url, Map<String, String> param, JsonCallback jsonCallback) {
        getInstance().executeAuth(isAuth,url,param,jsonCallback);
    }

    private void executeWithParams(String url, JsonCallback jsonCallback, Param... params) {
        enqueue(jsonCallback, buildRequest(url, params));
    }

    private void executeWithMap(String url, JsonCallback jsonCallback, Map<String, String> param) {
        enqueue(jsonCallback, buildRequest(url, toParamArray(param)));
    }

    private void executeAuth(boolean auth, String url, Map<String, String> param, JsonCallback jsonCallback) {
        enqueue(jsonCallback, buildGetRequest(auth, url, toParamArray(param)));
    }

    private Param[] toParamArray(Map<String, String> param) {
        if (param == null) {
            return new Param[0];
        }

        int index = 0;
        Param[] params = new Param[param.size()];
        Set<Map.Entry<String, String>> entries = param.entrySet();
        for (Map.Entry<String, String> item : entries) {
            params[index] = new Param(item.getKey(), item.getValue());
            index++;
        }

        return params;
    }

    private aa buildRequest(String url, Param[] params) {

        if (params == null) {
            params = new Param[0];
        }

        q.a_2 builder = new q.a_2();

        if (params.length > 0) {
            for (Param param : params) {
                builder.a(param.name, param.value);
            }
        }
        q formBody = builder.a();

        aa.a_2 requestBuilder = new aa.a_2()
                .a(url)
                .a(formBody);
        if(!TextUtils.isEmpty(PrefsUtil.getStringOrDefault(MyApplication.getAppContext(),"token",""))) {
            requestBuilder.b("Authorization", createAuthToken());
        }
        String sessionId = PrefsUtil.getStringOrEmpty(MyApplication.getInstance2(),"sessionId");
        if(!TextUtils.isEmpty(sessionId)) {
            requestBuilder.b("Cookie","JSESSIONID=" + sessionId);
        }
        return requestBuilder.b();
    }

    private aa buildGetRequest(boolean Auth, String url, Param[] params) {
        String paramsUrl = "";
        if (params == null) {
            params = new Param[0];
        }
        for (Param param : params) {
            paramsUrl += "&" + param.name + "=" + param.value;
        }

        if(!StringUtil.isEmpty(paramsUrl)) {
            url = url + "?" + paramsUrl.substring(1);
        }

        LogUtil.print("", url);

        aa.a_2 requestBuilder = new aa.a_2()
                .a(url)
                .a();
        if(Auth) {
            requestBuilder.b("Authorization", createAuthToken());
        }

        String sessionId = PrefsUtil.getStringOrEmpty(MyApplication.getInstance2(),"sessionId");
        if(!TextUtils.isEmpty(sessionId)) {
            requestBuilder.b("Cookie","JSESSIONID=" + sessionId);
        }
        return requestBuilder.b();
    }

    private void enqueue(final JsonCallback<?> callback, aa request) {
        httpClient.a(request).a(new a.f() {
            @Override
            public void a(e call, ac response) {
                try {
                    String responseBody = response.h().d();
                    if ((callback.type) == String.class) {
                        notifySuccess(responseBody, callback);
                    } else {
                        Object result = gson.a(responseBody, callback.type);
                        notifySuccess(result, callback);
                    }
                } catch (IOException|p e) {
                    notifyFailure(response.a(), e, callback);
                }
            }

            @Override
            public void a(e call, IOException e) {
                notifyFailure(null, e, callback);
            }
        });
    }

    private void notifySuccess(final Object result, final JsonCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    private void notifyFailure(final aa request, final Exception e, final JsonCallback<?> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailure(request, e);
                }
            }
        });
    }

    public static abstract class JsonCallback<T> {

        Type type;

        public JsonCallback() {
            this.type = resolveType(this.getClass());
        }

        static Type resolveType(Class<?> subclass) {
            // Subclass must have a parameterized type.
            Type superClass = subclass.getGenericSuperclass();
            if (superClass instanceof Class<?>) {
                throw new RuntimeException("Missing type parameter.");
            }

            ParameterizedType parameterized = (ParameterizedType) superClass;
            Type type = parameterized.getActualTypeArguments()[0];
            return com.d.a.b.b_2.d(type);
        }

        public abstract void onSuccess(T result);

        public abstract void onFailure(aa request, Exception e);
    }

    public static class Param {
        String name;
        String value;

        public Param() {
        }

        public Param(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public static String createAuthToken() {
        long timestamp = System.currentTimeMillis() / 1000;
        String app_secret= PrefsUtil.getStringOrDefault(MyApplication.getAppContext(),"token","");
        String sign = DigestUtil.digest(AppConfig.SIGN_KEY + app_secret + timestamp);
        return "" + timestamp + ":" + sign + ":" + app_secret;
    }

}
