/*
 * Supplies empty start and end callbacks, so subclasses need only implement onCrash.
 */
package com.live.common.crash;

public abstract class CrashListenerAdapter implements CrashListener {

	/**
	 * 崩溃前
	 * */
	@Override
	public void onCrashStart() {
		
	}

	/**
	 * 崩溃后
	 * */
	@Override
	public void onCrashEnd() {
		
	}
	
}
