/*
 * Decides at startup whether to log in: a phone already in preferences skips straight to
 * MainActivity, otherwise the phone from the launching intent is sent through LoginApi. The result
 * arrives through the LoginCallback methods, which show a tip on failure and otherwise move on to
 * MainActivity, which also finishes this screen.
 */
package com.lanrezo.ppread.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanrezo.ppread.api.LoginApi;
import com.lanrezo.ppread.commom.act.BaseActivity;
import com.lanrezo.ppread.util.PrefsUtil;

public class LoginActivity extends BaseActivity implements LoginApi.LoginCallback {

    private String phone;

    private LoginApi presenter;


    private void goToMain() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);

        startActivity(intent);

        finish();
    }


    @Override
    public void onSuccess(String label) {
        goToMain();
    }

    @Override
    public void onFailure(final int stateCode, String msg) {
        showTip(msg, null);
    }

    @Override
    public void onRequestError(int status, String info) {
        // Only statuses 300 and -600 keep the user here; every other request error still continues
        // to the main screen before the base handling runs.
        if (status != 300 && status != -600) {
            goToMain();
        }

        super.onRequestError(status, info);
    }

    @Override
    public void onRequestComplete() {
        goToMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String storedPhone = PrefsUtil.getString(getApplicationContext(), "phone", "");

        if (!TextUtils.isEmpty(storedPhone)) {
            goToMain();
        } else {
            phone = getIntent().getStringExtra("ppreadPhone");

            presenter = new LoginApi(this);
            presenter.login(phone);

        }
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            // Detaching the callback stops a late login response from opening MainActivity after
            // this activity is gone.
            presenter.setCallback(null);
        }
        super.onDestroy();

    }
}
