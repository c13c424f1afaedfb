/*
 * Exercises push handling end to end. The browser registers with the push service and posts
 * PushRegister. A message becomes a notification, and its tap posts the Push log and starts Eko
 * with the push id. The browser of that start then sends a single PushLogin. message builds the
 * payload the host delivers (JSON with noticeMessage and pushId, Base64-encoded), and waitSeen
 * polls Stub's log without stepping the host.
 */
package jp.co.bririnix.android.connect.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.ProjectConfig;
import jp.co.bririnix.android.connect.R;
import jp.co.bririnix.eko_main.Eko;
import jp.co.bririnix.host.AppHost;
import jp.co.bririnix.host.Stub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push (C2DM): registration id to the server, notification on a message, the tap's log and start,
 * the push-login log. The host plays the push service (its broadcasts).
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		Stub.start();
		Stub.reset();
		// the app's settings as it reads them at its start, so that a test may change one
		ProjectConfig.readFile(RuntimeEnvironment.getApplication().getString(R.string.connectsdkcfg));
	}

	private static String message(String text, String pushId) {
		String json = "{\"noticeMessage\":\"" + text + "\",\"pushId\":\"" + pushId + "\"}";
		// UTF-8 keeps the Japanese texts intact through the encoding.
		return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
	}

	/** The stand-in's log lines that contain a part. */
	private static String seen(String part) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String line : Stub.log().split("\n")) {
			if (line.contains(part)) {
				sb.append(line).append('\n');
			}
		}
		return sb.toString();
	}

	/** Waits for the stand-in to see a request (the host is not stepped meanwhile). */
	private static boolean waitSeen(String part) throws Exception {
		// At most 500 checks 20 ms apart, about ten seconds, before giving up.
		for (int i = 0; i < 500 && seen(part).isEmpty(); i++) {
			Thread.sleep(20);
		}
		return !seen(part).isEmpty();
	}

	@Test
	public void browserRegistersAndTheRegistrationIdReachesTheServer() throws Exception {
		host.launch(BrowserActivity.class, new Intent());
		// One step lets the browser ask the push service to register; the post to Stub follows.
		host.step();
		assertTrue(waitSeen("leafId=PushRegister"));
		assertTrue(host.screens.toString().contains("[push service] REGISTER sender=push@eko.example"));
		String post = seen("leafId=PushRegister");
		assertTrue(post, post.contains("registration_id=" + AppHost.PUSH_REGISTRATION_ID));
		assertTrue(post, post.contains("connect_app_id=1001"));
		// Only the key's presence is checked, since its value may be empty.
		assertTrue(post, post.contains("connect_session_id="));
	}

	@Test
	public void messageNotifiesTapLogsAndStartsTheAppWhoseBrowserPostsPushLoginOnce() throws Exception {
		// the user has started the app before (the invite page is behind them)
		RuntimeEnvironment.getApplication().getSharedPreferences("connectInvite", 0).edit().putString("isFirst", "false").commit();
		host.push(message("イベント開催中", "P1"));
		assertEquals(1, host.notifications().size());
		Notification n = host.notifications().get(0);
		assertEquals("イベント開催中", shadowOf(n).getContentText());

		host.tap(n);
		// The comma keeps leafId=Push from matching PushLogin and PushRegister lines.
		assertTrue(waitSeen("leafId=Push,"));
		assertTrue(seen("leafId=Push,"), seen("leafId=Push,").contains("push_id=P1"));
		Eko eko = host.all(Eko.class).get(0);
		// Eko receives the push id as an intent extra.
		assertEquals("P1", eko.getIntent().getStringExtra("push_id"));

		// the browser of this start: the portal's page sets the session cookie, then another page finishes
		assertTrue(host.runUntil(() -> host.top() instanceof BrowserActivity, 20000));
		assertTrue(waitSeen("leafId=PushLogin"));
		WebView web = AppHost.findWebView(host.top().getWindow().getDecorView());
		// Fires another page finish by hand; the single PushLogin line below shows it is not sent
		// again.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		host.run(300);
		String login = seen("leafId=PushLogin");
		assertEquals(login, 1, login.split("\n").length);
		assertTrue(login, login.contains("push_id=P1") && login.contains("connect_session_id=sess0001"));
		// No push id remains held once PushLogin has been sent.
		assertFalse(ProjectConfig.hasPushID());
	}

	@Test
	public void aSecondPushsTapReportsItsOwnPushId() throws Exception {
		host.push(message("一つ目", "P1"));
		host.push(message("二つ目", "P2"));
		// The last notification belongs to the second push.
		Notification n = host.notifications().get(host.notifications().size() - 1);
		assertEquals("二つ目", shadowOf(n).getContentText());
		// Sends the notification's PendingIntent as a tap would, and idling the main looper lets
		// its handling run.
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(waitSeen("leafId=Push,"));
		assertTrue(seen("leafId=Push,"), seen("leafId=Push,").contains("push_id=P2"));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Each notification keeps its own id, so the start carries P2, not the earlier P1.
		assertEquals("P2", started.getStringExtra("push_id"));
	}

	@Test
	public void withPushOffAMessageShowsNothingAndNoRegistrationIsAsked() throws Exception {
		// Turned off after setUp read the config, so only this test runs without push.
		ProjectConfig.ENABLE_PUSH_NOTIFICATION = false;
		host.push(message("表示されない", "P9"));
		assertTrue(host.notifications().isEmpty());
		host.launch(BrowserActivity.class, new Intent());
		host.run(300);
		// No registration is asked for when the browser starts.
		assertFalse(host.screens.toString().contains("REGISTER sender"));
	}
}
