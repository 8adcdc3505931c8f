/*
 * Base callback that checks the code field of each response before handing on the raw JSON. A code
 * of -400 sends an ordered LOGIN2 broadcast, and -500 or -300 sends an ordered LOGOUT broadcast
 * that carries the server message as errorTip. Subclasses implement onSuccess and onFailure, and
 * onResponse and onError forward to them with the same id.
 */
package com.example.ppmap.http;

import okhttp3.Call;
import okhttp3.Response;

import android.content.Intent;

import com.example.ppmap.app.MyApplication;
import com.lanrezo.baselibrary.entity.okhttp.Result;
import com.live.utils.JsonHttpUtils;

import java.io.IOException;

public abstract class SessionCallback extends com.g.a.a.b.a_2<String> {
    public String parseResponse(Response response, int id) throws IOException {

        // The body can be read only once, so the string is kept and used both for the code check
        // and as the return value.
        String responseJson = response.body().string();
        Result result = JsonHttpUtils.fromJson(responseJson, Result.class);
        // Any other code sends no broadcast; in every case the body is returned unchanged.
        if (result.getCode() == -400) {
            Intent intent = new Intent("com.example.ppmap.action.broadcast.LOGIN2");
            MyApplication.getAppContext().sendOrderedBroadcast(intent, null);
        } else if (result.getCode() == -500 || result.getCode() == -300) {
            Intent intent = new Intent("com.example.ppmap.action.broadcast.LOGOUT");
            intent.putExtra("errorTip", result.getMessage());
            MyApplication.getAppContext().sendOrderedBroadcast(intent, null);
        }

        return responseJson;
    }

    @Override
    public String b(Response response, int id) throws IOException {
        return parseResponse(response, id);
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        onFailure(call, e, id);
    }

    @Override
    public void onResponse(String response, int id) {
        onSuccess(response, id);
    }

    public abstract void onFailure(Call call, Exception e, int id);

    public abstract void onSuccess(String response, int id);
}
