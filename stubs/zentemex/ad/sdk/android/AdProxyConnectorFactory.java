package zentemex.ad.sdk.android;

/**
 * Stand-in for the zentemex ad SDK's connector factory. The stand-in's connector uses the URL, the
 * timeout and the POST parameters; the other arguments (which the app passes as null, and the
 * device id) are not needed by it.
 */
public class AdProxyConnectorFactory {
	public static AdProxyConnector create(String url, String userAgent, String deviceId, String cookie,
			int timeout, String contentType, String postParams) {
		return new AdProxyConnector(url, timeout, postParams);
	}
}
