/*
 * Callback for the get, postForm and delete helpers that reads the body as text, checks its code
 * the same way BodyCallback does, and returns the text unchanged as the parsed result. It sends
 * the same re-login and logout broadcasts, but on the thread that calls parseResponse rather than
 * posting to the main thread.
 */
package com.lanrezo.ppread.net;

import okhttp3.Response;

import android.content.Intent;

import com.lanrezo.baselibrary.BaseApplication;
import com.lanrezo.baselibrary.entity.okhttp.Result;
import com.live.utils.JsonHttpUtils;

import java.io.IOException;

public abstract class ResponseCallback extends com.g.a.a.b.a_2<String> {

    public String parseResponse(Response response, int id) throws IOException {
        String result = response.body().string();
        final Result rt = JsonHttpUtils.fromJson(result, Result.class);
        if (rt.getCode() == -1001) {
            Intent intent = new Intent("com.lanrezo.ppread.action.broadcast.LOGIN2");
            BaseApplication.getAppContext().sendOrderedBroadcast(intent, null);
        } else if (rt.getCode() == -500 || rt.getCode() == -600) {
            Intent intent = new Intent("com.lanrezo.ppread.action.broadcast.LOGOUT");
            intent.putExtra("errorTip", rt.getMessage());
            BaseApplication.getAppContext().sendStickyBroadcast(intent);
        }
        return result;
    }

    @Override
    public String b(Response response, int id) throws IOException {
        return parseResponse(response, id);
    }

}
