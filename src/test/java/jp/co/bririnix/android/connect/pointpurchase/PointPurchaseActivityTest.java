/*
 * Drives the point-purchase screen end to end under Robolectric. setUp logs in on the portal,
 * waits until useAppli.bin has been written, and returns to the game. Each test then opens the
 * screen through the game's browser call, answers the dialogs by their text, and checks the
 * screen's views and Stub's request log. The helper run wraps host.runUntil and moves the shadow
 * clock forward to match wall time, because the screen's frame loop is paced by SystemClock.
 * Static billing state (the store's answer, PtBillServ's data and lock, PurchaseStatusLog) is
 * reset at the start of each test, and the store's answer is reset again at the end.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.R;
import jp.co.bririnix.eko_main.Eko;
import jp.co.bririnix.host.AppHost;
import jp.co.bririnix.host.Stub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Point purchase as the app starts it: the user logged in on the portal, the game opens the buy-point
 * page (Eko.onBrowser, index 23), the browser offers the screen, which talks to the payment API
 * stand-in and the store stand-in for the user's session.
 */
@RunWith(RobolectricTestRunner.class)
public class PointPurchaseActivityTest {

	/**
	 * The jump number passed to Eko.onBrowser; open checks that it reaches the screen as the
	 * connectBtoPJumpNo extra "23".
	 */
	private static final int TO_BUY_POINT = 23;

	private AppHost host;
	private Eko eko;
	/**
	 * Wall time and SystemClock uptime are taken together in setUp; run compares the time elapsed
	 * on each to find how far the Robolectric clock lags.
	 */
	private long realStart;
	private long clockStart;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		Stub.start();
		Stub.reset();
		// Clears static state an earlier test may have left: the store answers unpaid,
		// PtBillServ's static data and response lock are cleared, and any running purchase status
		// log is ended.
		MarketBillingService.setAnswerPurchased(false);
		new PtBillServ().clearStaticData();
		PtBillServ.clearLockRecvRespose();
		PurchaseStatusLog.getIntance().end();
		// Both clocks are read back to back, so the lag starts at about zero.
		realStart = System.currentTimeMillis();
		clockStart = SystemClock.uptimeMillis();
		// the user logs in on the portal from the launcher and goes back to the game
		Stub.set("session", "S1");
		// startApp returns the portal browser; the game activity is then looked up among the
		// host's activities.
		BrowserActivity portal = host.startApp(new Intent(Intent.ACTION_MAIN));
		eko = host.all(Eko.class).get(0);
		// as a user takes a while: the usage log (which holds the same NetManager) is done first
		File usageLogSent = new File(portal.getFilesDir(), "useAppli.bin");
		// Waits up to 30 s for useAppli.bin to appear in the portal's files dir, the sign that the
		// usage log was sent.
		assertTrue(run(() -> usageLogSent.exists(), 30000));
		// A condition that never holds just runs the host for 200 ms, with the clock kept in step.
		run(() -> false, 200);
		host.back();
		assertTrue(run(() -> host.top() == eko, 30000));
	}

	@After
	public void tearDown() throws Exception {
		// ends the screen and lets its frame and network threads stop
		for (PointPurchaseActivity a : host.all(PointPurchaseActivity.class)) {
			a.finish();
		}
		// 400 ms of running gives the finished screens' threads time to stop before the next test
		// resets static state.
		run(() -> false, 400);
		MarketBillingService.setAnswerPurchased(false);
	}

	/** Runs the host until the condition holds, keeping the clock that paces the frame loop with real time. */
	private boolean run(BooleanSupplier done, long millis) throws InterruptedException {
		return host.runUntil(() -> {
			// lag is wall time elapsed minus shadow uptime elapsed; for example, 1500 ms real
			// against 1200 ms of uptime advances the clock by 300 ms, and a lag of zero or less
			// leaves it alone, so the clock only moves forward.
			long lag = (System.currentTimeMillis() - realStart) - (SystemClock.uptimeMillis() - clockStart);
			if (lag > 0) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(lag));
			}
			return done.getAsBoolean();
		}, millis);
	}

	/** The dialog on screen whose text holds the words, or null. */
	private static AlertDialog dialog(String words) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// AppHost.describe gives the message followed by the button labels in brackets (as the
			// asserted texts show), so the words may match either part; dialogs that are not
			// alerts are skipped.
			if (d.isShowing() && d instanceof AlertDialog && AppHost.describe(d).contains(words)) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/**
	 * Any showing dialog of any kind counts, so waitForSelection holds until every dialog has
	 * closed.
	 */
	private static boolean anyDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** Waits for the dialog and presses one of its buttons; returns its text. */
	private String press(String words, int which) throws InterruptedException {
		// Fails after 15 s with the words in the failure message.
		assertTrue("dialog: " + words, run(() -> dialog(words) != null, 15000));
		// Looked up again because the polling lambda's result is not kept.
		AlertDialog d = dialog(words);
		// Text is read before the click, since the dialog may close on it.
		String text = AppHost.describe(d);
		d.getButton(which).performClick();
		// host.step lets the click's handlers run before the caller goes on.
		host.step();
		return text;
	}

	private static String log() {
		try {
			return Stub.log();
		} catch (Exception e) {
			// Stub.log's checked exception is rethrown unchecked so that log can be called inside
			// the polling lambdas.
			throw new IllegalStateException(e);
		}
	}

	private PointPurchaseActivity screen() {
		// Null when no purchase screen is open, which is what waitForEnd polls for.
		return host.all(PointPurchaseActivity.class).isEmpty() ? null : host.all(PointPurchaseActivity.class).get(0);
	}

	private String text(int id) {
		return ((TextView) screen().findViewById(id)).getText().toString();
	}

	/** From the game (back from the browser if it is there) through the buy-point page's offer to the agreement dialog's answer. */
	private void open(boolean agree) throws InterruptedException {
		// An earlier screen may have left the browser on top; onBrowser is called only after the
		// game is on top again.
		if (host.top() instanceof BrowserActivity) {
			host.back();
			assertTrue(run(() -> host.top() == eko, 15000));
		}
		eko.onBrowser(new int[] {TO_BUY_POINT});
		// After the move is confirmed, the screen must have received the session from setUp and
		// the jump number as string extras.
		press("ポイント購入画面へ移動します。", AlertDialog.BUTTON_POSITIVE);
		assertEquals("S1", screen().getIntent().getStringExtra("connectBtoASessionId"));
		assertEquals("23", screen().getIntent().getStringExtra("connectBtoPJumpNo"));
		// Answering with the negative button declines the terms; in newUserDisagreesThenBuysUnpaid
		// this ends the screen.
		press("利用規約に同意しますか", agree ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
	}

	/** Waits for item selection with the buy button enabled and no dialog up. */
	private void waitForSelection() throws InterruptedException {
		// Selection is ready only when the scene is PURCHASE_PUSH_ON_BUYBUTTON, the buy button is
		// enabled and no dialog is showing.
		assertTrue("selection", run(() -> screen() != null
				&& screen().getScene() == PointPurchaseActivity.SCENE_STATUS.PURCHASE_PUSH_ON_BUYBUTTON
				&& screen().findViewById(R.id.buy_button).isEnabled() && !anyDialog(), 15000));
	}

	/** Waits until the screen has ended and its threads have stopped. */
	private void waitForEnd() throws InterruptedException {
		// 5 s for the screen to go, then 300 ms more for its threads.
		assertTrue("ended", run(() -> screen() == null, 5000));
		run(() -> false, 300);
	}

	@Test
	public void newUserDisagreesThenBuysUnpaid() throws Exception {
		// Declining closes the screen, so the second open starts a fresh one.
		open(false);
		waitForEnd();

		open(true);
		waitForSelection();
		Spinner items = (Spinner) screen().findViewById(R.id.item_choices);
		// Two products are offered, the first labelled as 100 points, and the balance starts at 0
		// after the history list is fetched.
		assertEquals(2, items.getAdapter().getCount());
		assertEquals("100ポイント", items.getAdapter().getItem(0));
		assertEquals("0", text(R.id.points));
		assertTrue(log().contains("leafId=GetBuyHistryList"));

		screen().findViewById(R.id.buy_button).performClick();
		// the store answers unpaid: back to selection, the payment recorded with status 2
		assertTrue(run(() -> log().contains("statusId=2") && !PurchaseStatusLog.getIntance().isRun(), 15000));
		waitForSelection();
		String log = log();
		// An unpaid purchase is recorded with InitBuyHistory for the 100-point product but never
		// gets an order id.
		assertTrue(log, log.contains("leafId=InitBuyHistory") && log.contains("productCode=bririnix_point_100"));
		assertFalse(log, log.contains("SetOrderId"));
	}

	@Test
	public void paidPurchaseAddsPoints() throws Exception {
		// From here on the store answers every purchase as paid.
		MarketBillingService.setAnswerPurchased(true);
		open(true);
		waitForSelection();
		screen().findViewById(R.id.buy_button).performClick();

		// The completion dialog reports both the points added and the new balance, 100 each from a
		// start of 0.
		String result = press("ポイントの追加が完了しました。", AlertDialog.BUTTON_POSITIVE);
		assertTrue(result, result.contains("追加ポイント：100ポイント") && result.contains("所持ポイント：100ポイント"));
		String log = log();
		// (?s) lets .* cross line breaks, so this checks the order of the requests: order id set,
		// status 5, then points added with validation.
		assertTrue(log, log.matches("(?s).*leafId=SetOrderId.*statusId=5.*leafId=AddPointsWithValidate.*"));
		// history reloaded
		waitForSelection();
		// After the history reloads, the balance and history show the purchase.
		assertEquals("100", text(R.id.points));
		assertTrue(text(R.id.purchase_history).contains("100ポイント"));
	}

	@Test
	public void pendingPaymentIsRecoveredWithGift() throws Exception {
		// paid at the store earlier, points not added (status 7)
		Stub.set("pay.next", "1");
		// A stored payment for session S1 and the 500-point product in status 7, which the screen
		// offers to recover when it opens.
		Stub.set("pay.1", "S1,bririnix_point_500,7,order.old,1,2026/01/01 10:00");
		open(true);
		press("未反映のポイントがあります。", AlertDialog.BUTTON_POSITIVE);
		waitForSelection();
		// The recovered 500 points are added, and the history no longer shows an unprocessed
		// entry.
		assertEquals("500", text(R.id.points));
		assertFalse(text(R.id.purchase_history).contains("未処理"));
		// The closing brace matches the end of the logged parameters, so this is the plain
		// AddPoints request, not AddPointsWithValidate.
		assertTrue(log().contains("leafId=AddPoints}"));
	}

	@Test
	public void paymentApiDownOffersRetry() throws Exception {
		// With the server stopped, the screen's first request fails and the retry dialog shows
		// both buttons.
		Stub.stop();
		open(true);
		assertTrue(run(() -> dialog("通信エラーが発生しました。 [リトライ] [終了]") != null, 15000));
		// Restarted before Retry is pressed, so the retry succeeds and the two products load.
		Stub.start();
		press("通信エラーが発生しました。", AlertDialog.BUTTON_POSITIVE);
		waitForSelection();
		assertEquals(2, ((Spinner) screen().findViewById(R.id.item_choices)).getCount());
	}

	@Test
	public void recoveryFailureShowsItsDialogOverTheIndicator() throws Exception {
		// paid at the store, but the order id is refused: the store's notification stays pending
		MarketBillingService.setAnswerPurchased(true);
		// pay.error names the request the server refuses.
		Stub.set("pay.error", "SetOrderId");
		open(true);
		waitForSelection();
		screen().findViewById(R.id.buy_button).performClick();
		// Ending on the error leaves the store's notification unhandled: PtBillServ keeps one
		// pending notify id.
		press("通信エラーが発生しました。", AlertDialog.BUTTON_NEGATIVE);
		waitForEnd();
		assertEquals(1, PtBillServ.getNotifyIdNum());

		// the recovery cannot look the order up
		Stub.set("pay.error", "GetBuyHistryFromOid");
		// The next open tries to recover the pending notification and fails at the order lookup;
		// its dialog must be reachable and end the screen when confirmed.
		open(true);
		press("未反映のポイントを追加できませんでした。", AlertDialog.BUTTON_POSITIVE);
		waitForEnd();
	}
}
