package com.example.ppmap.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.example.ppmap.R;
import com.example.ppmap.ui.activity.MallActivity;
import com.example.ppmap.ui.activity.PayMainActivity;
import com.example.ppmap.ui.activity.SkyNetActivity;
import com.example.ppmap.ui.activity.TracingActivity;
import com.example.ppmap.ui.activity.UpdateAPKActivityOld;
import com.example.ppmap.ui.activity.VerificationActivity;
import com.example.ppmap.util.PrefsUtil;
import com.lanrezo.ppread.activity.LoginActivity;
import com.live.common.act.BaseActivity;

/**
 * The launcher: sends a user who is not logged in to the login, otherwise shows the stored phone and
 * a button per screen. Also opened by ppread's logout (action com.example.ppmap.mainactivity) with
 * its message in the extra logoutPPRead.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /** Set by the pay screen once a payment went through. */
    public static boolean payFinished = false;

    /** Whether the user's role info is known (the pay screen reads it). */
    public static boolean hasRoleInfo = false;

    /** Whether the pay screen was opened from a search. */
    public static boolean searchMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An absent token reads as "", which counts as not logged in: the login opens and this
        // screen finishes, so back does not return here.
        if (TextUtils.isEmpty(PrefsUtil.getStringOrEmpty(getApplicationContext(), "token"))) {
            startActivity(new Intent(this, VerificationActivity.class));
            finish();
            return;
        }

        // The layout is set only after the token check, so a user who is not logged in never sees
        // it.
        setContentView(R.layout.activity_main);
        ((TextView) findViewById(R.id.main_phone)).setText(PrefsUtil.getStringOrEmpty(getApplicationContext(), "phone"));

        // Set only when ppread's logout opened this screen; an absent or empty message leaves the
        // view hidden.
        String logoutMessage = getIntent().getStringExtra("logoutPPRead");
        if (!TextUtils.isEmpty(logoutMessage)) {
            TextView messageView = (TextView) findViewById(R.id.main_message);
            messageView.setText(logoutMessage);
            messageView.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.bt_main_mall).setOnClickListener(this);
        findViewById(R.id.bt_main_tracing).setOnClickListener(this);
        findViewById(R.id.bt_main_skynet).setOnClickListener(this);
        findViewById(R.id.bt_main_ppread).setOnClickListener(this);
        findViewById(R.id.bt_main_pay).setOnClickListener(this);
        findViewById(R.id.bt_main_update).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        int id = v.getId();
        // Any id not matched below falls to the update screen, so a new button needs its own
        // branch before the else.
        if (id == R.id.bt_main_mall) {
            intent = new Intent(this, MallActivity.class);
        } else if (id == R.id.bt_main_tracing) {
            intent = new Intent(this, TracingActivity.class);
        } else if (id == R.id.bt_main_skynet) {
            intent = new Intent(this, SkyNetActivity.class);
            intent.putExtra("skynetUrl", getString(R.string.skynet_url));
        } else if (id == R.id.bt_main_ppread) {
            // ppread is given the phone stored at ppmap's login.
            intent = new Intent(this, LoginActivity.class);
            intent.putExtra("ppreadPhone", PrefsUtil.getStringOrEmpty(getApplicationContext(), "phone"));
        } else if (id == R.id.bt_main_pay) {
            intent = new Intent(this, PayMainActivity.class);
        } else {
            intent = new Intent(this, UpdateAPKActivityOld.class);
            intent.putExtra("apkUrl", getString(R.string.apk_url));
            intent.putExtra("edition", getString(R.string.apk_edition));
        }
        startActivity(intent);
    }
}
