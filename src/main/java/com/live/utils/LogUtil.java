/*
 * Static info, warning and error logging calls that take a tag and a message; each body is empty.
 */
package com.live.utils;

/**
 * 日志工具类
 **/
public class LogUtil {

	public static void logInfo(String tag, String info) {
	}

	public static void logWarning(String tag, String info) {
	}

	public static void logError(String tag, String info) {
	}

}
