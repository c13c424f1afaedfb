/*
 * Runs the app from launch through the portal browser and back, using AppHost and the Stub server.
 * It covers the update check and its dialogs, the browser handing a session id to the game by the
 * back key or by a game page's URL, and the game asking the browser to open a page. Each test gets
 * a new host, and setUp starts and resets the Stub server; Stub.set and Stub.stop change what the
 * app receives.
 */
package jp.co.bririnix.eko_main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import jp.co.bririnix.android.connect.AppliActivity;
import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.ConnectSessionIdManager;
import jp.co.bririnix.android.connect.R;
import jp.co.bririnix.host.AppHost;
import jp.co.bririnix.host.Stub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start and update check, the portal browser's return to the game, the game opening a page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The portal page the browser loads after a normal start.
	 */
	private static final String LOGIN_TOP = "https://portal.example/index.php?branchId=Login&leafId=LoginTop";
	private final AppHost host = new AppHost();

	@Before
	public void setUp() throws Exception {
		Stub.start();
		Stub.reset();
	}

	private static WebView webview(BrowserActivity b) {
		return (WebView) b.findViewById(R.id.webview);
	}

	@Test
	public void firstStartOpensInvitePageThenStartReachesLoginTop() throws Exception {
		host.launch(Eko.class, new Intent(Intent.ACTION_MAIN));
		// A first start ends every activity and leaves one outside intent whose data carries
		// SiteID=30.
		assertTrue(host.runUntil(() -> host.top() == null, 60000));
		assertTrue(host.external.get(0).getDataString().contains("SiteID=30"));

		BrowserActivity browser = host.startApp(new Intent(Intent.ACTION_MAIN));
		assertEquals(LOGIN_TOP, shadowOf(webview(browser)).getLastLoadedUrl());
		// The next start reaches the browser on LOGIN_TOP after a version check that sends the app
		// id and version.
		assertTrue(Stub.log().contains("GET update.example/eko/ep1/tw/v/ {app_id=1001, t=0, app_ver=001.0002}"));
	}

	@Test
	public void otherVersionShowsUpdateDialogAndOpensUpdateUrl() throws Exception {
		// A server version different from the app's brings up the update dialog.
		Stub.set("version", "002.0000");
		host.launch(Eko.class, new Intent(Intent.ACTION_MAIN));
		assertTrue(host.runUntil(() -> AppHost.alert() != null, 60000));
		AlertDialog dialog = AppHost.alert();
		assertEquals("新しいバージョンがあります。アップデートしますか？ [アップデート] [終了]", AppHost.describe(dialog));

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> host.top() == null, 60000));
		// Update ends the app and hands the store page to an outside intent.
		assertEquals("market://details?id=jp.co.bririnix.eko_cb", host.external.get(0).getDataString());
	}

	@Test
	public void serverDownShowsRetryEndAndEndFinishesTheApp() throws Exception {
		// Stopped for this test only; finally restarts it so later tests find it running.
		Stub.stop();
		try {
			host.launch(Eko.class, new Intent(Intent.ACTION_MAIN));
			assertTrue(host.runUntil(() -> AppHost.alert() != null, 60000));
			AlertDialog dialog = AppHost.alert();
			assertEquals("通信エラーが発生しました。 [リトライ] [終了]", AppHost.describe(dialog));
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			assertTrue(host.runUntil(() -> host.top() == null, 60000));
			// End finishes the app without opening anything outside.
			assertTrue(host.external.isEmpty());
		} finally {
			Stub.start();
		}
	}

	@Test
	public void backKeyReturnsSessionIdFromCookieToTheGame() throws Exception {
		Stub.set("session", "sess42");
		host.startApp(new Intent(Intent.ACTION_MAIN));
		Eko eko = host.all(Eko.class).get(0);

		host.back();
		host.runUntil(() -> host.top() == eko, 30000);
		// isPushBackKey is static and stays set after the return.
		assertTrue(BrowserActivity.isPushBackKey);
		assertEquals("sess42", eko.getConnectSessionId());
		// No Appli activity is started on the way back, and the game keeps running.
		assertTrue(host.all(Appli.class).isEmpty());
		assertTrue(!eko.isFinishing());
	}

	@Test
	public void sessionFromTheBrowserOutlastsLeavingAndReturning() throws Exception {
		// an activity of the connect part, started with the session id it had before
		AppliActivity appli = host.launch(AppliActivity.class, new Intent().putExtra("connectBtoASessionId", "old"));
		appli.startBrowserActivity(null);
		// Waits for the browser to be on top and for the session manager to hold an id.
		assertTrue(host.runUntil(() -> host.top() instanceof BrowserActivity && ConnectSessionIdManager.getInstance().hasSessionId(), 30000));
		host.back();
		assertTrue(host.runUntil(() -> host.top() == appli, 30000));
		// sess0001 replaces the old extra once the browser returns.
		assertEquals("sess0001", appli.getConnectSessionId());

		// The session must survive leaving the activity and returning to it.
		host.leaveAndReturn();
		assertEquals("sess0001", appli.getConnectSessionId());
	}

	@Test
	public void gameTopPageEndsBrowserWithBootParams() throws Exception {
		Stub.set("session", "sess7");
		BrowserActivity browser = host.startApp(new Intent(Intent.ACTION_MAIN));
		Eko eko = host.all(Eko.class).get(0);
		WebView w = webview(browser);
		String top = "http://game.example/rpgk/index.php?branchId=Profile&leafId=MyPage";

		// shouldOverrideUrlLoading returns true for a game top page, and the browser then ends.
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, top + "&connect_app_id=1001&jump_id=6"));
		host.runUntil(() -> host.top() == eko, 30000);
		assertEquals("sess7", eko.getConnectSessionId());
		// The boot params are the page URL's query, without scheme, host and path.
		assertEquals("branchId=Profile&leafId=MyPage&connect_app_id=1001&jump_id=6", eko.getEventPageUrl());
	}

	@Test
	public void backWithoutSessionFinishesTheGameToo() throws Exception {
		Stub.set("session", "");
		host.startApp(new Intent(Intent.ACTION_MAIN));
		host.back();
		// Back with an empty session ends the game as well as the browser.
		assertTrue(host.runUntil(() -> host.top() == null, 30000));
	}

	@Test
	public void gameOpensPageInTheBrowserAndGetsItsSessionBack() throws Exception {
		host.startApp(new Intent(Intent.ACTION_MAIN));
		Eko eko = host.all(Eko.class).get(0);
		host.back();
		host.runUntil(() -> host.top() == eko, 30000);

		// Jump id 13, character id 4242 and max level 12, as the loaded URL and getMaxCharaLevel
		// show.
		eko.onBrowser(new int[] {13, 4242, 12});
		assertTrue(host.runUntil(() -> host.top() instanceof BrowserActivity, 60000));
		BrowserActivity browser = (BrowserActivity) host.top();
		assertEquals("http://game.example/rpgk/index.php?branchId=Profile&leafId=PlayLogView&cid=4242&connect_app_id=1001&jump_id=13",
				shadowOf(webview(browser)).getLastLoadedUrl());
		assertEquals(12, browser.getMaxCharaLevel(null));
		// The page is requested exactly once.
		assertTrue(host.runUntil(() -> Stub.count("GET game.example/rpgk/index.php {branchId=Profile, leafId=PlayLogView, cid=4242,") == 1, 30000));

		// back from the game's page (no portal cookie there): the game gets the session the app holds and keeps running
		host.back();
		assertTrue(host.runUntil(() -> host.top() == eko, 30000));
		assertEquals("sess0001", eko.getConnectSessionId());
		assertTrue(!eko.isFinishing());

		eko.onBrowser(new int[] {99});
		// Jump id 99 opens nothing, so after 500 ms the game is still on top.
		host.run(500);
		assertEquals(eko, host.top());
	}
}
