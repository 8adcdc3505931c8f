/*
 * OkHttp callback that passes the raw body text to onSuccess and any transport error to onError,
 * both posted to the main thread. Unlike BodyCallback, it sends no session broadcasts and never
 * turns a non-JSON or empty body into an error.
 */
package com.lanrezo.ppread.net;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.lanrezo.baselibrary.entity.okhttp.Result;

import java.io.IOException;

public abstract class TextCallback implements Callback {

    private static Gson gson = new GsonBuilder().serializeNulls().create();

    /**
     * Each instance has its own handler on the main looper, and posting to it is what puts both
     * results on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        final String result = response.body().string();
        Result rt = null;
        try {
            rt = gson.fromJson(result, Result.class);
        } catch (JsonSyntaxException e) {
            // not JSON: the text is handed on as it is, and the caller reads it
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The text is delivered whether or not it parsed as a Result.
                onSuccess(result);
            }
        });
    }

    @Override
    public void onFailure(Call call, final IOException exception) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onError(exception);
            }
        });
    }

    public abstract void onError(IOException e);

    public abstract void onSuccess(String result);

}
