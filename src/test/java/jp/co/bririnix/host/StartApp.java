/*
 * Runs the app once as a JUnit test. Order matters: the server is reset before the app starts, so
 * the log printed at the end holds only this run's requests. The optional push and game-page steps
 * run only after the launches have settled.
 */
package jp.co.bririnix.host;

import android.app.AlertDialog;
import android.content.Intent;

import jp.co.bririnix.eko_main.Eko;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (see README): starts the server stand-in, launches the manifest's launcher
 * activity and plays the host for a while, printing each screen and the app's log.
 * -Dstub.version=VER makes the stand-in serve another version; -Dstub.down=true leaves it stopped.
 * -Dpush.message=TEXT then has the push service deliver a message (push id "1") and the user tap its notification.
 * -Dgoogle.account=NAME puts a Google account with an auth token in the system's account manager before the start.
 * -Dgame.page=N[,ARG] then has the user go back to the game and the game open its page N (Eko.onBrowser(N, ARG));
 * the user answers yes to the dialog the browser shows (the purchase offer), or else goes back to the game again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Set before the host is made, so AppHost's constructor keeps the console instead of
		// opening target/app.log.
		ShadowLog.stream = System.out;
		if (Boolean.getBoolean("stub.down")) {
			Stub.stop();
		} else {
			Stub.start();
			Stub.reset();
			if (System.getProperty("stub.version") != null) {
				Stub.set("version", System.getProperty("stub.version"));
			}
		}
		AppHost host = new AppHost();
		String account = System.getProperty("google.account");
		if (account != null) {
			System.out.println("[account] " + account);
			// The token is the Base64 of token/ followed by the name, so each account name has its
			// own token.
			AppHost.addGoogleAccount(account, java.util.Base64.getEncoder().encodeToString(("token/" + account).getBytes("UTF-8")));
		}
		// run.millis, 6000 by default, bounds each wait below, so a run with every option waits
		// several times this.
		long millis = Long.getLong("run.millis", 6000);
		host.launch(Eko.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// the first start opens the invite page and ends the process; the user then starts the app again
		if (host.runUntil(() -> host.top() == null, millis)) {
			System.out.println("[user] starts the app again");
			host.launch(Eko.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
			host.run(millis);
		}
		if (System.getProperty("push.message") != null) {
			// The JSON carries pushId 1 and is Base64-encoded before it is pushed; the newest
			// notification, last in the list, is then tapped.
			String json = "{\"noticeMessage\":\"" + System.getProperty("push.message") + "\",\"pushId\":\"1\"}";
			host.push(java.util.Base64.getEncoder().encodeToString(json.getBytes("UTF-8")));
			if (!host.notifications().isEmpty()) {
				host.tap(host.notifications().get(host.notifications().size() - 1));
				host.run(millis);
			}
		}
		if (System.getProperty("game.page") != null) {
			openGamePage(host, System.getProperty("game.page"), millis);
		}
		System.out.println("[requests seen by the stand-in]");
		if (!Boolean.getBoolean("stub.down")) {
			System.out.println(Stub.log());
		}
	}

	private static void openGamePage(AppHost host, String page, long millis) throws InterruptedException {
		// The oldest Eko still on the stack; back is pressed on the activity above it until Eko is
		// on top.
		Eko eko = host.all(Eko.class).get(0);
		host.back();
		host.runUntil(() -> host.top() == eko, millis);
		System.out.println("[game] session=" + eko.getConnectSessionId() + ", opens page " + page);
		// A page of "3,5" becomes onBrowser with 3 and 5; a part that is not a number throws
		// NumberFormatException.
		eko.onBrowser(java.util.Arrays.stream(page.split(",")).mapToInt(Integer::parseInt).toArray());
		host.run(millis);
		AlertDialog offer = AppHost.alert();
		// With no alert on screen the user goes back instead; the last line reports whether Eko
		// ended.
		if (offer != null) {
			System.out.println("[user] taps " + offer.getButton(AlertDialog.BUTTON_POSITIVE).getText());
			offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		} else {
			host.back();
		}
		host.run(millis);
		System.out.println("[game] session=" + eko.getConnectSessionId() + (eko.isFinishing() ? ", ended" : ", running"));
	}
}
