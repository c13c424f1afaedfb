/*
 * Drives the Google account link from the browser's launch to the auto-login post and checks each
 * branch. Several accounts give a list, while one account or a kept choice gives none; an account
 * without a token opens the system's access screen; No clears the choice. The remaining cases are
 * a refused pair, an empty relay answer that invalidates the token and retries once, and the login
 * top when there is no account or the feature is off. setUp resets ProjectConfig, the static
 * AccountActivity.mInstance and the kept account file, so each test begins as a first start.
 */
package jp.co.bririnix.android.connect.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.ConnectSessionIdManager;
import jp.co.bririnix.android.connect.ProjectConfig;
import jp.co.bririnix.android.connect.R;
import jp.co.bririnix.host.AppHost;
import jp.co.bririnix.host.Stub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Google account link: the browser starts AccountActivity before the login top, the system's
 * accounts and tokens come from Robolectric's account manager, the token goes to the stand-in's
 * Google auth relay and the id/pass it answers come back to the browser as the auto-login post,
 * which the host's WebView engine sends to the stand-in's portal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountActivityTest.ReissuingAccountManager.class)
public class AccountActivityTest {

	private static final String LOGIN_TOP = "https://portal.example/index.php?branchId=Login&leafId=LoginTop";
	private static final String AUTO_LOGIN = "POST portal.example/ja/index.php {branchId=Relay, leafId=Auth}";

	/** The system's screen where the user allows the app to use the account; the test answers it. */
	public static class AccessScreen extends Activity {
	}

	/**
	 * The system's account manager: as Google's authenticator does, it issues a new token once one is
	 * invalidated, and for an account that has given the app no token yet it answers the access screen.
	 */
	@Implements(AccountManager.class)
	public static class ReissuingAccountManager extends ShadowAccountManager {
		@Implementation
		protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
				boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
			// Wraps the caller's callback. When the result asks for consent through KEY_INTENT,
			// that intent is retargeted to AccessScreen, so starting it opens an activity the test
			// can finish. A failure reading the result is ignored, and the callback still runs
			// with the same future.
			return super.getAuthToken(account, authTokenType, options, notifyAuthFailure, future -> {
				try {
					Intent access = future.getResult().getParcelable(AccountManager.KEY_INTENT);
					if (access != null) {
						access.setClass(RuntimeEnvironment.getApplication(), AccessScreen.class);
					}
				} catch (Exception ignored) {
				}
				callback.run(future);
			}, handler);
		}

		@Implementation
		protected void invalidateAuthToken(String accountType, String authToken) {
			// After the base class drops the token, every account of that type left without a cp
			// token gets the old token plus -new, so tok-d is followed by tok-d-new; this touches
			// every such account, not only the one whose token was dropped.
			super.invalidateAuthToken(accountType, authToken);
			for (Account a : getAccountsByType(accountType)) {
				if (peekAuthToken(a, "cp") == null) {
					setAuthToken(a, "cp", authToken + "-new");
				}
			}
		}
	}

	private AppHost host;
	private AccountManager am;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		Stub.start();
		Stub.reset();
		// the app's settings as it reads them at its start, so that a test may change one
		ProjectConfig.readFile(RuntimeEnvironment.getApplication().getString(R.string.connectsdkcfg));
		// Cleared so that accountActivity() returns null until this test's browser starts
		// AccountActivity.
		ReflectionHelpers.setStaticField(AccountActivity.class, "mInstance", null);
		// Removes an account kept by an earlier test, which would otherwise skip the list.
		RuntimeEnvironment.getApplication().deleteFile("useAccount.bin");
		am = AccountManager.get(RuntimeEnvironment.getApplication());
	}

	/** Starts the browser as Appli does (no URL). */
	private BrowserActivity browse() {
		return host.launch(BrowserActivity.class, new Intent());
	}

	/** The browser is back on top and has posted the auto-login or opened a page. */
	private boolean browserDone(BrowserActivity b) {
		// Either ending counts: the auto-login was posted or a page was loaded.
		return host.top() == b && (Stub.count(AUTO_LOGIN) > 0 || loaded(b) != null);
	}

	private static String loaded(BrowserActivity b) {
		return shadowOf((WebView) b.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	private static AccountActivity accountActivity() {
		return ReflectionHelpers.getStaticField(AccountActivity.class, "mInstance");
	}

	private static ListView list(AccountActivity a) {
		return (ListView) a.findViewById(AccountActivityLayout.ID.ACCOUNT_LIST.ordinal());
	}

	/** Taps a row of the shown account list and returns the confirm dialog. */
	private Dialog tap(ListView list, int pos) {
		// A ListView creates its row views only during layout, so the list is measured 480 wide
		// and at most 800 high, then laid out before getChildAt can return the tapped row.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, list.getMeasuredHeight());
		list.performItemClick(list.getChildAt(pos), pos, pos);
		// One step lets the click's handling show the confirm dialog.
		host.step();
		return ShadowDialog.getLatestDialog();
	}

	private static Button button(Dialog d, DialogInnerLayout.ID id) {
		// Views in these layouts use the enum constant's ordinal as their id.
		return (Button) d.findViewById(id.ordinal());
	}

	@Test
	public void twoAccountsListTapYesPostsAutoLoginAndIsKeptForTheNextStart() throws Exception {
		AppHost.addGoogleAccount("alice@example.com", "tok-a");
		AppHost.addGoogleAccount("bob@example.com", "tok-b");
		BrowserActivity b = browse();
		// Waits for the adapter too, since the activity exists before its list is filled.
		assertTrue(host.runUntil(() -> accountActivity() != null && list(accountActivity()).getAdapter() != null, 30000));
		AccountActivity a = accountActivity();
		ListView list = list(a);
		// The list's container two levels up is the view that becomes visible.
		assertEquals(View.VISIBLE, ((View) list.getParent().getParent()).getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		Dialog confirm = tap(list, 1);
		assertEquals("bob@example.com", ((TextView) confirm.findViewById(DialogInnerLayout.ID.ADDRESS.ordinal())).getText().toString());
		assertEquals("はい", button(confirm, DialogInnerLayout.ID.BUTTON_POSITIVE).getText().toString());
		assertEquals("いいえ", button(confirm, DialogInnerLayout.ID.BUTTON_NEGATIVE).getText().toString());
		// No relay request goes out before Yes is pressed.
		assertEquals(0, Stub.count("POST portal.example/ja/index.php {branchId=Relay, leafId=GoogleAuth}"));

		button(confirm, DialogInnerLayout.ID.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> browserDone(b), 30000));
		// The chosen account's token goes to the relay, not the first account's.
		assertTrue(Stub.log().contains("{token=tok-b, connect_app_id=1001}"));
		// connect_session_id is sent empty, since this test has no session before the login.
		String post = AUTO_LOGIN + " {id=id-746f6b2d62, pass=pw-746f6b2d62, connect_session_id=}";
		assertEquals(1, Stub.count(post));
		assertFalse(confirm.isShowing());

		// the next start (a new process) takes the account kept in useAccount.bin: no list
		host = new AppHost();
		BrowserActivity b2 = browse();
		assertTrue(host.runUntil(() -> browserDone(b2) && Stub.count(AUTO_LOGIN) == 2, 30000));
		assertEquals(2, Stub.count(post));
		assertTrue(accountActivity() != a);
		// The new AccountActivity never gets a list adapter, so no list was offered.
		assertNull(list(accountActivity()).getAdapter());
	}

	@Test
	public void accessAllowedOnTheSystemsScreenAsksForTheTokenAgainAndLogsIn() throws Exception {
		shadowOf(am).addAuthenticator("com.google");
		Account frank = new Account("frank@example.com", "com.google");
		shadowOf(am).addAccount(frank);
		BrowserActivity b = browse();
		// frank has no cp token, so the request answers with the consent intent that
		// ReissuingAccountManager sends to AccessScreen.
		assertTrue(host.runUntil(() -> host.top() instanceof AccessScreen, 30000));
		// the user allows access and comes back
		am.setAuthToken(frank, "cp", "tok-f");
		host.top().setResult(Activity.RESULT_OK);
		host.top().finish();
		assertTrue(host.runUntil(() -> browserDone(b), 30000));
		assertEquals(1, Stub.count(AUTO_LOGIN + " {id=id-746f6b2d66, pass=pw-746f6b2d66, connect_session_id=}"));
	}

	@Test
	public void oneAccountLogsInWithoutListAndSendsTheLoginLogWithItsSession() throws Exception {
		// a token with characters that a form body would change
		AppHost.addGoogleAccount("carol@example.com", "t+c/=");
		// Started through the app's main entry instead of browse(); the expected post shows the
		// token with + / = reached the relay intact.
		BrowserActivity b = host.startApp(new Intent(Intent.ACTION_MAIN));
		assertTrue(host.runUntil(() -> browserDone(b), 30000));
		assertEquals(1, Stub.count(AUTO_LOGIN + " {id=id-742b632f3d, pass=pw-742b632f3d, connect_session_id=}"));
		assertNull(list(accountActivity()).getAdapter());
		// No page was loaded, so the auto-login post alone ends the flow.
		assertNull(loaded(b));
		// The session id comes from the auto-login answer, and the login log below is sent with
		// it.
		assertEquals("sess-id-742b632f3d", ConnectSessionIdManager.getInstance().getSessionId());
		assertTrue(host.runUntil(() -> Stub.count("RecordLoginLog} {connect_app_id=1001, connect_session_id=sess-id-742b632f3d}") == 1, 30000));
	}

	@Test
	public void refusedPairEndsOnThePageWithNoSession() throws Exception {
		AppHost.addGoogleAccount("erin@example.com", "tok-e");
		// Stub refuses the id and pass pair.
		Stub.set("autoLogin.fail", "1");
		BrowserActivity b = host.startApp(new Intent(Intent.ACTION_MAIN));
		assertTrue(host.runUntil(() -> browserDone(b), 30000));
		host.run(300);
		// The refused post is not repeated.
		assertEquals(1, Stub.count(AUTO_LOGIN));
		assertFalse(ConnectSessionIdManager.getInstance().hasSessionId());
		assertEquals(0, Stub.count("RecordLoginLog"));
	}

	@Test
	public void noClearsTheChoiceAndKeepsTheList() throws Exception {
		AppHost.addGoogleAccount("alice@example.com", "tok-a");
		AppHost.addGoogleAccount("bob@example.com", "tok-b");
		browse();
		assertTrue(host.runUntil(() -> accountActivity() != null && list(accountActivity()).getAdapter() != null, 30000));
		ListView list = list(accountActivity());
		Dialog confirm = tap(list, 0);
		View check = list.getChildAt(0).findViewById(R.id.row_imageview1);
		assertEquals(R.drawable.checkbox_on, shadowOf(check.getBackground()).getCreatedFromResId());
		// Tapping a row checks it and records its index before any answer.
		assertEquals(0, AccountActivity.mSelectedAccountIdx);

		button(confirm, DialogInnerLayout.ID.BUTTON_NEGATIVE).performClick();
		host.run(300);
		assertFalse(confirm.isShowing());
		// No resets the index to -1 and the row's check image to unchecked.
		assertEquals(-1, AccountActivity.mSelectedAccountIdx);
		assertEquals(R.drawable.checkbox, shadowOf(check.getBackground()).getCreatedFromResId());
		assertTrue(host.top() == accountActivity());
		assertEquals(0, Stub.count("POST portal.example/ja/index.php {branchId=Relay, leafId=GoogleAuth}"));
	}

	@Test
	public void emptyAnswerInvalidatesTheTokenAndRetriesOnce() throws Exception {
		Account dave = AppHost.addGoogleAccount("dave@example.com", "tok-d");
		Stub.set("googleAuthEmpty", "5");
		BrowserActivity b = browse();
		assertTrue(host.runUntil(() -> browserDone(b), 30000));
		// Exactly two relay posts, the first with tok-d and the second after invalidation with
		// tok-d-new; no third follows.
		assertEquals(2, Stub.count("POST portal.example/ja/index.php {branchId=Relay, leafId=GoogleAuth}"));
		String log = Stub.log();
		assertTrue(log.indexOf("{token=tok-d,") < log.indexOf("{token=tok-d-new,"));
		assertEquals("tok-d-new", am.peekAuthToken(dave, "cp"));
		assertEquals(0, Stub.count(AUTO_LOGIN));
		// After the second empty answer the browser opens the login top without an auto-login.
		assertEquals(LOGIN_TOP, loaded(b));
	}

	@Test
	public void noAccountOrSwitchedOffOpensTheLoginTop() throws Exception {
		BrowserActivity b = browse();
		assertTrue(host.runUntil(() -> browserDone(b), 30000));
		// With no account, AccountActivity still runs before the browser opens the login top.
		assertTrue(accountActivity() != null);
		assertEquals(LOGIN_TOP, loaded(b));

		ReflectionHelpers.setStaticField(AccountActivity.class, "mInstance", null);
		// With the feature off, the browser skips AccountActivity and opens the login top
		// directly.
		ProjectConfig.ENABLE_GOOGLE_ACCOUNT = false;
		BrowserActivity off = browse();
		host.run(300);
		assertEquals(LOGIN_TOP, loaded(off));
		assertNull(accountActivity());
		assertEquals(0, Stub.count(AUTO_LOGIN));
		assertEquals(0, Stub.count("POST portal.example/ja/index.php {branchId=Relay, leafId=GoogleAuth}"));
	}
}
