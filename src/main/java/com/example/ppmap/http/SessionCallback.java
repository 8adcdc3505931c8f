package com.example.ppmap.http;

import a.ac;

import android.content.Intent;

import com.example.ppmap.app.MyApplication;
import com.lanrezo.baselibrary.entity.okhttp.Result;
import com.lanrezo.baselibrary.utils.GsonUtils;

public abstract class SessionCallback extends com.g.a.a.b.a_2 {
    public String parseResponse(ac response, int id) {

        String responseJson = response.h().d();
        Result result = GsonUtils.fromJson(responseJson, Result.class);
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
    public Object b(ac response, int id) {
        return parseResponse(response, id);
    }
}
