/*
 * Logs the user in with a phone number and a code. login checks that both are filled, then posts
 * them with a push alias to the user server. On a reply whose code is 200 it stores the phone,
 * alias, session id, token and three optional settings, sets the push alias and opens
 * MainActivity. MainActivity sends any user without a stored token back here, so the token must be
 * saved before it starts. Any other reply code shows the server's message, and a failed request or
 * an unreadable reply shows verify_failed.
 */
package com.example.ppmap.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ppmap.R;
import com.example.ppmap.http.RequestHelper;
import com.example.ppmap.ui.MainActivity;
import com.example.ppmap.util.PrefsUtil;
import com.lanrezo.ppread.net.TextCallback;
import com.lanrezo.ppread.util.SignUtil;
import com.live.common.act.BaseActivity;
import com.live.utils.JPushAliasHelper;
import com.live.utils.LogUtil;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The login (and the screen logout returns to, with its "message" extra): phone and code are sent to
 * the user server; its token and session id, and the user's settings (hasTraceUp, payUrl, wxappid)
 * are stored, the push alias is set and the launcher opens.
 */
public class VerificationActivity extends BaseActivity {

    private EditText phoneEdit;

    private EditText codeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);

        // A message passed by whoever opened this screen is shown above the form; without one, the
        // view keeps the visibility its layout gives it.
        String message = getIntent().getStringExtra("message");
        if (!TextUtils.isEmpty(message)) {
            TextView messageView = (TextView) findViewById(R.id.verify_message);
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }

        phoneEdit = (EditText) findViewById(R.id.verify_phone);
        codeEdit = (EditText) findViewById(R.id.verify_code);
        findViewById(R.id.verify_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // The input is trimmed, and phone is final because the response callback saves it after
        // the request returns.
        final String phone = phoneEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.verify_phone_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, R.string.verify_code_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The alias is built once, so the value sent to the server, the one stored and the one
        // handed to the push helper are the same.
        final String alias = SignUtil.buildAlias(getApplicationContext(), phone);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("phone", phone);
        params.put("code", code);
        params.put("alias", alias);
        RequestHelper.postJson(false, "http://www.server.example:8080/app/api/v1/user/login", params, new TextCallback() {

            @Override
            public void onError(IOException e) {
                Toast.makeText(VerificationActivity.this, R.string.verify_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String responseStr) {
                LogUtil.logInfo("登录", responseStr);
                try {
                    JSONObject json = new JSONObject(responseStr);
                    // Only code 200 counts as success; any other code leaves the stored data
                    // untouched and shows the reply's own message.
                    if (json.getInt("code") != 200) {
                        Toast.makeText(VerificationActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONObject data = json.getJSONObject("data");
                    PrefsUtil.saveString(getApplicationContext(), "phone", phone);
                    PrefsUtil.saveString(getApplicationContext(), "alias", alias);
                    // getString throws when sessionId or token is missing, which jumps to the
                    // catch; phone and alias are already saved by then, but the launcher is not
                    // opened.
                    PrefsUtil.saveString(getApplicationContext(), "sessionId", data.getString("sessionId"));
                    PrefsUtil.saveString(getApplicationContext(), "token", data.getString("token"));
                    // optString yields an empty string for an absent key, so none of these three
                    // settings can stop the login.
                    PrefsUtil.saveString(getApplicationContext(), "hasTraceUp", data.optString("hasTraceUp"));
                    PrefsUtil.saveString(getApplicationContext(), "payUrl", data.optString("payUrl"));
                    PrefsUtil.saveString(getApplicationContext(), "wxappid", data.optString("wxappid"));
                    JPushAliasHelper.setAlias(getApplicationContext(), alias);

                    startActivity(new Intent(VerificationActivity.this, MainActivity.class));
                    // Finishing removes the login from the back stack, so Back from the launcher
                    // does not return here.
                    finish();
                } catch (Exception e) {
                    Toast.makeText(VerificationActivity.this, R.string.verify_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
