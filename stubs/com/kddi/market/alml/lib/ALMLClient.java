package com.kddi.market.alml.lib;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the carrier licence library's client. The licence service is not rebuilt and always
 * refuses: bind answers -1 as when the carrier's market app is absent, and authorizeLicense never
 * reports success (it reports nothing).
 */
public class ALMLClient {

	public interface IALMLClientCallback {
		void onAuthorizeLicenseResult(int resultCode, String signedData, String signature, Map<String, Object> fixedStringParameterSet);
	}

	public int bind(Context context) {
		Log.i("ALMLClient", "bind -1 (market app absent)");
		return -1;
	}

	public void unbind() {
		Log.i("ALMLClient", "unbind");
	}

	public void authorizeLicense(String packageName, IALMLClientCallback callback, long cacheTime, String seed) {
		Log.i("ALMLClient", "authorizeLicense " + packageName + " (refused, no result)");
	}
}
