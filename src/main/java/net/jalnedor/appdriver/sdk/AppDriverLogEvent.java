/*
 * Runs a single static logging session: startSession builds the one instance from the application
 * context, its manifest meta-data and a stored last IP, then starts a "Session Start" LogTask.
 * logEvent and logError each start a further task against that instance, and stopSession starts a
 * "Session Stop" task and drops the instance. Every LogTask is constructed with the instance
 * itself, and the static accessors are how code holding it reads or replaces the session id,
 * logging id, data array and object, and last IP. Calls must go start, then events, then stop;
 * events sent before a start or after a stop only produce a warning.
 */
package net.jalnedor.appdriver.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.jalnedor.appdriver.sdk.compress.AppDriverException;
import net.jalnedor.appdriver.sdk.compress.LogTask;
import net.jalnedor.appdriver.sdk.compress.SdkUtil;
import net.jalnedor.appdriver.sdk.compress.LocalFileStore;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppDriverLogEvent {

	/**
	 * Handed out through getLock; nothing in this class locks it, so any locking around the shared
	 * fields is up to whoever holds the instance.
	 */
	private final Lock lock = new ReentrantLock();
	
	private Context context;
	
	private SharedPreferences preferences;
	
	private String siteId;
	
	private String loggingId;
	
	private String siteKey;
	
	private String sessionId;

	/**
	 * Starts empty and is reachable only through getPendingEvents, which returns this same list
	 * rather than a copy.
	 */
	private List pendingEvents = new ArrayList();

	private JSONArray dataArray;

	private JSONObject dataObject;
	
	private String lastIp;
	
	/**
	 * The single session; null means no session is running, and every public entry point checks it
	 * first.
	 */
	private static AppDriverLogEvent instance = null;

	private AppDriverLogEvent() {
	}
	
	/**
	 * Static setters take the instance as an argument instead of acting on this, so code that was
	 * handed the instance can change its state.
	 */
	public static void setSessionId(AppDriverLogEvent event, String sessionId) {
		event.sessionId = sessionId;
	}
	
	public static void setDataArray(AppDriverLogEvent event, JSONArray dataArray) {
		event.dataArray = dataArray;
	}
	
	public static void setDataObject(AppDriverLogEvent event, JSONObject dataObject) {
		event.dataObject = dataObject;
	}
	
	public static void setLoggingId(AppDriverLogEvent event, String loggingId) {
		event.loggingId = loggingId;
	}
	
	// The given value is not stored; the last IP is always cleared.
	public static void clearLastIp(AppDriverLogEvent event, String ignored) {
		event.lastIp = null;
	}
	
	public static Lock getLock(AppDriverLogEvent event) {
		return event.lock;
	}
	
	public static Context getContext(AppDriverLogEvent event) {
		return event.context;
	}
	
	public static SharedPreferences getPreferences(AppDriverLogEvent event) {
		return event.preferences;
	}
	
	public static String getSiteId(AppDriverLogEvent event) {
		return event.siteId;
	}
	
	public static String getLoggingId(AppDriverLogEvent event) {
		return event.loggingId;
	}

	public static String getSiteKey(AppDriverLogEvent event) {
		return event.siteKey;
	}
	
	public static String getSessionId(AppDriverLogEvent event) {
		return event.sessionId;
	}
	
	public static List getPendingEvents(AppDriverLogEvent event) {
		return event.pendingEvents;
	}
	
	public static String getLastIp(AppDriverLogEvent event) {
		return event.lastIp;
	}
	
	public static JSONArray getDataArray(AppDriverLogEvent event) {
		return event.dataArray;
	}
	
	public static JSONObject getDataObject(AppDriverLogEvent event) {
		return event.dataObject;
	}
	
	/**
	 * A second call while a session exists only warns; it neither restarts the session nor rereads
	 * the meta-data.
	 */
	public static void startSession(Context context) {
		if (instance == null) {
			SdkUtil.debug("AppDriverLogEvent", "start session.");
			instance = new AppDriverLogEvent();
			try {
				instance.context = context.getApplicationContext();
				// Preferences are opened under a fixed name in private mode, so every session in
				// the app shares the same stored values.
				instance.preferences = instance.context.getSharedPreferences("AppDriverLoggingSessionId", Context.MODE_PRIVATE);
				ApplicationInfo info;
				try {
					info = instance.context.getPackageManager().getApplicationInfo(instance.context.getPackageName(), PackageManager.GET_META_DATA);
				} catch (PackageManager.NameNotFoundException e) {
					throw new AppDriverException(e);
				}
				if (info.metaData == null) {
					throw new AppDriverException("meta-data is null.");
				}
				// Bundle.getBoolean yields false for a missing key, so develop and test modes stay
				// off unless the manifest sets them.
				SdkUtil.setDevelopMode(Boolean.valueOf(info.metaData.getBoolean("DEVELOP_MODE")));
				SdkUtil.setTestMode(Boolean.valueOf(info.metaData.getBoolean("TEST_MODE")));
				instance.siteKey = SdkUtil.getMetaDataString(info, "SITE_KEY");
				instance.siteId = SdkUtil.getMetaDataString(info, "SITE_ID");
				// Both keys are logged before the null checks, so a misconfigured manifest still
				// shows what was read.
				SdkUtil.debug("AppDriverLogEvent", "SITE_ID: " +  instance.siteId);
				SdkUtil.debug("AppDriverLogEvent", "SITE_KEY: " + instance.siteKey);
				if (instance.siteKey == null) {
					throw new AppDriverException("SITE_KEY is null.");
				}
				if (instance.siteId == null) {
					throw new AppDriverException("SITE_ID is null.");
				}
				instance.lastIp = LocalFileStore.getLastIp(instance.context);
				
				// Created only after every check has passed, so a Session Start task is never
				// started for a rejected configuration.
				LogTask logger = new LogTask(instance, "startSession");
				logger.setEvent("Session Start", null);
				logger.execute(new String[0]);
			} catch (AppDriverException e) {
				SdkUtil.error("AppDriverLogEvent", "startSession failed.", e);
				// a failed start leaves no session, so a later start may try again
				instance = null;
			}
		} else {
			SdkUtil.warn("AppDriverLogEvent", "session is already started.");
		}
	}

	public static void logError(String errID, String message, Throwable th) {
		if (instance != null) {
			// th must be non-null, because its toString and message become the name and reason
			// parameters of the Error event.
			Map params = new HashMap();
			params.put("errID", errID);
			params.put("message", message);
			params.put("name", th.toString());
			params.put("reason", th.getMessage());
			logEvent("Error", params);
			SdkUtil.error("AppDriverLogEvent", "logError", th);
		} else {
			SdkUtil.warn("AppDriverLogEvent", "The session is not yet started.");
		}
	}

	public static void logEvent(String name) {
		logEvent(name, null);
	}

	/**
	 * params may be null, as in the one-argument overload; each call builds and executes its own
	 * LogTask, so one event does not wait on another's task object.
	 */
	public static void logEvent(String name, Map params) {
		if (instance != null) {
			try {
				if (false) {
					throw (AppDriverException) null;
				}
				LogTask logger = new LogTask(instance, "saveLogData");
				logger.setEvent(name, params);
				logger.execute(new String[0]);
			} catch (AppDriverException e) {
				SdkUtil.error("AppDriverLogEvent", "The session is not yet started.", e);
			}
		} else {
			SdkUtil.warn("AppDriverLogEvent", "The session is not yet started.");
		}
	}

	public static void stopSession() {
		if (instance != null) {
			try {
				if (false) {
					throw (AppDriverException) null;
				}
				LogTask logger = new LogTask(instance, "stopSession");
				logger.setEvent("Session Stop", null);
				logger.execute(new String[0]);
				// Clearing the static field does not affect the reference already passed to the
				// stop task, and it lets a later startSession build a new instance.
				instance = null;
			} catch (AppDriverException e) {
				SdkUtil.error("AppDriverLogEvent", "stopSession", e);
			}
		} else {
			SdkUtil.warn("AppDriverLogEvent", "session is not yet started.");
		}
	}

}
