package com.lanrezo.ppread.net;

import a.ac;
import a.e;
import a.f;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.d.a.g;
import com.lanrezo.baselibrary.BaseApplication;
import com.lanrezo.baselibrary.entity.okhttp.Result;

import java.io.IOException;

public abstract class BodyCallback implements f {

    private static com.d.a.f gson = new g().a().b();

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void a(e call, ac response) {
        final String result = response.h().d();
        final Result rt = gson.a(result, Result.class);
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
                onSuccess(result);
            }
        });
    }

    @Override
    public void a(e call, final IOException exception) {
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
