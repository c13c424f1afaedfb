package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import net.jalnedor.appdriver.sdk.AppDriverLogEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the analytics SDK's log task: keeps each session's events in its session file through
 * LocalFileStore ("startSession" makes a new session and adds its id to the session list). The
 * analytics server is not rebuilt, so nothing is sent and the files stay.
 */
public class LogTask extends AsyncTask<String, Void, Void> {
	private final AppDriverLogEvent event;
	private final String method;
	private String name;
	private Map params;

	public LogTask(AppDriverLogEvent event, String method) {
		this.event = event;
		this.method = method;
	}

	public void setEvent(String name, Map params) {
		this.name = name;
		this.params = params;
	}

	@Override
	protected Void doInBackground(String... args) {
		Lock lock = AppDriverLogEvent.getLock(event);
		lock.lock();
		try {
			Context context = AppDriverLogEvent.getContext(event);
			if ("startSession".equals(method)) {
				String sid = UUID.randomUUID().toString();
				JSONObject data = new JSONObject();
				data.put("site_id", AppDriverLogEvent.getSiteId(event));
				data.put("session_id", sid);
				data.put("test", SdkUtil.testMode);
				JSONArray events = new JSONArray();
				data.put("events", events);
				AppDriverLogEvent.setSessionId(event, sid);
				AppDriverLogEvent.setDataObject(event, data);
				AppDriverLogEvent.setDataArray(event, events);
				LocalFileStore.appendSessionId(context, sid);
			}
			String sid = AppDriverLogEvent.getSessionId(event);
			if (sid == null) {
				SdkUtil.warn("LogTask", "no session: " + name);
				return null;
			}
			JSONObject e = new JSONObject();
			e.put("name", name);
			e.put("time", System.currentTimeMillis());
			if (params != null) {
				e.put("params", new JSONObject(params));
			}
			AppDriverLogEvent.getDataArray(event).put(e);
			LocalFileStore.saveData(context, AppDriverLogEvent.getDataObject(event), sid);
			SdkUtil.debug("LogTask", method + " " + sid + " " + name);
		} catch (JSONException e) {
			SdkUtil.error("LogTask", method, e);
		} finally {
			lock.unlock();
		}
		return null;
	}
}
