package net.jalnedor.appdriver.sdk.compress;

import android.util.Log;

/**
 * Stand-in for the analytics SDK's file-store log: android.util.Log.
 */
public final class LogUtil {
	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void error(String tag, String msg, Throwable th) {
		Log.e(tag, msg, th);
	}
}
