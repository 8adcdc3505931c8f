/*
 * Stand-in for UnionPay's UPPayAssistEx (com.unionpay, UnionPay payment plugin SDK, not served). The payment
 * itself runs in UnionPay's plugin app; startPay hands the order (tn) to it when it is installed and answers
 * PLUGIN_NOT_FOUND (-1) when it is not (the case here, unless a test installs the package). The plugin answers
 * the caller's onActivityResult with the extra "pay_result" (success, fail, cancel).
 */
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

public class UPPayAssistEx {

    public static final int PLUGIN_VALID = 0;
    public static final int PLUGIN_NOT_FOUND = -1;

    static final String PLUGIN_PACKAGE = "com.unionpay.uppay";
    static final int REQUEST_PAY = 10;

    /** Starts the plugin with the order number tn in mode ("00" production, "01" test). */
    public static int startPay(Context context, String spId, String sysProvider, String tn, String mode) {
        try {
            context.getPackageManager().getPackageInfo(PLUGIN_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return PLUGIN_NOT_FOUND;
        }
        Intent intent = new Intent();
        intent.setClassName(PLUGIN_PACKAGE, PLUGIN_PACKAGE + ".PayActivity");
        intent.putExtra("paydata", tn);
        intent.putExtra("mode", TextUtils.isEmpty(mode) ? "00" : mode);
        intent.putExtra("spId", spId);
        intent.putExtra("sysProvider", sysProvider);
        ((Activity) context).startActivityForResult(intent, REQUEST_PAY);
        return PLUGIN_VALID;
    }

    /** Opens the app market's page of the plugin so that the user can install it. */
    public static void installUPPayPlugin(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PLUGIN_PACKAGE));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
