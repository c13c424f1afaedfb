package zentemex.ad.sdk.android;

/**
 * Stand-in for the zentemex ad SDK's listener: MasAdView calls it on the main thread with the result
 * of each request.
 */
public abstract class MasAdProxyListener {
	private final String tag;

	public MasAdProxyListener(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	public abstract void onReceiveAd(MasAdView adview);

	public abstract void onFailedToReceiveAd(MasAdView adview);

	public abstract void onReceiveRefreshedAd(MasAdView adview);

	public abstract void onFailedToReceiveRefreshedAd(MasAdView adview);
}
