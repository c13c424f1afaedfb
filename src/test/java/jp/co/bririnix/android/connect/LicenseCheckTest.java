/*
 * Runs StartActivity's licence check through LicenseActivity and LicenseManager and reads the
 * outcome from the messages StartActivity's handler receives. It also tests how
 * ProjectConfig.readFile parses the connectsdkcfg text that decides which checks run. start()
 * swaps the handler right after launch, so each message's what value lands in got instead of being
 * acted on.
 */
package jp.co.bririnix.android.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import jp.co.bririnix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * StartActivity -> LicenseActivity -> LicenseManager, and the connectsdkcfg parsing it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {

	private final AppHost host = new AppHost();
	private final List<Integer> got = new ArrayList<>();

	private StartActivity start() {
		StartActivity start = host.launch(StartActivity.class, new Intent());
		// Collecting what in got lets a test tell the message 0 seen on success from no message at
		// all.
		start._handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(msg.what);
			}
		};
		return start;
	}

	@Test
	public void defaultConfigIsLicensedAtOnce() throws Exception {
		StartActivity start = start();
		assertTrue(host.runUntil(() -> !got.isEmpty(), 3000));
		String screens = host.screens.toString();
		// LicenseActivity shows a progress dialog and finishes, leaving StartActivity on top and
		// not finishing.
		assertTrue(screens, screens.contains("[finished] LicenseActivity") && screens.contains("[dialog] (spinner)"));
		assertTrue(LicenseManager.getInstance().isLicensed());
		assertEquals(start, host.top());
		assertFalse(start.isFinishing());
		assertEquals(List.of(0), got);
		assertEquals(null, AppHost.alert());
	}

	@Test
	public void auSmartPassRefusedShowsErrorAndOkFinishes() throws Exception {
		// Switches the au smart pass check on, which in this environment ends in a refusal.
		ProjectConfig.readFile("GOOGLE_ACCOUNT=ON, PUSH_NOTIFICATION=ON, APPLICATION_FOOTER=ON, LVL_CHECK=OFF, AU_SMART_PASS=ON");
		StartActivity start = start();
		assertTrue(host.runUntil(() -> AppHost.alert() != null, 3000));
		String screens = host.screens.toString();
		assertTrue(screens, screens.contains("[finished] LicenseActivity") && screens.contains("[dialog] (spinner) au one Market\nライセンス認証を行っています。"));
		LicenseManager lm = LicenseManager.getInstance();
		assertFalse(lm.isLicensed());
		// A refusal leaves the manager neither licensed nor marked for retry, and no handler
		// message is sent.
		assertFalse(lm.isRetry());
		AlertDialog dlg = AppHost.alert();
		assertEquals("認証エラー(0:0): AUスマートパスのライセンス認証に失敗しました\n [OK]", AppHost.describe(dlg));
		assertTrue(got.isEmpty());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the click's handling, which finishes StartActivity.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(start.isFinishing());
	}

	@Test
	public void configSeparatorsAndStrictBooleans() {
		// Set opposite to what the text says, so that the asserts below prove the text overwrote
		// them.
		ProjectConfig.ENABLE_LVL_CHECK = true;
		ProjectConfig.ENABLE_PUSH_NOTIFICATION = false;
		// Keys are split on spaces, colons, semicolons, angle brackets, tabs, commas and newlines.
		// Upper-case TRUE and YES switch a flag on, while True and on leave it off, and the
		// unknown FOO changes none of the asserted flags.
		ProjectConfig.readFile("FOO=ON GOOGLE_ACCOUNT:off;PUSH_NOTIFICATION<TRUE>\tAPPLICATION_FOOTER = YES ,LVL_CHECK=True\nAU_SMART_PASS=on");
		assertFalse(ProjectConfig.ENABLE_GOOGLE_ACCOUNT);
		assertTrue(ProjectConfig.ENABLE_PUSH_NOTIFICATION);
		assertTrue(ProjectConfig.ENABLE_APPLICATION_FOOTER);
		assertFalse(ProjectConfig.ENABLE_LVL_CHECK);
		assertFalse(ProjectConfig.ENABLE_AU_SMART_PASS);
	}

	@Test
	public void configKeyWithoutValueKeepsEarlierKeysAndIsReadOnce() {
		// LVL_CHECK at the end has no value and ends up false, while the two keys before it still
		// take effect.
		ProjectConfig.readFile("GOOGLE_ACCOUNT=false, AU_SMART_PASS=ON, LVL_CHECK");
		assertFalse(ProjectConfig.ENABLE_GOOGLE_ACCOUNT);
		assertTrue(ProjectConfig.ENABLE_AU_SMART_PASS);
		assertFalse(ProjectConfig.ENABLE_LVL_CHECK);
		// A second readFile leaves both values as the first call set them.
		ProjectConfig.readFile("GOOGLE_ACCOUNT=ON, AU_SMART_PASS=OFF");
		assertFalse(ProjectConfig.ENABLE_GOOGLE_ACCOUNT);
		assertTrue(ProjectConfig.ENABLE_AU_SMART_PASS);
	}
}
