package net.jalnedor.appdriver.sdk.compress;

import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Stand-in for the analytics SDK's utilities: the modes from the manifest, its meta-data read as
 * text, and its log (debug lines only in develop mode).
 */
public final class SdkUtil {
	private static boolean developMode = false;
	static boolean testMode = false;

	public static void setDevelopMode(Boolean mode) {
		developMode = mode.booleanValue();
	}

	public static void setTestMode(Boolean mode) {
		testMode = mode.booleanValue();
	}

	/** The value as text (a number in the manifest comes as a number), or null when missing. */
	public static String getMetaDataString(ApplicationInfo info, String key) {
		Object value = info.metaData == null ? null : info.metaData.get(key);
		return value == null ? null : value.toString();
	}

	public static void debug(String tag, String msg) {
		if (developMode) {
			Log.d(tag, msg);
		}
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void error(String tag, String msg, Throwable th) {
		Log.e(tag, msg, th);
	}
}
