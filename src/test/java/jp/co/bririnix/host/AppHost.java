/*
 * Drives the app's activities on Robolectric the way the system would. launch pushes an
 * ActivityController onto a stack. step, which nearly every other method ends with, does one turn:
 * it idles the main looper, turns each intent the app started into a new activity or an entry of
 * external, and pops finishing activities, handing each result to the activity that asked for it.
 * It then answers push registrations and prints what changed. The stack, the parent and request
 * maps and the printed sets are the state these turns share. A static security manager turns an
 * exit on a non-main thread into a flag that the next step plays by ending every activity.
 */
package jp.co.bririnix.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import jp.co.bririnix.android.connect.AppliActivity;
import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.ConnectSessionIdManager;
import jp.co.bririnix.android.connect.ProjectConfig;
import jp.co.bririnix.android.connect.account.AccountActivity;
import jp.co.bririnix.eko_main.Eko;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of Android, played on Robolectric: starts each activity the app starts (with its
 * intent), returns each result to the activity that asked for it, idles the main looper while the
 * app's own threads run, and prints each screen (activity, dialog texts, the URL the WebView loads).
 */
public class AppHost {

	/** The registration id that the push service stand-in hands out. */
	public static final String PUSH_REGISTRATION_ID = "stub-registration-id";

	/**
	 * Controllers of the activities in launch order; the last one is the top, and step removes
	 * finishing ones from any place in it.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * For an activity started for a result, the activity that asked for it; step hands the result
	 * over when the child finishes, if the parent is still on the stack.
	 */
	private final Map<Activity, Activity> parents = new HashMap<>();
	/**
	 * The intent each such child was started with; receiveResult uses it to find the parent's
	 * request.
	 */
	private final Map<Activity, Intent> requests = new HashMap<>();
	/**
	 * Dialogs and notifications already printed, so each prints once however many turns it stays
	 * shown.
	 */
	private final Set<Dialog> printed = new HashSet<>();
	private final Set<Notification> printedNotifications = new HashSet<>();
	/**
	 * The last URL printed for each WebView; a different last-loaded URL counts as a new page to
	 * print and play.
	 */
	private final Map<WebView, String> urls = new HashMap<>();
	/** Intents the app sent outside itself (ACTION_VIEW and the like). */
	public final List<Intent> external = new ArrayList<>();
	/**
	 * Every line printed so far, newline after each, for tests to read back.
	 */
	public final StringBuilder screens = new StringBuilder();
	/**
	 * The top at the last screen print; a [screen] line appears only when the top changes.
	 */
	private Activity shownTop;
	/** Set when the app asks for its process to end (System.exit); the host then ends every activity. */
	private static volatile boolean exitAsked;

	static {
		// Installed JVM-wide when this class loads: every permission check passes, so only exits
		// are changed.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkPermission(java.security.Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				// An exit on a thread whose name starts with main goes ahead and ends the JVM; any
				// other thread only sets the flag and gets a SecurityException, which ends that
				// thread unless it catches it.
				if (Thread.currentThread().getName().startsWith("main")) {
					return;
				}
				exitAsked = true;
				throw new SecurityException("process exit " + status);
			}
		});
	}

	/** A new host is a new process: threads that a former process of the app left running end here. */
	public AppHost() {
		// Only the first host in a JVM opens the file; StartApp sets the stream to System.out
		// before it makes a host, so it keeps the console.
		if (ShadowLog.stream == null) {
			// tests keep the app's log in target/app.log; the start command prints it
			try {
				// Opened to append, so the logs of several hosts and runs pile up in one file; the
				// true flag flushes on each println.
				ShadowLog.stream = new PrintStream(new FileOutputStream("target/app.log", true), true);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		// Threads left by a former host are stopped first and exitAsked is cleared after, so an
		// exit they asked for is never played on this host.
		endAppThreads();
		exitAsked = false;
		// a new process starts with the app's settings and flags at their first values
		ReflectionHelpers.setStaticField(ProjectConfig.class, "isReadFile", false);
		ProjectConfig.ENABLE_GOOGLE_ACCOUNT = true;
		ProjectConfig.ENABLE_PUSH_NOTIFICATION = true;
		ProjectConfig.ENABLE_APPLICATION_FOOTER = true;
		ProjectConfig.ENABLE_LVL_CHECK = false;
		ProjectConfig.ENABLE_AU_SMART_PASS = false;
		ProjectConfig.clearPushID();
		ConnectSessionIdManager.getInstance().initSessionId();
		BrowserActivity.setStartedAppLog(false);
		AppliActivity.resetBrowsePushBackKeyFlag();
		AppliActivity.setUrlGameTop("");
		BrowserActivity.setMaxCharaLevel(0);
		AccountActivity.mSelectedAccountIdx = -1;
		ReflectionHelpers.setStaticField(AccountActivity.class, "callAccessRequestActivityCount", 0);
		ReflectionHelpers.setStaticField(AccountActivity.class, "afterAccessRequestExecute", false);
		// the permissions the manifest asks for are granted at install (target SDK 22)
		try {
			android.app.Application app = RuntimeEnvironment.getApplication();
			// Every permission the manifest requests is granted at once, so the app's permission
			// checks pass.
			shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
					android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Ends the threads that run the app's code, as the end of its process would. */
	@SuppressWarnings("removal")
	private static void endAppThreads() {
		// A thread counts as the app's when any of its frames is a class under the app's root
		// package, host classes excepted. The first such frame is enough, hence the break. The
		// join waits up to two seconds for each thread, and an interrupt of that wait is ignored.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() == Thread.currentThread()) {
				continue;
			}
			for (StackTraceElement f : e.getValue()) {
				if (f.getClassName().startsWith("jp.co.bririnix.") && !f.getClassName().startsWith("jp.co.bririnix.host.")) {
					e.getKey().stop();
					try {
						e.getKey().join(2000);
					} catch (InterruptedException ignored) {
					}
					break;
				}
			}
		}
	}

	/** The dialog on screen that asks something (an alert, not a spinner), or null. */
	public static AlertDialog alert() {
		// getLatestDialog is only the last dialog shown, so an alert under a later spinner is not
		// found; ProgressDialog is excluded because it is also an AlertDialog.
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Launches an activity as the system would. */
	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// An intent that already names a component keeps it; a bare one, such as a launcher
		// ACTION_MAIN, is aimed at cls.
		if (intent.getComponent() == null) {
			intent.setClass(RuntimeEnvironment.getApplication(), cls);
		}
		Activity top = top();
		// The former top is paused and stopped before the new one is set up, as when one activity
		// covers another; a finishing top is left for step to destroy.
		if (top != null && !top.isFinishing()) {
			controllerOf(top).pause().stop();
		}
		print("[start] " + cls.getName() + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
		// setup runs create, start, postCreate, resume and visible in one go.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		stack.add(c);
		c.setup();
		return c.get();
	}

	/**
	 * Starts the app from its launcher as a user would and runs it until the portal browser shows.
	 * The very first start opens the invite page and ends the process, so the user starts it again.
	 */
	public BrowserActivity startApp(Intent launch) throws InterruptedException {
		// At most two launches. The first may end the process, leaving top null, and the second
		// should reach the browser. The cast returns null when no activity is left, and throws
		// ClassCastException when some other activity is on top.
		for (int i = 0; i < 2 && !(top() instanceof BrowserActivity); i++) {
			launch(Eko.class, new Intent(launch));
			// A copy of launch is made for each start, so the two launches never share one intent
			// object.
			runUntil(() -> top() == null || top() instanceof BrowserActivity, 60000);
		}
		return (BrowserActivity) top();
	}

	/** The user presses the back key on the activity on top. */
	public void back() {
		print("[user] back");
		// Only the key-down event is sent, so an activity that acts on key-up sees no back press.
		top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		step();
	}

	/** The user leaves the app (home key) and comes back to it: the activity on top stops and starts again. */
	public void leaveAndReturn() {
		print("[user] leaves and returns");
		// No activity is covered here: the same top goes through pause, stop, restart and resume,
		// and step then runs what those callbacks posted.
		controllerOf(top()).pause().stop().restart().resume();
		step();
	}

	/** A Google account with its auth token in the system's account manager, as the device holds it. */
	public static Account addGoogleAccount(String name, String token) {
		AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
		Account a = new Account(name, "com.google");
		shadowOf(am).addAccount(a);
		// The token is stored under the auth token type cp; a lookup under another type finds
		// none.
		am.setAuthToken(a, "cp", token);
		return a;
	}

	/** The activity on top, or null when none is left. */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Every live activity of a class, oldest first. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> List<T> all(Class<T> cls) {
		// Finishing activities still on the stack are included until a step removes them.
		List<T> out = new ArrayList<>();
		for (ActivityController<? extends Activity> c : stack) {
			if (cls.isInstance(c.get())) {
				out.add((T) c.get());
			}
		}
		return out;
	}

	/**
	 * Null for an activity already removed from the stack; step checks this before handing a
	 * result to a parent.
	 */
	private ActivityController<? extends Activity> controllerOf(Activity a) {
		for (ActivityController<? extends Activity> c : stack) {
			if (c.get() == a) {
				return c;
			}
		}
		return null;
	}

	/** Runs the app until the condition holds or the time is up; returns the condition. */
	public boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
		// The condition is checked after each full step, so even a time of zero runs one step; the
		// 20 ms sleep lets the app's own threads run between turns.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			step();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/** Runs the app for a while. */
	public void run(long millis) throws InterruptedException {
		// The condition never holds, so this always steps until the time passes and then returns.
		runUntil(() -> false, millis);
	}

	/** One turn of the host: main looper, started and finished activities, screen output. */
	public void step() {
		// Runs first whatever the app has queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// When an app thread has asked to exit, the app threads end and every activity is finished
		// and destroyed from the top down. The rest of the turn then sees an empty stack, and
		// printScreen prints (none).
		if (exitAsked) {
			exitAsked = false;
			print("[process] exit");
			endAppThreads();
			while (!stack.isEmpty()) {
				ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
				c.get().finish();
				c.pause().stop().destroy();
			}
		}
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			Activity parent = top();
			// A start for a result is known by the parent's next pending request being this very
			// intent object. That request is then taken off, so the next intent is compared with
			// the next request.
			IntentForResult forResult = parent == null ? null : shadowOf(parent).peekNextStartedActivityForResult();
			boolean isForResult = forResult != null && forResult.intent == started;
			if (isForResult) {
				shadowOf(parent).getNextStartedActivityForResult();
			}
			// Any intent without a component goes to external and no activity is made, even one
			// the app's own manifest could resolve.
			if (started.getComponent() == null) {
				external.add(started);
				print("[intent] " + started.getAction() + " " + started.getDataString());
				continue;
			}
			Class<? extends Activity> cls;
			try {
				// A class that is not on the class path stops the run with IllegalStateException.
				cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// launch pauses and stops the parent before the child is set up.
			Activity child = launch(cls, started);
			if (isForResult) {
				parents.put(child, parent);
				requests.put(child, started);
			}
			// Idling after each launch lets an activity that the child starts in its own callbacks
			// join the queue before the next pass of this loop.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Walks from the top down, so removing the entry at i keeps the lower indexes valid.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			Activity a = c.get();
			if (!a.isFinishing()) {
				continue;
			}
			// Taken before the removal; only the top's finish brings the activity below it back.
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			c.pause().stop().destroy();
			print("[finished] " + a.getClass().getSimpleName());
			Activity parent = parents.remove(a);
			Activity top = top();
			// Example: stack [Eko, Browser], Browser finishing. Browser is destroyed, Eko
			// restarts, gets Browser's result if it asked for one, then resumes. A finishing
			// activity below a live top gives back false, and nothing is restarted.
			boolean back = wasTop && top != null && !top.isFinishing();
			// as Android does: the activity below starts again, gets the result, then resumes
			if (back) {
				controllerOf(top).restart();
			}
			// A parent that is no longer on the stack gets no result.
			if (parent != null && controllerOf(parent) != null) {
				shadowOf(parent).receiveResult(requests.remove(a), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			}
			// A top that finishes while handling the result is not resumed; it sits at the next
			// index down, so the next pass of this loop destroys it.
			if (back && !top.isFinishing()) {
				controllerOf(top).resume();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Service starts are answered after the activities settle, and the screen prints last, so
		// the lines of one turn keep this order.
		playPushService();
		printScreen();
	}

	/** The push service's part (C2DM, not rebuilt): answers each registration request with a registration id broadcast. */
	private void playPushService() {
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Service starts other than a registration are taken off the queue and dropped.
			if (!"com.google.android.c2dm.intent.REGISTER".equals(service.getAction())) {
				continue;
			}
			print("[push service] REGISTER sender=" + service.getStringExtra("sender"));
			// The broadcast is addressed by the app's package name as its category and carries the
			// fixed PUSH_REGISTRATION_ID.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
					.addCategory(RuntimeEnvironment.getApplication().getPackageName())
					.putExtra("registration_id", PUSH_REGISTRATION_ID));
			// Idling delivers the broadcast to the app's receivers now rather than on a later
			// turn.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Delivers a push message as the push service would (RECEIVE broadcast with the message extra). */
	public void push(String message) {
		print("[push service] RECEIVE message=" + message);
		// The message goes into the message extra as given; StartApp Base64-encodes a JSON object
		// before calling this.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra("message", message));
		step();
	}

	/** The notifications shown, oldest first. */
	public List<Notification> notifications() {
		// The notifications currently posted, as Robolectric's notification manager holds them.
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	/** The user taps a notification: its content intent is sent. */
	public void tap(Notification n) throws PendingIntent.CanceledException {
		print("[user] taps notification " + shadowOf(n).getContentText());
		// Sending the content PendingIntent queues its start, which the following step launches; a
		// notification without a content intent throws NullPointerException here.
		n.contentIntent.send();
		step();
	}

	private void printScreen() {
		Activity top = top();
		if (top != shownTop) {
			shownTop = top;
			print("[screen] " + (top == null ? "(none)" : top.getClass().getName()));
		}
		for (Notification n : notifications()) {
			if (printedNotifications.add(n)) {
				print("[notification] " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
			}
		}
		// The printed set keeps a dialog from printing again on each turn it stays listed.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (printed.add(d)) {
				print("[dialog] " + describe(d));
			}
		}
		if (top != null && top.getWindow() != null) {
			// Only the first WebView of the top activity is watched, found depth-first from the
			// decor view.
			WebView w = findWebView(top.getWindow().getDecorView());
			if (w != null) {
				String url = shadowOf(w).getLastLoadedUrl();
				// A reload of the same URL is not played again, since only a change from the last
				// URL printed for this WebView counts.
				if (url != null && !url.equals(urls.get(w))) {
					urls.put(w, url);
					print("[webview] " + url);
					loadPage(w, url, null);
				}
				// Works only while HostWebView is the WebView's shadow; with another shadow this
				// assignment fails with ClassCastException.
				HostWebView engine = Shadow.extract(w);
				String postUrl = engine.pendingPostUrl();
				// A post is played once: takePostData clears it, so the next turn sees null.
				if (postUrl != null) {
					byte[] body = engine.takePostData();
					print("[webview] POST " + postUrl + " " + new String(body, StandardCharsets.UTF_8));
					loadPage(w, postUrl, body);
				}
			}
		}
	}

	/**
	 * Plays the WebView engine for a page it is asked to load (or to post the form body to): fetches it
	 * (from the stand-in) with the cookies held for it, keeps the cookies it sets and tells the
	 * WebViewClient that it started and finished. A page that cannot be had finishes too, as a
	 * WebView's error page does.
	 */
	private void loadPage(WebView w, String url, byte[] post) {
		// Any failure, from a bad URL to a refused connection or a timeout, is printed, and the
		// client is still told that the page started and finished.
		CookieManager cm = CookieManager.getInstance();
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			// Two-second limits keep a turn from hanging on a server that does not answer.
			con.setConnectTimeout(2000);
			con.setReadTimeout(2000);
			if (cm.getCookie(url) != null) {
				con.setRequestProperty("Cookie", cm.getCookie(url));
			}
			if (post != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = con.getOutputStream()) {
					out.write(post);
				}
			}
			int code = con.getResponseCode();
			// Header keys are read from index 1 because index 0 is the status line, whose key is
			// null; the loop stops at the first null key. Each Set-Cookie is stored under the page
			// URL, one cookie per call.
			for (int i = 1; con.getHeaderFieldKey(i) != null; i++) {
				if (con.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
					cm.setCookie(url, con.getHeaderField(i));
				}
			}
			// getInputStream throws for codes of 400 and up, so those are read from the error
			// stream, which may be null when there is no body.
			try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream()) {
				print("[webview] page " + code + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)));
			}
			con.disconnect();
		} catch (Exception e) {
			print("[webview] no page: " + e);
		}
		// The two callbacks are called back to back on the calling thread with no favicon, once
		// for each load or post.
		WebViewClient client = shadowOf(w).getWebViewClient();
		if (client != null) {
			client.onPageStarted(w, url, null);
			client.onPageFinished(w, url);
		}
	}

	/** The text of a dialog and its buttons. */
	public static String describe(Dialog d) {
		// ProgressDialog is tested first because it is also an AlertDialog.
		if (d instanceof ProgressDialog) {
			return "(spinner) " + shadowOf((ProgressDialog) d).getMessage();
		}
		if (d instanceof AlertDialog) {
			AlertDialog a = (AlertDialog) d;
			StringBuilder sb = new StringBuilder();
			CharSequence title = shadowOf(a).getTitle();
			// With an empty or missing title, only the message is printed.
			if (title != null && title.length() > 0) {
				sb.append(title).append(": ");
			}
			sb.append(shadowOf(a).getMessage());
			// Buttons are listed positive, negative, neutral, and a hidden or blank one is left
			// out, e.g. "Title: Buy? [Yes] [No]".
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
				Button b = a.getButton(which);
				if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0) {
					sb.append(" [").append(b.getText()).append("]");
				}
			}
			return sb.toString();
		}
		// Any other dialog prints only its class name.
		return d.getClass().getName();
	}

	/** The first WebView in a view tree. */
	public static WebView findWebView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				WebView w = findWebView(g.getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	private void print(String line) {
		// Every line goes into screens, whatever stream the log uses.
		screens.append(line).append('\n');
		if (ShadowLog.stream == System.out) {
			System.out.println(line);
		} else {
			ShadowLog.stream.println(line);
		}
	}
}
