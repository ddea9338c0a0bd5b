/*
 * Wraps android.util.Log so that every level writes only when BuildConfig.DEBUG is true. Callers
 * still build their message strings in release builds; only the output is skipped.
 */
package com.solrifen.cnas.phone.util;

import android.util.Log;

import com.solrifen.cnas.phone.BuildConfig;

/**
 * 日志工具：只在调试版本输出
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, msg);
		}
	}
}
