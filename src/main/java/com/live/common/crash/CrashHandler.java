/*
 * Replaces the process-wide default uncaught-exception handler with a singleton that brackets each
 * crash with the listener's start, crash and end callbacks. install must run before any crash,
 * since uncaughtException uses both the listener and the handler it saved. When onCrash returns
 * false, the saved handler gets the exception.
 */
package com.live.common.crash;

/**
 * 全局异常捕捉器，安装后替换默认的异常处理器。<br>
 * 系统在崩溃时 调用listener.onCrashStart(); listener.onCrash(thread, ex); listener.onCrashEnd();<br>
 * onCrash返回false时，再交给安装前的默认异常处理器处理。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	// 系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler defaultHandler;
	
	private static CrashHandler instance = new CrashHandler();
	
	// 崩溃后的监听
	private CrashListener listener;

	private CrashHandler() {
	}

	/** 
     * 获取CrashHandler实例 ,单例模式
     */  
    public static synchronized CrashHandler getInstance() {
    	if (instance == null) {
    		return new CrashHandler();
    	}
        return instance;  
    } 
    
    /**
     * 安装CrashHandler
     * @param listener
     */
    public void install(CrashListener listener) {
    	// The previous default is saved before it is replaced, so crashes the listener declines
    	// can be passed on.
    	defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    	Thread.setDefaultUncaughtExceptionHandler(this);
        this.listener = listener;
    }
    
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
    	listener.onCrashStart();
		boolean result = listener.onCrash(thread, ex);
		listener.onCrashEnd();
		// onCrashEnd has already run before control goes to the saved handler.
		if (!result) {
			//如果用户没有处理则让系统默认的异常处理器来处理
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
