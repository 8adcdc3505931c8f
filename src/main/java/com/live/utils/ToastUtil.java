/*
 * Shows a short toast with the given text through the context's application context.
 */
package com.live.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	public static void show(Context context, String msg) {
		Toast.makeText(context.getApplicationContext(), msg,
                Toast.LENGTH_SHORT).show();
	}

}
