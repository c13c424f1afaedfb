/*
 * Checks that the browser sends RecordLoginLog once per start and AddApp once per install, and
 * neither until Stub hands out a session id. The file useAppli.bin appears once AddApp is done, so
 * a second page load and a later start send only the login log.
 */
package jp.co.bririnix.android.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import jp.co.bririnix.host.AppHost;
import jp.co.bririnix.host.Stub;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login log once per start and the usage log once per install, when a session id is known. */
@RunWith(RobolectricTestRunner.class)
public class StartLogsTest {

	@Test
	public void loginLogPerStartUsageLogOnce() throws Exception {
		AppHost host = new AppHost();
		Stub.start();
		Stub.reset();
		// An empty session means Stub gives no id, so neither log may be sent yet.
		Stub.set("session", "");
		BrowserActivity browser = host.startApp(new Intent(Intent.ACTION_MAIN));
		host.run(300);
		assertEquals(0, Stub.count("RecordLoginLog")); // no session id yet
		assertEquals(0, Stub.count("AddApp"));

		Stub.set("session", "sess0002");
		browser.loadUrlWithConnectAppId("https://portal.example/index.php?branchId=Top");
		File flag = new File(browser.getFilesDir(), "useAppli.bin");
		assertTrue(host.runUntil(() -> flag.exists(), 60000));
		// A second page in the same start must not repeat either log.
		browser.loadUrlWithConnectAppId("https://portal.example/index.php?branchId=Mypage");
		host.run(500);
		assertTrue(Stub.log().contains("RecordLoginLog} {connect_app_id=1001, connect_session_id=sess0002}"));
		assertTrue(Stub.log().contains("AddApp} {connect_session_id=sess0002, connect_app_id=1001}"));
		assertEquals(1, Stub.count("RecordLoginLog"));
		assertEquals(1, Stub.count("AddApp"));

		// the next start (a new process): the login log again, the usage log not
		new AppHost().startApp(new Intent(Intent.ACTION_MAIN));
		assertTrue(host.runUntil(() -> Stub.count("RecordLoginLog") == 2, 60000));
		host.run(500);
		// The useAppli.bin kept from the first start stops a second AddApp.
		assertEquals(1, Stub.count("AddApp"));
	}
}
