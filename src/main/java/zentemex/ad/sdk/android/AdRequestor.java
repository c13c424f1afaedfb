/*
 * Builds and sends an ad request: requestAd checks permissions and gathers the advertiser id, a
 * device identifier, the user agent, the IP and extra parameters. It signs them with an MD5 of the
 * API key and the current time, then posts the form-encoded string through a connector from
 * AdProxyConnectorFactory. A non-empty response is split on spaces and handed, with the layout
 * arguments, to AdProxy.create. md5 and toHex turn strings into hex digests, and
 * extend_request_param appends each optional field. The permission flags and marketInfo are
 * static, so they persist across calls.
 */
package zentemex.ad.sdk.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;

/**
 * Ad Request handler class
 * 
 */
final class AdRequestor {

	private static String apiUrl = "https://api.ads.example/webapi";
	/**
	 * Refreshed from the caller's permissions on every requestAd call, then passed to
	 * MasAdManager.
	 */
	private static boolean accessNetworkState = false;
	private static boolean readPhoneState = false;
	/**
	 * Becomes "a" when no activity resolves the market intent and an empty string otherwise; once
	 * it is non-null it is never recomputed.
	 */
	private static String marketInfo = null;

	/**
	 * Rejects null or empty input with IllegalArgumentException; the bytes are taken in the
	 * platform default charset.
	 */
	static private String md5(String s) {
		if (s == null || s.length() == 0) {
			throw new IllegalArgumentException("String to encript cannot be null or zero length");
		}
		byte[] digest = null;
		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.update(s.getBytes());
			digest = algorithm.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return toHex(digest);
	}

	/**
	 * Each byte is masked to 0-255 and written as two lowercase hex digits, e.g. byte -1 gives
	 * "ff" and 10 gives "0a", so a 16-byte MD5 digest yields 32 characters.
	 */
	private static String toHex(byte[] bytes) {
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			if ( (0xFF & bytes[i]) < 0x10 ) {
				hexString.append("0" + Integer.toHexString((0xFF & bytes[i])));
			} else {
				hexString.append(Integer.toHexString(0xFF & bytes[i]));
			}
		}
		return hexString.toString();
	}

	/**
	 * Requests an ad from the server.
	 * 
	 * @param context Context which uses the ad.
	 * @return Ad from server or null if there was a problem requesting an ad.
	 * @throws JSONException 
	 */
	static AdProxy requestAd(AdProxy.Delegate delegate, Context context, int adSpace, int testFlag, int orientation, AdContainer adContainer, int deviceIDType) throws JSONException {

		// Without the INTERNET permission no request is attempted and null is returned, the same
		// result as any other failure.
		if (context.checkCallingOrSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_DENIED) {
			Log.e("AdRequestor", "INTERNET Permission missing in manifest");
			return null;
		}
		accessNetworkState = context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_DENIED;
		readPhoneState = context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_DENIED;

		Log.d("AdRequestor", "Ad Request");

		StringBuilder params = new StringBuilder();
		String ip = null;
		String aid = MasAdManager.getADID(context);
		String uid = null;
		String userAgent = MasAdView.getUserAgent();
		String time = null;
		String type = "android";


		// A null address falls back to the loopback address, which also feeds the fallback uid
		// below.
		if (MasAdManager.getIpAddress(context) != null) {
			ip = MasAdManager.getIpAddress(context);
		} else {
			ip = "127.0.0.1";
		}

		String param = MasAdManager.getParams(context, accessNetworkState);

		// The time is in whole seconds, and the key hashes the API key followed by that same time
		// string, e.g. API key "k" at time 100 hashes "k100".
		time = Long.toString(System.currentTimeMillis() / 1000);
		String key = AdRequestor.md5(MasAdManager.getAPIKEY(context) + time);

		// The uid is chosen in priority order: the Android id (type android_id), then the device
		// id (android_did), else an MD5 of user agent plus IP (android_oid).
		if (MasAdManager.getAndroidId(context) != null) {
			uid = MasAdManager.getAndroidId(context);
			type = "android_id";
		}

		if (uid == null && MasAdManager.getDeviceId(context , readPhoneState) != null) {
			uid = MasAdManager.getDeviceId(context , readPhoneState);
			type = "android_did";
		}
		if (uid == null) {
			// ip is never null here, and a null user agent concatenates as "null", so md5 never
			// receives an empty string.
			uid = AdRequestor.md5(userAgent + ip);
			type = "android_oid";
		}

		// aid is the first field and is appended as it is, without the URL encoding or the empty
		// check that the other fields get.
		params.append("aid").append("=").append(aid);

		extend_request_param(params, "uid", uid);
		extend_request_param(params, "type", type);
		extend_request_param(params, "ua", userAgent);
		extend_request_param(params, "ip", ip);
		extend_request_param(params, "param", param);
		// Records once whether any activity can handle the market search intent
		if (marketInfo == null) {
			StringBuilder info = new StringBuilder();
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:jp.zentemex"));
			PackageManager pkgmgr = context.getPackageManager();
			List<ResolveInfo> list = pkgmgr.queryIntentActivities(marketIntent, 0x0001001b);
			if (list == null || list.size() == 0) {
				if (info.length() > 0) {
					info.append(",");
				}
				info.append("a");
			}

			marketInfo = info.toString();
		}
		extend_request_param(params, "time", time);
		extend_request_param(params, "key", key);

		Log.d("AdRequestor", params.toString());
		final String params_str = params.toString();
		// The same encoded string that is logged is handed to the connector along with the API URL
		// and the Android id.
		AdProxyConnector connector = 
			AdProxyConnectorFactory.create(apiUrl, null, MasAdManager.getAndroidId(context), null, 3000, null, params_str);
		Log.d("AdRequestor", "POST params:  " + params_str);
		boolean connect_result = connector.connect();
		String response = null;
		if (connect_result) {
			byte[] data = connector.getResponseData();
			response = new String(data);
		}

		Log.d("AdRequestor", "connect_result: " + connect_result + " / "  + response);

		if (!connect_result) {
			// request failed, abort
			return null;
		}

		// An empty body means no ad and is reported as null, the same as a failed connection.
		if (response.equals("")) {
			return null;
		}

		Log.d("AdRequestor", "Ad response: " + response);
		// Both the whole response and its space-separated tokens go to AdProxy.create.
		String[] lines = response.split(" ");

		return AdProxy.create(delegate, response, lines, adSpace, testFlag, orientation, adContainer);
	}

	/**
	 * Null or empty values are skipped, so absent fields never appear. Key and value are
	 * URL-encoded as UTF-8, and an encoding error only logs and drops that one field.
	 */
	private static void extend_request_param(StringBuilder params, String key, String value) {
		if (value != null && value.length() > 0) {
			try {
				params.append("&").append(URLEncoder.encode(key, "UTF-8"))
					.append("=").append(URLEncoder.encode(value, "UTF-8"));
				Log.d("AdRequestor", "    " + key + ": " + value);
			} catch (Exception e) {
				Log.e("AdRequestor", "exception caught in AdRequestor extend_request_param, " + e.getMessage());
			}
		}
	}

}
