/*
 * Gives activities that extend it shared lifecycle bookkeeping: each registers in ActivityStack,
 * owns a loading dialog and a tip dialog, and listens for session broadcasts only between onStart
 * and onStop. A re-login broadcast starts a second login with the stored phone, and failures of
 * type 300 or -600 come back here through onRequestError. A logout broadcast, or such a failure,
 * clears stored prefs, asks ActivityStack to finish all tracked activities and starts the activity
 * for a fixed action with the reason as an extra. BodyCallback and ResponseCallback send these
 * broadcasts for reply codes -1001, -500 and -600.
 */
package com.lanrezo.ppread.commom.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.lanrezo.baselibrary.utils.PermissionUtils;
import com.lanrezo.baselibrary.view.LoadingDialog;
import com.live.common.act.ActivityStack;
import com.live.dialog.CustomDialog;
import com.live.utils.ActivityRecycler;
import com.lanrezo.ppread.api.SecondLoginApi;
import com.lanrezo.ppread.util.PrefsUtil;

public class BaseActivity extends Activity implements SecondLoginApi.SecondLoginCallback {

    private IntentFilter receiverFilter;

    private SessionReceiver logoutReceiver;

    private boolean loggingOut = false;

    private boolean canAutoLogin = true;

    private SecondLoginApi loginPresenter;

    private LoadingDialog loadingDialog;

    /**
     * A separate loading dialog on which Back finishes the activity rather than only closing the
     * dialog.
     */
    private LoadingDialog backPressDialog;

    private CustomDialog tipDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().add(this);
        loadingDialog = new LoadingDialog(this);
        backPressDialog = new LoadingDialog(this);
        backPressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int code, KeyEvent keyEvent) {
                // Returning true consumes the key, so the dialog's default cancel does not also
                // run.
                if (code == KeyEvent.KEYCODE_BACK && backPressDialog.isShowing()) {
                    finish();
                    return true;
                }
                return false;
            }
        });
        loginPresenter = new SecondLoginApi(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tipDialog != null) {
            tipDialog.dismiss();
        }
        hideLoading();
        loadingDialog = null;
        backPressDialog = null;
        // Unhooked so that a second-login reply arriving after destruction does not reach this
        // activity.
        loginPresenter.setCallback(null);
        ActivityStack.getInstance().remove(this);
        ActivityRecycler.recycle(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerLogoutReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(logoutReceiver);
    }

    private void registerLogoutReceiver() {
        if (logoutReceiver == null) {
            logoutReceiver = new SessionReceiver();
            receiverFilter = new IntentFilter();
            receiverFilter.addAction("com.lanrezo.ppread.action.broadcast.LOGIN2");
            receiverFilter.addAction("com.lanrezo.ppread.action.broadcast.LOGOUT");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
        }
        // Registered again on each onStart and unregistered in onStop, so only started activities
        // receive these broadcasts.
        registerReceiver(logoutReceiver, receiverFilter);
    }

    private final class SessionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.lanrezo.ppread.action.broadcast.LOGIN2".equals(intent.getAction())) {
                // The re-login broadcast is ordered, and aborting it stops it from reaching the
                // receivers after this one, such as other started activities, so they do not each
                // start a second login.
                abortBroadcast();
                relogin();
            } else if ("com.lanrezo.ppread.action.broadcast.LOGOUT".equals(intent.getAction())) {
                // The logout broadcast is sticky; removing it stops an activity that registers
                // later from receiving the same logout.
                removeStickyBroadcast(intent);
                String errorTip = intent.getStringExtra("errorTip");
                logout(TextUtils.isEmpty(errorTip) ? "用户在其他设备上登录" : errorTip);
            }
        }
    }

    public void showTip(String message, DialogInterface.OnClickListener listener) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage(message);
        builder.setPositiveButton("确定", listener);
        builder.setCancelable(false);
        // Kept so onDestroy can dismiss it; a second call overwrites the reference, so only the
        // latest tip is tracked.
        tipDialog = builder.create();
        tipDialog.show();
    }

    public void showSettingsDialog(String title, String msg, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionUtils.openAppSettings(BaseActivity.this);
                dialog.dismiss();
            }
        });
        if (cancelable) {
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        // Back and outside taps never close it, even when the negative button is added.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onRequestComplete() {
    }

    @Override
    public void onRequestError(int type, String message) {
        // Type 300 falls through to -600, so both log out with the given message; other types do
        // nothing.
        switch (type) {
            case 300:

            case -600:
                logout(message);
                break;
        }
    }

    public void logout(String errorTip) {
        PrefsUtil.clear(this);
        ActivityStack.getInstance().finishAll();
        // Prefs are cleared and the tracked activities finished before the fixed action is started
        // in a new task, with the reason under logoutPPRead.
        Intent intent = new Intent("com.example.ppmap.mainactivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("logoutPPRead", errorTip);
        startActivity(intent);
    }

    public void relogin() {
        // An empty phone is sent when none is stored.
        String phone = PrefsUtil.getString(this, "phone", "");
        loginPresenter.secondLogin(phone);
    }

    /**
     * 显示进度条
     */
    public void showLoading() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * 隐藏进度条
     */
    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

}
