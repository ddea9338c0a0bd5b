// Small working stand-in, written for this project, for the xUtils library's LogUtils
// (com.lidroid.xutils), since no registry serves that library.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

	private static final String TAG = "xUtils";

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, msg, tr);
	}
}
