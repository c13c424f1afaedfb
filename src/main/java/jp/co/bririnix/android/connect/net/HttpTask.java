package jp.co.bririnix.android.connect.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.co.bririnix.android.connect.DebugLog;

/**
 * フォームのPOSTを別スレッドで送り、結果をメインスレッドでHttpHandlerに返します
 */
public class HttpTask {

	private final String url;
	private final HttpHandler handler;
	private final StringBuilder postParam = new StringBuilder();
	private final StringBuilder cookieParam = new StringBuilder();

	public HttpTask(Context context, String url, HttpHandler handler) {
		this.url = url;
		this.handler = handler;
	}

	public void addPostParam(String key, String value) {
		append(postParam, "&", key, value);
	}

	public void setCookieParam(String key, String value) {
		append(cookieParam, "; ", key, value);
	}

	private static void append(StringBuilder sb, String separator, String key, String value) {
		try {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			DebugLog.e("HttpTask_append", e.toString());
		}
	}

	public void execute() {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				String body = null;
				String error = null;
				try {
					body = post();
				} catch (Exception e) {
					error = e.toString();
					DebugLog.e("HttpTask_execute", "url=" + url + " " + error);
				}
				final String result = body;
				final String failure = error;
				mainHandler.post(new Runnable() {
					public void run() {
						if (handler == null) {
							return;
						}
						if (failure == null) {
							handler.onPostCompleted(result);
						} else {
							handler.onPostFailed(failure);
						}
					}
				});
			}
		}).start();
	}

	private String post() throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(NetManager.TIMEOUT);
			con.setReadTimeout(NetManager.TIMEOUT);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if (cookieParam.length() > 0) {
				con.setRequestProperty("Cookie", cookieParam.toString());
			}
			OutputStream out = con.getOutputStream();
			out.write(postParam.toString().getBytes("UTF-8"));
			out.close();
			int code = con.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("HTTP " + code);
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			in.close();
			return buf.toString("UTF-8");
		} finally {
			con.disconnect();
		}
	}
}
