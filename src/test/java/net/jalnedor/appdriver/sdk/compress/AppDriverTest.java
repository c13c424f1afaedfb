/*
 * Checks the analytics sessions of AppDriverLogEvent through LocalFileStore, and that the
 * promotion layout updates its views when a page finishes. Session files are written off the test
 * thread, so both await helpers poll every 20 ms, up to 250 times (about five seconds). They wait
 * for the session list to grow, or for a session's file to be complete and end with a given event.
 * Each session test first calls stopSession, so a session left open elsewhere does not add to its
 * counts.
 */
package net.jalnedor.appdriver.sdk.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalnedor.appdriver.sdk.AppDriverLogEvent;
import net.jalnedor.appdriver.sdk.AppDriverPromotionLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Analytics sessions kept in their files, and the promotion page's client.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDriverTest {

	/** Waits for the log tasks until the session's file ends with the event; returns its events. */
	private static JSONArray awaitEvents(Context context, String sid, String lastEvent) throws Exception {
		for (int i = 0; i < 250; i++) {
			String data = LocalFileStore.loadData(context, sid);
			// A file that does not yet end with ]} is taken as still being written and is read
			// again later.
			if (data != null && data.endsWith("]}")) {
				JSONArray events = new JSONObject(data).getJSONArray("events");
				// Only the last event's name is compared; callers check the event count
				// themselves.
				if (events.getJSONObject(events.length() - 1).getString("name").equals(lastEvent)) {
					return events;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("session " + sid + " has no " + lastEvent);
	}

	private static List awaitSessionIds(Context context, int count) throws Exception {
		// Returns the list as it stands when time runs out; callers then assert its size.
		for (int i = 0; i < 250 && LocalFileStore.getSessionIdList(context).size() < count; i++) {
			Thread.sleep(20);
		}
		return LocalFileStore.getSessionIdList(context);
	}

	@Test
	public void sessionsKeepTheirEventsInFiles() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppDriverLogEvent.stopSession();
		Map params = new HashMap();
		params.put("item", "sword");

		AppDriverLogEvent.startSession(context);
		AppDriverLogEvent.logEvent("Buy", params);
		AppDriverLogEvent.stopSession();
		List ids = awaitSessionIds(context, 1);
		assertEquals(1, ids.size());
		String first = (String) ids.get(0);
		JSONArray events = awaitEvents(context, first, "Session Stop");
		// Three events: Session Start, Buy with its params, Session Stop.
		assertEquals(3, events.length());
		assertEquals("Session Start", events.getJSONObject(0).getString("name"));
		assertEquals("sword", events.getJSONObject(1).getJSONObject("params").getString("item"));
		// SITE_ID from the manifest
		assertEquals("1001", new JSONObject(LocalFileStore.loadData(context, first)).getString("site_id"));

		// a later session is added to the list; the first one's id and file stay
		AppDriverLogEvent.startSession(context);
		AppDriverLogEvent.stopSession();
		ids = awaitSessionIds(context, 2);
		assertEquals(2, ids.size());
		assertEquals(first, ids.get(0));
		// A session with no logged event holds only its start and stop.
		assertEquals(2, awaitEvents(context, (String) ids.get(1), "Session Stop").length());
		assertEquals(3, awaitEvents(context, first, "Session Stop").length());
	}

	@Test
	public void aStartWithoutMetaDataFailsQuietlyAndALaterStartWorks() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppDriverLogEvent.stopSession();
		// The package's metadata is removed only around the first start and put back in finally,
		// so the second start reads it again.
		ApplicationInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
		Bundle metaData = info.metaData;
		info.metaData = null;
		try {
			// This start must not throw and must leave no session, so the later start makes the
			// only id.
			AppDriverLogEvent.startSession(context);
		} finally {
			info.metaData = metaData;
		}
		AppDriverLogEvent.startSession(context);
		AppDriverLogEvent.stopSession();
		List ids = awaitSessionIds(context, 1);
		assertEquals(1, ids.size());
		JSONArray events = awaitEvents(context, (String) ids.get(0), "Session Stop");
		assertEquals(2, events.length());
		assertEquals("Session Start", events.getJSONObject(0).getString("name"));
	}

	@Test
	public void promotionPageFinishedHidesLoadingAndShowsTitle() {
		AppDriverPromotionLayout layout = new AppDriverPromotionLayout(RuntimeEnvironment.getApplication());
		WebView web = AppDriverPromotionLayout.getWebView(layout);
		// Set before loadUrl so that the load calls the client's page callbacks; idling then runs
		// anything those callbacks posted.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		web.loadUrl("http://promo.example/page");
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.GONE, AppDriverPromotionLayout.getLoadingView(layout).getVisibility());
		String title = AppDriverPromotionLayout.getTitleView(layout).getText().toString();
		assertTrue(title.length() > 0);
		// The title view must show the WebView's own title, and that title must not be empty.
		assertEquals(web.getTitle(), title);
	}
}
