/*
 * Persists SDK data in the app's private files: the last IP, one JSON text file per session named
 * "appdriver_" plus the session id, and a session list file with one id per line. Every read and
 * write uses UTF-8. The handled I/O exceptions are logged through LogUtil and not rethrown, so a
 * missing file gives the caller an empty string, null or an empty list. removeSessions ties the
 * two stores together: it deletes each session's data file, then rewrites the list without those
 * ids.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ローカルのファイル処理クラス
 */
public final class LocalFileStore {

	/**
	 * Returns the IP last written by saveCurrentIp, with all lines joined and no separators
	 * between them; a missing or unreadable file is logged and gives an empty string, never null.
	 */
	public static String getLastIp(Context context) {
		StringBuilder str = new StringBuilder();
		try {
			FileInputStream fis = context.openFileInput("appdriver_last_ip");

			InputStreamReader ir = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(ir);

			String data;
			while ((data = br.readLine()) != null) {
				str.append(data);
			}

			br.close();
			ir.close();
			fis.close();
		} catch (FileNotFoundException e) {
			LogUtil.error("LogEventFileUtils", "getLastIp", e);
		} catch (IOException e) {
			LogUtil.error("LogEventFileUtils", "getLastIp", e);
		}

		return str.toString();
	}

	/**
	 * result is set only after the whole file is read, so a missing file or a read error returns
	 * null rather than partial text.
	 */
	static String loadData(Context context, String sid) {
		String result = null;
		try {
			FileInputStream fis = context.openFileInput(
					"appdriver_" + sid);
			
			InputStreamReader ir = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(ir);
			
			StringBuilder str = new StringBuilder();
			String data;
			while((data = br.readLine()) != null ) {
				str.append(data);
			}
			result = str.toString();
			
			br.close();
			ir.close();
			fis.close();
		} catch (FileNotFoundException e) {
			LogUtil.error("LogEventFileUtils", "addPostData", e);
		} catch (IOException e) {
			LogUtil.error("LogEventFileUtils", "addPostData", e);
		}
		return result;
	}

	/**
	 * Each line of the list file becomes one entry, in file order; a missing file gives an empty
	 * list, so callers can iterate without a null check.
	 */
	static List getSessionIdList(Context context) {
		List result = new ArrayList();

		try {
			FileInputStream fis = context.openFileInput("appdriver_session.list");

			InputStreamReader ir = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(ir);

			String data;
			while ((data = br.readLine()) != null) {
				result.add(data);
			}

			br.close();
			ir.close();
			fis.close();
		} catch (FileNotFoundException e) {
			LogUtil.error("LogEventFileUtils", "getSessionIdList", e);
		} catch (IOException e) {
			LogUtil.error("LogEventFileUtils", "getSessionIdList", e);
		}
		return result;
	}

	static void appendSessionId(Context context, String sid) {
		try {
			// MODE_APPEND keeps earlier ids, and the trailing newline puts this id on its own line
			// when getSessionIdList reads it back.
			FileOutputStream fos = context.openFileOutput("appdriver_session.list", Context.MODE_APPEND);

			PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));

			pw.append(sid + "\n");

			pw.close();
			fos.close();
		} catch (UnsupportedEncodingException e) {
			LogUtil.error("LogEventFileUtils", "appendSessionId", e);
		} catch (FileNotFoundException e) {
			LogUtil.error("LogEventFileUtils", "appendSessionId", e);
		} catch (IOException e) {
			LogUtil.error("LogEventFileUtils", "appendSessionId", e);
		}
	}

	static void saveCurrentIp(Context context, String ip, JSONObject o) throws JSONException {
		// The ip is put into o first, so a JSONException from put propagates before the file is
		// touched.
		o.put("ip", ip);

		try {
			// MODE_PRIVATE replaces the file contents, so only the latest ip is kept.
			FileOutputStream fos = context.openFileOutput("appdriver_last_ip", Context.MODE_PRIVATE);

			PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));

			pw.append(ip);

			pw.close();
		} catch (UnsupportedEncodingException e) {
			LogUtil.error("LogEventFileUtils", "saveCurrentIp", e);
		} catch (FileNotFoundException e) {
			LogUtil.error("LogEventFileUtils", "saveCurrentIp", e);
		}
	}

	static void updateSessionIdList(Context context, List sids) {
		try {
			// MODE_PRIVATE truncates the list, so afterwards the file holds exactly the ids in
			// sids, one per line.
			FileOutputStream fos = context.openFileOutput("appdriver_session.list", Context.MODE_PRIVATE);

			PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));

			for (Iterator it = sids.iterator(); it.hasNext();) {
				String sid = (String) it.next();
				pw.append(sid + "\n");
			}
			pw.close();
			fos.close();
		} catch (UnsupportedEncodingException e) {
			LogUtil.error("LogEventFileUtils", "updateSessionIdList", e);
		} catch (FileNotFoundException e) {
			LogUtil.error("LogEventFileUtils", "updateSessionIdList", e);
		} catch (IOException e) {
			LogUtil.error("LogEventFileUtils", "updateSessionIdList", e);
		}
	}

	static void saveData(Context context, JSONObject o, String sid) {
		try {
			// Overwrites any earlier data for the same sid; loadData reads it back from this same
			// file name.
			FileOutputStream fos = context.openFileOutput("appdriver_" + sid, Context.MODE_PRIVATE);

			PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));

			pw.append(o.toString());

			pw.close();
		} catch (UnsupportedEncodingException e) {
			LogUtil.error("LogEventFileUtils", "saveData", e);
		} catch (FileNotFoundException e) {
			LogUtil.error("LogEventFileUtils", "saveData", e);
		}
	}

	static void removeSessions(Context context, List sids) {
		List currentSessions = getSessionIdList(context);

		for (Iterator it = sids.iterator(); it.hasNext();) {
			String sid = (String) it.next();

			// The data file is deleted whether or not the id appears in the list.
			context.deleteFile("appdriver_" + sid);

			// List.remove drops only the first matching entry and returns false when the id is not
			// listed, and that result is what gets logged.
			LogUtil.debug("LogEventFileUtils", "removeSid: " + sid + " " + currentSessions.remove(sid));
		}
		// The list is rewritten once after the loop: for example, a stored list a,b,c and sids [b]
		// leave a file holding "a\nc\n".
		updateSessionIdList(context, currentSessions);
		currentSessions.clear();
	}
}
