package jp.co.bririnix.host;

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
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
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
		long millis = Long.getLong("run.millis", 6000);
		host.launch(Eko.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// the first start opens the invite page and ends the process; the user then starts the app again
		if (host.runUntil(() -> host.top() == null, millis)) {
			System.out.println("[user] starts the app again");
			host.launch(Eko.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
			host.run(millis);
		}
		if (System.getProperty("push.message") != null) {
			String json = "{\"noticeMessage\":\"" + System.getProperty("push.message") + "\",\"pushId\":\"1\"}";
			host.push(java.util.Base64.getEncoder().encodeToString(json.getBytes("UTF-8")));
			if (!host.notifications().isEmpty()) {
				host.tap(host.notifications().get(host.notifications().size() - 1));
				host.run(millis);
			}
		}
		System.out.println("[requests seen by the stand-in]");
		if (!Boolean.getBoolean("stub.down")) {
			System.out.println(Stub.log());
		}
	}
}
