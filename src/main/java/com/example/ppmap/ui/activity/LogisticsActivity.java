/*
 * Shows a parcel's courier company and tracking number, both taken from the extras "company" and
 * "nub" of the starting intent and written straight into two text views. Nothing is fetched or
 * stored, and the return button only closes the screen.
 */
package com.example.ppmap.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.ppmap.R;
import com.live.common.act.BaseActivity;

/**
 * 物流信息：快递公司（extra company）和快递单号（extra nub）
 */
public class LogisticsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logistics);
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.text_logistics_company)).setText(intent.getStringExtra("company"));
        ((TextView) findViewById(R.id.text_logistics_nub)).setText(intent.getStringExtra("nub"));
        // The return button finishes this activity, which brings back whichever screen opened it.
        Button returnButton = (Button) findViewById(R.id.but_return);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
