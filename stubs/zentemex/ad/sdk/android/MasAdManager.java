package zentemex.ad.sdk.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Stand-in for the zentemex ad SDK's manager: the app's ad id and API key (fixed values of the ad
 * server stand-in) and the device values that AdRequestor sends.
 */
public class MasAdManager {
	private static final String ADID = "1001";
	private static final String APIKEY = "stub-api-key";

	public static String getADID(Context context) {
		return ADID;
	}

	public static String getAPIKEY(Context context) {
		return APIKEY;
	}

	/** The stand-in does not know the device's address: null. */
	public static String getIpAddress(Context context) {
		return null;
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** Null without the READ_PHONE_STATE permission. */
	public static String getDeviceId(Context context, boolean readPhoneState) {
		if (!readPhoneState) {
			return null;
		}
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	/** Model and OS version, and the network type when the app may read it. */
	public static String getParams(Context context, boolean accessNetworkState) {
		String param = Build.MODEL + "," + Build.VERSION.RELEASE;
		if (accessNetworkState) {
			NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			param += "," + (info == null ? "none" : info.getTypeName());
		}
		return param;
	}
}
