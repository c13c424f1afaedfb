package zentemex.ad.sdk.android;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the zentemex ad SDK's connector: POSTs the request parameters to the ad server and
 * keeps the answer.
 */
public class AdProxyConnector {
	private final String url;
	private final int timeout;
	private final String postParams;
	private byte[] responseData;

	AdProxyConnector(String url, int timeout, String postParams) {
		this.url = url;
		this.timeout = timeout;
		this.postParams = postParams;
	}

	/** True when the server answered 200. */
	public boolean connect() {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			try {
				con.setConnectTimeout(timeout);
				con.setReadTimeout(timeout);
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = con.getOutputStream();
				out.write(postParams.getBytes("UTF-8"));
				out.close();
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}
				InputStream in = con.getInputStream();
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				in.transferTo(buf);
				in.close();
				responseData = buf.toByteArray();
				return true;
			} finally {
				con.disconnect();
			}
		} catch (Exception e) {
			Log.e("AdProxyConnector", "connect " + url + " " + e);
			return false;
		}
	}

	public byte[] getResponseData() {
		return responseData;
	}
}
