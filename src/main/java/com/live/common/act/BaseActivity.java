/*
 * Base screen that gives subclasses shared session handling: each instance joins ActivityStack in
 * onCreate and leaves it in onDestroy, owns its loading, tip and kick dialogs, and listens for
 * three session broadcasts. A re-login broadcast posts a signed login request, and certain failure
 * codes in the reply lead to logout. A kicked-offline broadcast shows a dialog that restarts at
 * MainActivity, and a logout broadcast clears stored session data, finishes all activities and
 * opens VerificationActivity. onCreate must run before onDestroy, because the receiver registered
 * there is unregistered there.
 */
package com.live.common.act;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.example.ppmap.http.RequestHelper;
import com.example.ppmap.service.LocationService;
import com.example.ppmap.ui.MainActivity;
import com.example.ppmap.ui.activity.VerificationActivity;
import com.example.ppmap.util.InputValidator;
import com.example.ppmap.util.PrefsUtil;
import com.live.dialog.CustomDialog;
import com.live.utils.ActivityRecycler;
import com.live.utils.JPushAliasHelper;
import com.live.utils.LogUtil;
import com.live.utils.PreferenceUtil;
import com.lanrezo.baselibrary.utils.PermissionUtils;
import com.lanrezo.baselibrary.utils.StringUtils;
import com.lanrezo.baselibrary.view.LoadingDialog;
import com.lanrezo.ppread.net.TextCallback;
import com.lanrezo.ppread.util.SignUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {

    private LoadingDialog loadingDialog;// 加载动画

    private LoadingDialog exitDialog;// 显示时按返回键关闭当前界面

    /**
     * Created on the first registration and reused, with receiverFilter, if registration runs
     * again for this activity.
     */
    private LogoutReceiver logoutReceiver;

    private IntentFilter receiverFilter;

    // 被踢下线后的弹框
    private CustomDialog kickDialog;

    // 提示框
    private CustomDialog tipDialog;

    /**
     * 注册登录/注销广播
     */
    private void registerLogoutReceiver() {
        // The receiver and filter are built only once, but registerReceiver still runs on each
        // call.
        if (logoutReceiver == null) {
            logoutReceiver = new LogoutReceiver();

            receiverFilter = new IntentFilter();
            // 二次登录
            receiverFilter.addAction("com.example.ppmap.action.broadcast.LOGIN2");
            // 被踢下线
            receiverFilter.addAction("com.example.ppmap.action.broadcast.LOGOUT.MONITOR");
            // 注销消息
            receiverFilter.addAction("com.example.ppmap.action.broadcast.LOGOUT");

            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

        }

        // Registered with this activity, so it must be unregistered in onDestroy. abortBroadcast
        // in the receiver only takes effect when these actions are sent as ordered broadcasts.
        registerReceiver(logoutReceiver, receiverFilter);
    }

    /**
     * Null or empty text returns without showing anything. The dialog cannot be closed with Back,
     * so the user must press confirm, which runs listener if it is non-null and then dismisses.
     */
    public void showTip(String message, DialogInterface.OnClickListener listener) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage(message);
        builder.setPositiveButton("确定", listener);
        builder.setCancelable(false);

        tipDialog = builder.create();
        tipDialog.show();
    }

    /**
     * Shows a non-cancellable system alert whose positive button opens this app's settings screen
     * through PermissionUtils and then dismisses. A cancel button is added only when hasCancel is
     * true.
     */
    public void showAlert(String title, String message, boolean hasCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("去设置", new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionUtils.openAppSettings(BaseActivity.this);
                dialog.dismiss();
            }

        });
        if (hasCancel) {
            builder.setNegativeButton("取消", new AlertDialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Returns early while a kick dialog is already visible, so repeated kick broadcasts give one
     * dialog per activity. The text comes from the errorTip extra, or a default message when that
     * extra is empty.
     */
    public void showKickDialog(final Intent intent) {
        if (kickDialog != null && kickDialog.isShowing()) {
            return;
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle("提示");
        String message = intent.getStringExtra("errorTip");
        if (StringUtils.isEmpty(message)) {
            message = "你的账号在其他设备上登录，请重新验证登录！";
        }
        builder.setMessage(message);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Confirming finishes all tracked activities and removes the sticky copy of the
                // kick broadcast, so receivers registered later do not receive it again. It then
                // starts MainActivity and finishes this screen.
                ActivityStack.getInstance().finishAll();

                // 移除粘性广播
                removeStickyBroadcast(intent);
                Intent toIntent = new Intent(BaseActivity.this, MainActivity.class);
                toIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(toIntent);
                BaseActivity.this.finish();

            }
        });
        builder.setCancelable(false);
        kickDialog = builder.create();
        kickDialog.show();

    }

    /**
     * Stops the location service, overwrites the stored phone, alias, sessionId and token with
     * empty strings, sets the AlertDialog flag and clears the remaining user data. It then clears
     * the alias through JPushAliasHelper and opens VerificationActivity with message as an extra.
     */
    public void logout(String message) {
        // 停止定位服务
        stopService(new Intent(BaseActivity.this, LocationService.class));
        PrefsUtil.saveString(getApplicationContext(), "AlertDialog", InputValidator.normalize("true"));
        PrefsUtil.saveString(getApplicationContext(), "phone", "");
        PrefsUtil.saveString(getApplicationContext(), "alias", "");
        PrefsUtil.saveString(getApplicationContext(), "sessionId", "");
        PrefsUtil.saveString(getApplicationContext(), "token", "");
        PreferenceUtil.clearUserData(this);
        // finish only requests closing, so this activity is still alive to call startActivity
        // below.
        ActivityStack.getInstance().finishAll();
        JPushAliasHelper.clearAlias(getApplicationContext());
        Intent intent = new Intent(BaseActivity.this, VerificationActivity.class);
        intent.putExtra("message", message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * 二次登录
     */
    public void relogin() {
        // 手机号
        String phone = PrefsUtil.getStringOrEmpty(getApplicationContext(), "phone");
        // Phone and alias come from stored preferences; after logout both hold empty strings.
        String alias = PrefsUtil.getStringOrEmpty(getApplicationContext(), "alias");
        // 时间
        String tx = SignUtil.currentTimeSeconds();
        // ext is a random number from SignUtil.randomInt(100000) turned into a decimal string and
        // signed together with tx, alias and phone.
        String ext = "" + SignUtil.randomInt(100000);
        // 签名
        String sign = SignUtil.sign(tx, alias, ext, phone);

        // Each value given to SignUtil.sign is also sent as its own field next to sign.
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("alias", alias);
        paramsMap.put("ext", ext);
        paramsMap.put("phone", phone);
        paramsMap.put("sign", sign);
        paramsMap.put("tx", tx);

        RequestHelper.postJson(false, "http://www.server.example:8080/app/api/v1/user/login2", paramsMap, new TextCallback() {

            @Override
            public void onError(IOException e) {
                LogUtil.logError("二次登陆", e.getMessage());
            }

            @Override
            public void onSuccess(String responseStr) {
                LogUtil.logError("二次登陆", responseStr);
                try {
                    JSONObject json = new JSONObject(responseStr);
                    // Codes -500, -300 and -100 end the session through logout with the server's
                    // message. Any other code, or a body that is not JSON or has no code field,
                    // leaves the session as it is.
                    int result = json.getInt("code");
                    if (result == -500 || result == -300 || result == -100) {
                        logout(json.getString("message"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /***
     * 销毁加载条
     */
    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getSupportActionBar().hide();

        super.onCreate(savedInstanceState);

        // 添加为Activity任务队列
        ActivityStack.getInstance().add(this);

        // Both dialogs use this activity as context, so they belong to it and are released in
        // onDestroy.
        loadingDialog = new LoadingDialog(this);
        // 显示时按返回键关闭当前界面
        exitDialog = new LoadingDialog(this);
        exitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming Back here finishes the whole activity instead of only dismissing the
                // dialog.
                if ((keyCode == android.view.KeyEvent.KEYCODE_BACK) && exitDialog.isShowing()) {
                    finish();
                    return true;
                }
                return false;
            }
        });
        // Registration comes last in onCreate, and unregisterReceiver in onDestroy relies on it
        // having run.
        registerLogoutReceiver();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with registerLogoutReceiver in onCreate.
        unregisterReceiver(logoutReceiver);

        if (tipDialog != null) {
            tipDialog.dismiss();
        }

        if (kickDialog != null) {
            kickDialog.dismiss();
        }

        dismissLoading();
        loadingDialog = null;
        exitDialog = null;

        // 移除任务队列
        ActivityStack.getInstance().remove(this);
        // The activity leaves ActivityStack before ActivityRecycler.recycle runs, so a later
        // finishAll no longer reaches it.
        ActivityRecycler.recycle(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Runs on the main thread, once for each registered activity. LOGIN2 and LOGOUT call
     * abortBroadcast so that, for ordered broadcasts, only the highest-priority receiver acts. The
     * kick broadcast is not aborted; the isShowing check in showKickDialog keeps it to one dialog
     * per activity.
     */
    private final class LogoutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 二次登录
            if ("com.example.ppmap.action.broadcast.LOGIN2".equals(intent.getAction())) {
                abortBroadcast();

                relogin();
            }
            // 被踢下线的提示
            else if ("com.example.ppmap.action.broadcast.LOGOUT.MONITOR".equals(intent.getAction())) {
                showKickDialog(intent);
            }
            // 注销
            else if ("com.example.ppmap.action.broadcast.LOGOUT".equals(intent.getAction())) {
                abortBroadcast();
                // A missing errorTip extra passes null to logout, which stores it as the message
                // extra.
                String message = intent.getStringExtra("errorTip");
                logout(message);
            }

        }

    }

}
