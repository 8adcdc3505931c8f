/*
 * Sends HTTP requests through one shared OkHttpClient and delivers results on the main thread. The
 * static send methods go through getInstance, turn a parameter map into a Param array, and build
 * either a form-encoded POST or a GET with a query string. Both kinds attach a JSESSIONID cookie
 * when a sessionId is stored, plus an Authorization header from createAuthToken. enqueue runs the
 * call asynchronously and converts the body with Gson into the type argument that JsonCallback's
 * constructor resolved, or keeps the raw string when that type is String. Success and failure are
 * both posted through mainHandler.
 */
package com.example.ppmap.http;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.digest.util.DigestUtil;
import com.example.ppmap.app.MyApplication;
import com.example.ppmap.util.PrefsUtil;
import com.live.utils.LogUtil;
import com.lanrezo.baselibrary.utils.StringUtils;
import com.monitor.config.AppConfig;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ApiClient {

    private static ApiClient instance;

    private OkHttpClient httpClient;

    private Gson gson;

    /**
     * Bound to the main looper, so callbacks run on the UI thread even though OkHttp delivers
     * responses on a worker thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private Map<String,String> headers = new HashMap<>();

    private ApiClient() {
        // The client is not built here; it is taken from a_2.a().c().
        httpClient = com.g.a.a.a_2.a().c();
        gson = new Gson();
    }

    /**
     * Double-checked locking: the second null check inside the lock stops two threads that both
     * passed the first check from creating two instances.
     */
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

    /**
     * Unlike the POST helpers, this sends a GET, and isAuth alone decides whether an Authorization
     * header is added.
     */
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

    /**
     * A null map gives an empty array; entries are copied in the map's iteration order, so
     * parameter order is whatever the map yields.
     */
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

    /**
     * Always a POST with a form body; null or empty params produce an empty form.
     */
    private Request buildRequest(String url, Param[] params) {

        if (params == null) {
            params = new Param[0];
        }

        FormBody.Builder builder = new FormBody.Builder();

        if (params.length > 0) {
            for (Param param : params) {
                builder.add(param.name, param.value);
            }
        }
        FormBody formBody = builder.build();

        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(formBody);
        // The Authorization header is added only when a non-empty token is stored, whereas the GET
        // path relies on the caller's flag.
        if(!TextUtils.isEmpty(PrefsUtil.getStringOrDefault(MyApplication.getAppContext(),"token",""))) {
            requestBuilder.addHeader("Authorization", createAuthToken());
        }
        String sessionId = PrefsUtil.getStringOrEmpty(MyApplication.getInstance(),"sessionId");
        if(!TextUtils.isEmpty(sessionId)) {
            requestBuilder.addHeader("Cookie","JSESSIONID=" + sessionId);
        }
        return requestBuilder.build();
    }

    private Request buildGetRequest(boolean auth, String url, Param[] params) {
        String paramsUrl = "";
        if (params == null) {
            params = new Param[0];
        }
        // For example, params a=1 and b="x y" build "&a=1&b=x%20y"; Uri.encode escapes names and
        // values separately.
        for (Param param : params) {
            paramsUrl += "&" + Uri.encode(param.name) + "=" + Uri.encode(param.value);
        }

        if(!StringUtils.isEmpty(paramsUrl)) {
            // substring(1) drops the leading "&", giving url?a=1&b=x%20y; with no params the URL
            // is left unchanged.
            url = url + "?" + paramsUrl.substring(1);
        }

        LogUtil.logInfo("", url);

        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .get();
        // With auth true but no stored token, the header still goes out, ending in an empty token
        // ("ts:sign:").
        if(auth) {
            requestBuilder.addHeader("Authorization", createAuthToken());
        }

        String sessionId = PrefsUtil.getStringOrEmpty(MyApplication.getInstance(),"sessionId");
        if(!TextUtils.isEmpty(sessionId)) {
            requestBuilder.addHeader("Cookie","JSESSIONID=" + sessionId);
        }
        return requestBuilder.build();
    }

    private void enqueue(final JsonCallback<?> callback, Request request) {
        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // string() reads the whole body, and this text is then either passed through
                    // or parsed.
                    String responseBody = response.body().string();
                    // Callbacks typed as String skip Gson and receive the raw body text.
                    if (callback.type == String.class) {
                        notifySuccess(responseBody, callback);
                    } else {
                        // Malformed JSON throws JsonSyntaxException, which is reported through
                        // onFailure together with the request that was sent.
                        Object result = gson.fromJson(responseBody, callback.type);
                        notifySuccess(result, callback);
                    }
                } catch (IOException|JsonSyntaxException e) {
                    notifyFailure(response.request(), e, callback);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Network-level failures pass a null request to onFailure, so implementations must
                // handle a null request.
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

    private void notifyFailure(final Request request, final Exception e, final JsonCallback<?> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailure(request, e);
                }
            }
        });
    }

    /**
     * Must be subclassed with a concrete type argument, for example new JsonCallback<Foo>() {},
     * because the type is read from the subclass's generic superclass.
     */
    public static abstract class JsonCallback<T> {

        Type type;

        public JsonCallback() {
            this.type = resolveType(this.getClass());
        }

        /**
         * For an anonymous JsonCallback<List<Foo>>, the generic superclass is a ParameterizedType
         * and argument 0 is List<Foo>, which Gson can then deserialize.
         */
        static Type resolveType(Class<?> subclass) {
            // Subclass must have a parameterized type.
            Type superClass = subclass.getGenericSuperclass();
            if (superClass instanceof Class<?>) {
                // A subclass that extends JsonCallback raw, or extends another concrete subclass,
                // has a plain Class as its superclass and fails here at construction.
                throw new RuntimeException("Missing type parameter.");
            }

            ParameterizedType parameterized = (ParameterizedType) superClass;
            Type type = parameterized.getActualTypeArguments()[0];
            // canonicalize turns the reflected type into Gson's own Type implementation, which
            // compares equal by structure.
            return com.google.gson.internal.$Gson$Types.canonicalize(type);
        }

        public abstract void onSuccess(T result);

        public abstract void onFailure(Request request, Exception e);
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

    /**
     * Seconds come from integer division; for example, 12345678 ms gives 12345. The result has the
     * form "12345:<digest of SIGN_KEY+token+12345>:<token>".
     */
    public static String createAuthToken() {
        long timestamp = System.currentTimeMillis() / 1000;
        String app_secret= PrefsUtil.getStringOrDefault(MyApplication.getAppContext(),"token","");
        String sign = DigestUtil.digest(AppConfig.SIGN_KEY + app_secret + timestamp);
        return "" + timestamp + ":" + sign + ":" + app_secret;
    }

}
