package com.syrotro.xutils.util;

import android.util.Log;

/**
 * android.util.Log under the calling class's simple name as tag.
 */
public class LogUtils {

	public static void i(String msg) {
		Log.i(callerTag(), String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(callerTag(), String.valueOf(msg));
	}

	public static void e(String msg, Throwable tr) {
		Log.e(callerTag(), String.valueOf(msg), tr);
	}

	private static String callerTag() {
		// [0] is this method, [1] the LogUtils method, [2] its caller.
		String className = new Throwable().getStackTrace()[2].getClassName();
		return className.substring(className.lastIndexOf('.') + 1);
	}
}
