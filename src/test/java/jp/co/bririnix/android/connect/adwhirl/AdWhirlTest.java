/*
 * Checks the AdWhirl banner the browser holds in layout_ad and the request its custom event sends
 * to the zentemex ad API, as read back from Stub's log. banner() takes the layout's only child.
 * md5 and field recompute and pick out the request's parameters, so the test can check how uid and
 * key are derived.
 */
package jp.co.bririnix.android.connect.adwhirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adwhirl.AdWhirlLayout;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.R;
import jp.co.bririnix.host.AppHost;
import jp.co.bririnix.host.Stub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import zentemex.ad.sdk.android.MasAdManager;
import zentemex.ad.sdk.android.MasAdView;

/**
 * The banner in the browser screen and the zentemex ad request behind its custom event.
 */
@RunWith(RobolectricTestRunner.class)
public class AdWhirlTest {

	private AppHost host;
	private BrowserActivity browser;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		Stub.start();
		Stub.reset();
		browser = host.launch(BrowserActivity.class, new Intent());
	}

	private AdWhirlLayout banner() {
		return (AdWhirlLayout) ((LinearLayout) browser.findViewById(R.id.layout_ad)).getChildAt(0);
	}

	private static String md5(String s) throws Exception {
		// Signum 1 reads the digest as a positive number, and %032x restores leading zeros, giving
		// 32 lowercase hex digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
	}

	private static String field(String log, String name) {
		// A name matches only after { or a space, so looking up id cannot match inside aid or uid;
		// the value runs to the next comma or closing brace.
		Matcher m = Pattern.compile("[{ ]" + name + "=([^,}]*)").matcher(log);
		assertTrue(name + " in " + log, m.find());
		return m.group(1);
	}

	@Test
	public void browserHoldsBannerUntilItEnds() throws Exception {
		LinearLayout ad = (LinearLayout) browser.findViewById(R.id.layout_ad);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals(1, ad.getChildCount());
		assertTrue(banner().adWhirlInterface instanceof AdWhirl);

		browser.finish();
		// One step runs the finish, after which the browser has hidden layout_ad and removed the
		// banner.
		host.step();
		assertEquals(View.GONE, ad.getVisibility());
		assertEquals(0, ad.getChildCount());
	}

	@Test
	public void customEventRequestsAdAndPinsItToBottom() throws Exception {
		AdWhirlLayout banner = banner();
		((AdWhirl) banner.adWhirlInterface).performZentemexAd();
		// The custom event was called directly instead of waiting for AdWhirl to pick it; up to
		// five seconds are allowed for the ad view to be added.
		assertTrue(host.runUntil(() -> banner.getChildCount() == 1, 5000));

		View adView = banner.getChildAt(0);
		assertTrue(adView instanceof MasAdView);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adView.getLayoutParams();
		assertEquals(RelativeLayout.TRUE, lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);

		// (?s) lets .* cross lines, so the whole log shrinks to the single POST line for the ads
		// API.
		String log = Stub.log().replaceAll("(?s).*(POST api\\.ads\\.example/webapi[^\n]*).*", "$1");
		assertTrue(log, log.startsWith("POST api.ads.example/webapi"));
		assertEquals(MasAdManager.getADID(browser), field(log, "aid"));
		assertEquals("127.0.0.1", field(log, "ip"));
		assertEquals(MasAdView.getUserAgent(), field(log, "ua"));
		// no android id or device id here: the uid is made from the user agent and the ip
		assertEquals("android_oid", field(log, "type"));
		assertEquals(md5(MasAdView.getUserAgent() + "127.0.0.1"), field(log, "uid"));
		// The key is the MD5 of the API key followed by the time sent in the same request, so it
		// is checked against that field rather than a clock.
		assertEquals(md5(MasAdManager.getAPIKEY(browser) + field(log, "time")), field(log, "key"));
	}

	@Test
	public void emptyAnswerFailsWithoutAd() throws Exception {
		// Stub answers the ad request with an empty body.
		Stub.set("ad", "");
		AdWhirlLayout banner = banner();
		((AdWhirl) banner.adWhirlInterface).performZentemexAd();
		assertTrue(host.runUntil(() -> ShadowLog.getLogsForTag("DEMO").size() > 0, 5000));

		// The failure reaches the listener, which logs under the DEMO tag, and no view is added.
		assertEquals("onFailedToReceiveAd TAG=MainView", ShadowLog.getLogsForTag("DEMO").get(0).msg);
		assertEquals(0, banner.getChildCount());
		assertTrue(Stub.log().contains("POST api.ads.example/webapi"));
	}
}
