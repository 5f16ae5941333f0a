/*
 * Stand-in for the JPush push-service library: JPushInterface as the app calls it. It records
 * whether debug mode is on and whether the service was started, and logs; it opens no connection.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
	private static final String TAG = "JPush";

	private static boolean debugMode;
	private static boolean initialised;
	private static String packageName;

	public static void setDebugMode(boolean enable) {
		debugMode = enable;
		Log.i(TAG, "debug mode " + (enable ? "on" : "off"));
	}

	public static void init(Context context) {
		if (initialised) {
			if (debugMode)
				Log.d(TAG, "already initialised for " + packageName);
			return;
		}
		packageName = context.getPackageName();
		initialised = true;
		if (debugMode)
			Log.d(TAG, "initialised for " + packageName + " (no push server on this host)");
		else
			Log.i(TAG, "initialised");
	}
}
