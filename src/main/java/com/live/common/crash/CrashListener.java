package com.live.common.crash;

/**
 * Called in the order onCrashStart, onCrash, onCrashEnd on the crashing thread.
 */
public interface CrashListener {

	/**
	 * 崩溃前
	 * */
	void onCrashStart();
	
	/**
	 * 崩溃
	 * @return 返回false时交由原来的默认异常处理器处理，返回true表示已处理。
	 */
	boolean onCrash(Thread thread, Throwable ex);
	
	/**
	 * 崩溃后
	 * */
	void onCrashEnd();
	
}
