package com.live.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	public static void show(Context p_Context, String msg) {
		// Uses the application context so the toast holds no reference to the caller's activity.
		Toast.makeText(p_Context.getApplicationContext(), msg,
                Toast.LENGTH_SHORT).show();
	}

}
