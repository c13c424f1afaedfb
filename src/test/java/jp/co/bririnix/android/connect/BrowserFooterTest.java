/*
 * Checks the footer the browser asks Stub for with GetCommonFooterData once a page finishes: its
 * buttons, badges and lock images, the link a tap loads, and the retry after a failed request.
 * setUp turns the footer on and clears Stub before each test. open() launches the browser and
 * waits until the first button shows an image. img and badge read back what the ImageViews show,
 * so every assertion compares drawable resource ids. Stub settings made before open() shape the
 * first footer answer.
 */
package jp.co.bririnix.android.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;

import jp.co.bririnix.host.AppHost;
import jp.co.bririnix.host.Stub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The footer fetched from the stand-in when a page finishes, its badges, locks and retry. */
@RunWith(RobolectricTestRunner.class)
public class BrowserFooterTest {

	private final AppHost host = new AppHost();
	private BrowserActivity browser;

	@Before
	public void setUp() throws Exception {
		Stub.start();
		Stub.reset();
		ProjectConfig.ENABLE_APPLICATION_FOOTER = true;
	}

	private void open() throws Exception {
		// Fixes the level sent with the request, which the first test's log assertion expects as
		// max_character_level=0.
		BrowserActivity.setMaxCharaLevel(0);
		browser = host.launch(BrowserActivity.class, new Intent());
		// An image on the first button is the sign that the footer answer has arrived and been
		// applied; up to 60 seconds are allowed.
		assertTrue(host.runUntil(() -> img(R.id.footerButton1) != 0, 60000));
	}

	/** The resource an ImageView shows, or 0 when hidden or empty. */
	private int img(int id) {
		ImageView v = (ImageView) browser.findViewById(id);
		// A hidden view counts as empty, so an expected 0 covers both a hidden badge and one
		// without an image.
		return v.getVisibility() != View.VISIBLE || v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private int[] badge(int n) {
		// Relies on each footer's badge ids following footerBadge1_1 in steps of four, of which
		// three are read: badge(3) reads footerBadge1_1 + 8, + 9 and + 10. These are the base
		// image, the units digit and the tens digit, so 47 gives icon_7 then icon_4.
		int b = R.id.footerBadge1_1 + 4 * (n - 1);
		return new int[] {img(b), img(b + 1), img(b + 2)};
	}

	@Test
	public void finishedPageShowsFooterAndTapLoadsLink() throws Exception {
		open();
		assertTrue(Stub.log().contains("leafId=GetCommonFooterData"));
		assertTrue(Stub.log().contains("connect_session_id=sess0001, max_character_level=0, login_count=1"));
		assertEquals(View.VISIBLE, browser.findViewById(R.id.layout_iconlink).getVisibility());
		assertEquals(R.drawable.button_game, img(R.id.footerButton1));
		assertEquals(R.drawable.button_collection, img(R.id.footerButton5));
		assertEquals(R.drawable.subiconlink_106_lock, img(R.id.footerButton6));
		// marks: none, 0x8001 new, 0x5 one digit, 0x2F = 47 two digits, 0x8000 alert
		assertEquals(0, badge(1)[0]);
		assertEquals(R.drawable.icon_new, badge(2)[0]);
		assertEquals(R.drawable.icon_base01, badge(3)[0]);
		assertEquals(R.drawable.icon_5, badge(3)[1]);
		assertEquals(R.drawable.icon_base02, badge(4)[0]);
		assertEquals(R.drawable.icon_7, badge(4)[1]);
		assertEquals(R.drawable.icon_4, badge(4)[2]);
		assertEquals(R.drawable.icon_alert, badge(5)[0]);

		WebView web = AppHost.findWebView(browser.getWindow().getDecorView());
		// A tap on the second button loads its link in the page view, checked through the shadow's
		// last loaded URL.
		browser.findViewById(R.id.footerButton2).performClick();
		assertEquals("http://game-sp.portal.example/rpgk/index.php?branchId=Profile&leafId=MyPage&connect_app_id=1001",
				shadowOf(web).getLastLoadedUrl());
		// a page asked for by a link tells the portal through a cookie that the app shows the footer
		String link = "https://portal.example/index.php?branchId=Top";
		// Calls the client directly, as the WebView would for a link, so the cookie is set without
		// a real load.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
		assertTrue(CookieManager.getInstance().getCookie(link).contains("webfoot=1"));
	}

	@Test
	public void marksCountsAndLocks() throws Exception {
		// 0x63 is 99, the largest two-digit count, so both digit images show 9; 0x64 is 100 and
		// gets no badge at all.
		Stub.set("footer.mark1", "0x63");
		Stub.set("footer.mark2", "0x64");
		Stub.set("footer.mark3", "0x8004");
		// 0x1 gives a one-digit badge: base01 with units digit 1 and the tens image left empty.
		Stub.set("footer.mark4", "0x1");
		Stub.set("footer.img4", "108");
		Stub.set("footer.img5", "9");
		// Button six gets the string null as its link; the assertions below expect it locked, with
		// its 0x8000 mark not drawn.
		Stub.set("footer.url6", "null");
		Stub.set("footer.mark6", "0x8000");
		open();
		assertEquals(R.drawable.icon_9, badge(1)[1]);
		assertEquals(R.drawable.icon_9, badge(1)[2]);
		assertEquals(0, badge(2)[0]); // 100: past two digits
		assertEquals(0, badge(3)[0]); // special mark without an image
		assertEquals(R.drawable.icon_base01, badge(4)[0]);
		assertEquals(R.drawable.icon_1, badge(4)[1]);
		assertEquals(0, badge(4)[2]);
		assertEquals(R.drawable.button_event, img(R.id.footerButton4));
		assertEquals(R.drawable.button_error, img(R.id.footerButton5));
		// locked: lock image, no badge, a tap loads nothing
		assertEquals(R.drawable.subiconlink_106_lock, img(R.id.footerButton6));
		assertEquals(0, badge(6)[0]);
		View locked = browser.findViewById(R.id.footerButton6);
		// The URL loaded before the tap, so an unchanged value proves the locked button loaded
		// nothing.
		String before = shadowOf(AppHost.findWebView(browser.getWindow().getDecorView())).getLastLoadedUrl();
		locked.performClick();
		assertEquals(before, shadowOf(AppHost.findWebView(browser.getWindow().getDecorView())).getLastLoadedUrl());
	}

	@Test
	public void failedRequestRetriesOnce() throws Exception {
		// Stub fails the first footer request; a count of 2 means one retry, which succeeds
		// because open() still sees the first button's image.
		Stub.set("footer.fail", "1");
		open();
		assertEquals(2, Stub.count("GetCommonFooterData"));
		// two failures: one retry, then the footer keeps what it holds
		Stub.set("footer.fail", "2");
		Stub.set("footer.img1", "103");
		// A new page load triggers another footer request, and two failures take the count from 2
		// to 4.
		browser.loadUrlWithConnectAppId("https://portal.example/index.php?branchId=Top");
		assertTrue(host.runUntil(() -> Stub.count("GetCommonFooterData") == 4, 60000));
		// Half a second more shows no third attempt, and button one keeps button_game instead of
		// the image set for img1.
		host.run(500);
		assertEquals(4, Stub.count("GetCommonFooterData"));
		assertEquals(R.drawable.button_game, img(R.id.footerButton1));
	}

	@Test
	public void twoFailuresBeforeAnyDataLeaveNoEmptyFooter() throws Exception {
		Stub.set("footer.fail", "2");
		// Launched directly rather than through open(), which waits for a button image that never
		// arrives here.
		browser = host.launch(BrowserActivity.class, new Intent());
		assertTrue(host.runUntil(() -> Stub.count("GetCommonFooterData") == 2, 60000));
		host.run(500);
		// With no answer ever received, the whole footer bar stays hidden rather than showing
		// empty buttons.
		assertEquals(View.GONE, browser.findViewById(R.id.layout_iconlink).getVisibility());
	}
}
