package jp.co.bririnix.host;

import static org.robolectric.Shadows.shadowOf;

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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of Android, played on Robolectric: starts each activity the app starts (with its
 * intent), returns each result to the activity that asked for it, idles the main looper while the
 * app's own threads run, and prints each screen (activity, dialog texts, the URL the WebView loads).
 */
public class AppHost {

	/** The registration id that the push service stand-in hands out. */
	public static final String PUSH_REGISTRATION_ID = "stub-registration-id";

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Map<Activity, Activity> parents = new HashMap<>();
	private final Map<Activity, Intent> requests = new HashMap<>();
	private final Set<Dialog> printed = new HashSet<>();
	private final Set<Notification> printedNotifications = new HashSet<>();
	private final Map<WebView, String> urls = new HashMap<>();
	/** Intents the app sent outside itself (ACTION_VIEW and the like). */
	public final List<Intent> external = new ArrayList<>();
	public final StringBuilder screens = new StringBuilder();
	private Activity shownTop;
	/** Set when the app asks for its process to end (System.exit); the host then ends every activity. */
	private static volatile boolean exitAsked;

	static {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkPermission(java.security.Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				if (Thread.currentThread().getName().startsWith("main")) {
					return;
				}
				exitAsked = true;
				throw new SecurityException("process exit " + status);
			}
		});
	}

	/** Launches an activity as the system would. */
	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		if (intent.getComponent() == null) {
			intent.setClass(RuntimeEnvironment.getApplication(), cls);
		}
		Activity top = top();
		if (top != null && !top.isFinishing()) {
			controllerOf(top).pause().stop();
		}
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		stack.add(c);
		c.setup();
		return c.get();
	}

	/** The activity on top, or null when none is left. */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Every live activity of a class, oldest first. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> List<T> all(Class<T> cls) {
		List<T> out = new ArrayList<>();
		for (ActivityController<? extends Activity> c : stack) {
			if (cls.isInstance(c.get())) {
				out.add((T) c.get());
			}
		}
		return out;
	}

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
		runUntil(() -> false, millis);
	}

	/** One turn of the host: main looper, started and finished activities, screen output. */
	public void step() {
		shadowOf(Looper.getMainLooper()).idle();
		if (exitAsked) {
			exitAsked = false;
			print("[process] exit");
			while (!stack.isEmpty()) {
				ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
				c.get().finish();
				c.pause().stop().destroy();
			}
		}
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			Activity parent = top();
			IntentForResult forResult = parent == null ? null : shadowOf(parent).peekNextStartedActivityForResult();
			boolean isForResult = forResult != null && forResult.intent == started;
			if (isForResult) {
				shadowOf(parent).getNextStartedActivityForResult();
			}
			if (started.getComponent() == null) {
				external.add(started);
				print("[intent] " + started.getAction() + " " + started.getDataString());
				continue;
			}
			Class<? extends Activity> cls;
			try {
				cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			Activity child = launch(cls, started);
			if (isForResult) {
				parents.put(child, parent);
				requests.put(child, started);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			Activity a = c.get();
			if (!a.isFinishing()) {
				continue;
			}
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			c.pause().stop().destroy();
			print("[finished] " + a.getClass().getSimpleName());
			Activity parent = parents.remove(a);
			if (parent != null && controllerOf(parent) != null) {
				shadowOf(parent).receiveResult(requests.remove(a), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			}
			Activity top = top();
			if (wasTop && top != null && !top.isFinishing()) {
				controllerOf(top).restart().resume();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		playPushService();
		printScreen();
	}

	/** The push service's part (C2DM, not rebuilt): answers each registration request with a registration id broadcast. */
	private void playPushService() {
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (!"com.google.android.c2dm.intent.REGISTER".equals(service.getAction())) {
				continue;
			}
			print("[push service] REGISTER sender=" + service.getStringExtra("sender"));
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
					.addCategory(RuntimeEnvironment.getApplication().getPackageName())
					.putExtra("registration_id", PUSH_REGISTRATION_ID));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Delivers a push message as the push service would (RECEIVE broadcast with the message extra). */
	public void push(String message) {
		print("[push service] RECEIVE message=" + message);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra("message", message));
		step();
	}

	/** The notifications shown, oldest first. */
	public List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	/** The user taps a notification: its content intent is sent. */
	public void tap(Notification n) throws PendingIntent.CanceledException {
		print("[user] taps notification " + shadowOf(n).getContentText());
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
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (printed.add(d)) {
				print("[dialog] " + describe(d));
			}
		}
		if (top != null && top.getWindow() != null) {
			WebView w = findWebView(top.getWindow().getDecorView());
			if (w != null) {
				String url = shadowOf(w).getLastLoadedUrl();
				if (url != null && !url.equals(urls.get(w))) {
					urls.put(w, url);
					print("[webview] " + url);
				}
			}
		}
	}

	/** The text of a dialog and its buttons. */
	public static String describe(Dialog d) {
		if (d instanceof ProgressDialog) {
			return "(spinner) " + shadowOf((ProgressDialog) d).getMessage();
		}
		if (d instanceof AlertDialog) {
			AlertDialog a = (AlertDialog) d;
			StringBuilder sb = new StringBuilder();
			CharSequence title = shadowOf(a).getTitle();
			if (title != null && title.length() > 0) {
				sb.append(title).append(": ");
			}
			sb.append(shadowOf(a).getMessage());
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
				Button b = a.getButton(which);
				if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0) {
					sb.append(" [").append(b.getText()).append("]");
				}
			}
			return sb.toString();
		}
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
		screens.append(line).append('\n');
		System.out.println(line);
	}
}
