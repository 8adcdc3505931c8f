/*
 * Handles an uncaught exception by toasting its message and recording the app version and Build
 * fields into infos. It writes those entries and the whole cause chain to a timestamped log file
 * on external storage. After three seconds it finishes all activities and kills the process.
 * onCrash ends by returning true, so the previously installed default handler is not called.
 */
package com.live.common.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.example.ppmap.app.MyApplication;
import com.live.common.act.ActivityStack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述:自定义全局异常处理器
 */
public class CrashReporter extends CrashListenerAdapter {
	
	/**
	 * Filled by collectDeviceInfo and kept across calls; a later write to the same key replaces
	 * the earlier value.
	 */
	private Map<String, String> infos = new HashMap<String, String>();// 用来存储设备信息和异常信息
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	/**
	 * 保存错误信息到文件中
	 * 
	 * @param ex
	 * @return 返回文件名称
	 */
	private String writeLogFile(Throwable ex) {
		// Each info entry becomes one key=value line, in HashMap order, ahead of the stack traces.
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> entry : infos.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			sb.append(key + "=" + value + "\n");
		}
		
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		Throwable cause = ex;
		//循环着把所有的异常信息写入writer中  
		do {
			// Prints the top throwable, then each cause in turn, until getCause returns null.
			cause.printStackTrace(printWriter);  
			cause = cause.getCause();  
		} while (cause != null);
		
		printWriter.close();
		String result = writer.toString();
		sb.append(result);
		try {
			long timestamp = System.currentTimeMillis();
			String time = dateFormat.format(new Date());
			// The formatted time plus the millisecond timestamp keep names apart even for two
			// crashes within the same second.
			String fileName = "crash-" + time + "-" + timestamp + ".log";
			// The file is written only when external storage is mounted; otherwise nothing is
			// saved and null is returned.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File dir = new File(Environment.getExternalStorageDirectory(), "crash/ppmap/");
				if (!dir.exists()) dir.mkdirs();
				try (FileOutputStream fos = new FileOutputStream(new File(dir, fileName))) {
					fos.write(sb.toString().getBytes());
				}
				return fileName;
			}
		} catch (Exception e) {
			Log.e("AllExceptionImpl","an error occured while writing file...", e);
		}
		// null means no file was written, either because storage was unavailable or because
		// writing failed.
		return null;
	}

	@Override
	public boolean onCrash(final Thread thread, final Throwable ex) {
		Log.e("AllExceptionImpl", "非自定义异常，Error:" + ex.getMessage());
		// The crashing thread cannot go on serving a message loop, so a new thread prepares its
		// own Looper and loops so the toast can be displayed.
		new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(MyApplication.getInstance().getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }).start();
		collectDeviceInfo();
		writeLogFile(ex);// 保存日志文件
		try {
			// The pause gives the toast time to appear before exitApp runs. If the sleep is
			// interrupted, exitApp is skipped and onCrash still returns true.
			Thread.sleep(3000);
			ActivityStack.getInstance().exitApp();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * 收集设备参数信息
	 */
	public void collectDeviceInfo() {
		// Uses the application instance as the context for reading package info.
		Context mContext = MyApplication.getInstance();
		PackageManager pm = mContext.getPackageManager();//得到包管理类  
        PackageInfo pkgInfo = null;//定义一个包信息存储对象  
    	try {
    		pkgInfo = pm.getPackageInfo(mContext.getPackageName(),PackageManager.GET_ACTIVITIES);//得到包的信息，第一个参数一般为包名，后面表示标签  
    	} catch (PackageManager.NameNotFoundException e) {  
    		Log.e("AllExceptionImpl", "an error occured when collect package info", e);  
    	}
    	if (pkgInfo != null) {  
    		// A missing versionName is stored as the text null.
    		String versionName = pkgInfo.versionName == null ? "null" : pkgInfo.versionName;//得到版本信息  
    		String versionCode = pkgInfo.versionCode + "";//版本号  
    		infos.put("versionName", versionName);  
            infos.put("versionCode", versionCode);
    	}
		// Each declared field of Build, such as MODEL, is read by reflection and stored under its
		// name. A field whose value is null throws on toString, and that exception is only logged.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				infos.put(field.getName(), field.get(null).toString());
				Log.d("AllExceptionImpl", field.getName() + " : " + field.get(null));
			} catch (Exception e) {
				Log.e("AllExceptionImpl", "an error occured when collect crash info", e);
			}
		}
	}
}
