/*
 * Keeps one process-wide list of open activities so that all of them can be finished at once and
 * the process ended. Activities add themselves when created and remove themselves when destroyed,
 * and exitApp finishes every listed activity before killing the process.
 */
package com.live.common.act;

import android.app.Activity;
import android.util.Log;

import java.util.LinkedList;

/**
 * 
 * <p>
 * 功能描述：界面任务管理栈
 * </p>
 * 
 */
public class ActivityStack {
	private static ActivityStack instance = new ActivityStack();
	/**
	 * Kept in insertion order, and add does not check for duplicates, so an activity added twice
	 * is listed twice and remove drops only its first entry.
	 */
	private LinkedList<Activity> activities = new LinkedList<Activity>();

	private ActivityStack() {
	}

	/**
	 * 单例模式中获取唯一的ActivityStack实例
	 * */
	public static ActivityStack getInstance() {
		if (instance == null) {
			synchronized (ActivityStack.class) {
				if (instance == null) {
					return new ActivityStack();
				}
				return instance;
			}
		}
		return instance;

	}

	/**
	 * 添加Activity到容器中
	 * */
	public void add(Activity activity) {

		activities.add(activity);
	}

	/**
	 * 遍历所有Activity并finish
	 * */
	public void finishAll() {
		for (Activity activity : activities) {
			try {
				activity.finish();
			} catch (Exception e) {
				Log.e("ActivityManager", "Destroy all activity error,message :" + e.getMessage());
				break;
			}
		}

	}

	public void remove(Activity activity) {
		activities.remove(activity);
	}

	public void exitApp() {
		finishAll();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

}
