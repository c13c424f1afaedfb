/*
 * Builds the browser's options menu on a RoboMenu and selects its four items in turn. Reload and
 * the licence dialog come first, then back with a history to return to. Game top is last because
 * it finishes the activity and hands the session id and boot parameters to its caller in the
 * result intent.
 */
package jp.co.bririnix.android.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import jp.co.bririnix.host.AppHost;
import jp.co.bririnix.host.Stub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The browser's options menu (back, game top, reload, licence notice). */
@RunWith(RobolectricTestRunner.class)
public class BrowserMenuTest {

	@Test
	public void menuItemsDoWhatTheyName() throws Exception {
		AppHost host = new AppHost();
		Stub.start();
		Stub.reset();
		BrowserActivity browser = host.startApp(new Intent(Intent.ACTION_MAIN));
		ShadowWebView web = shadowOf(AppHost.findWebView(browser.getWindow().getDecorView()));
		Menu menu = new RoboMenu(browser);
		assertTrue(browser.onCreateOptionsMenu(menu));
		assertEquals(4, menu.size());
		assertEquals("戻る", menu.getItem(0).getTitle());

		browser.onOptionsItemSelected(menu.getItem(2));
		assertEquals(1, web.getReloadInvocations());

		browser.onOptionsItemSelected(menu.getItem(3));
		String notice = AppHost.describe(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(notice, notice.startsWith("オープンソースライセンス: このアプリは"));
		assertTrue(notice, notice.contains("Android Open Source Project") && notice.contains("Apache License"));

		// Gives the WebView a page to return to, so that the back item's goBack call can be
		// counted.
		web.setCanGoBack(true);
		browser.onOptionsItemSelected(menu.getItem(0));
		assertEquals(1, web.getGoBackInvocations());
		// Back also sets the static flag isPushBackKey, and the browser stays open.
		assertTrue(BrowserActivity.isPushBackKey);
		assertFalse(browser.isFinishing());

		browser.onOptionsItemSelected(menu.getItem(1));
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		Intent result = shadowOf(browser).getResultIntent();
		// The session from Stub (sess0001) and the MyPage boot parameters reach the caller through
		// these extras.
		assertEquals("sess0001", result.getStringExtra("connectBtoASessionId"));
		assertEquals("branchId=Profile&leafId=MyPage", result.getStringExtra("connectBtoABootParams"));
	}
}
