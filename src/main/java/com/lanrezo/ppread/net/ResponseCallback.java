package com.lanrezo.ppread.net;

import a.ac;

import android.content.Intent;

import com.lanrezo.baselibrary.BaseApplication;
import com.lanrezo.baselibrary.entity.okhttp.Result;
import com.lanrezo.baselibrary.utils.GsonUtils;

public abstract class ResponseCallback extends com.g.a.a.b.a_2 {

    public String parseResponse(ac response, int id) {
        String result = response.h().d();
        final Result rt = GsonUtils.fromJson(result, Result.class);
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
    public Object b(ac response, int id) {
        return parseResponse(response, id);
    }

}
