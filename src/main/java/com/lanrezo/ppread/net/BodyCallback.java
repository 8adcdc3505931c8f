/*
 * OkHttp callback that reads the body as text on the calling thread, parses it as a Result and
 * moves every outcome onto the main thread. A non-JSON or empty body goes to onError as an
 * IOException. Otherwise, code -1001 sends an ordered re-login broadcast and -500 or -600 a sticky
 * logout broadcast carrying the server message. In each of these cases the text still reaches
 * onSuccess afterwards.
 */
package com.lanrezo.ppread.net;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.lanrezo.baselibrary.BaseApplication;
import com.lanrezo.baselibrary.entity.okhttp.Result;

import java.io.IOException;

public abstract class BodyCallback implements Callback {

    private static Gson gson = new GsonBuilder().serializeNulls().create();

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // string() reads the whole body into memory and can be consumed only once per response.
        final String result = response.body().string();
        final Result rt;
        try {
            rt = gson.fromJson(result, Result.class);
        } catch (JsonSyntaxException e) {
            // Routing through onFailure reuses its main-thread hop, so a malformed body reaches
            // onError just like a network error.
            onFailure(call, new IOException(e));
            return;
        }
        // An empty body parses to null: it is no reply either.
        if (rt == null) {
            onFailure(call, new IOException("empty body"));
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (rt.getCode() == -1001) {
                    Intent intent = new Intent("com.lanrezo.ppread.action.broadcast.LOGIN2");
                    BaseApplication.getAppContext().sendOrderedBroadcast(intent, null);
                } else if (rt.getCode() == -500 || rt.getCode() == -600) {
                    Intent intent = new Intent("com.lanrezo.ppread.action.broadcast.LOGOUT");
                    intent.putExtra("errorTip", rt.getMessage());
                    BaseApplication.getAppContext().sendStickyBroadcast(intent);
                }
                // Runs after any broadcast is sent, so subclasses still get the raw text of a
                // session-ending reply.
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
