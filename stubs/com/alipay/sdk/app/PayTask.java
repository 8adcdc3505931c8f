/*
 * Stand-in for Alipay's PayTask (com.alipay.sdk.app, Alipay SDK): the served SDK cannot pay without the
 * Alipay app or its cashier, which are not here. pay() answers as the SDK does when no payment is made:
 * an empty order gives 4000 (order payment failed), any other order 6001 (the user left the cashier).
 * It never answers paid (9000).
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

public class PayTask {

    private final Activity context;

    public PayTask(Activity context) {
        this.context = context;
    }

    /** Runs the payment of orderInfo (blocking, off the main thread) and returns the result string. */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        if (context == null || TextUtils.isEmpty(orderInfo)) {
            return "resultStatus={4000};memo={订单支付失败};result={}";
        }
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
