package zentemex.ad.sdk.android;

/**
 * Stand-in for the zentemex ad SDK's ad: built from the ad server's answer, which is the ad's click
 * URL and image URL separated by a space.
 */
public class AdProxy {

	/** Stand-in for the owner of an ad (the ad view). */
	public interface Delegate {
	}

	final String clickUrl;
	final String imageUrl;

	private AdProxy(String clickUrl, String imageUrl) {
		this.clickUrl = clickUrl;
		this.imageUrl = imageUrl;
	}

	/** Returns null when the answer does not hold both URLs. */
	static AdProxy create(Delegate delegate, String response, String[] lines, int adSpace, int testFlag,
			int orientation, AdContainer adContainer) {
		if (lines.length < 2) {
			return null;
		}
		return new AdProxy(lines[0].trim(), lines[1].trim());
	}
}
