/*
 * Base Activity that carries the connect handshake with BrowserActivity. onCreate calls
 * ProjectConfig with this activity and its intent, then reads the launch session id;
 * startBrowserActivity opens BrowserActivity for a result, and onActivityResult stores the session
 * id and boot params that come back. setUpInviteCookie takes an "ikey" query value from a URI, and
 * startBrowserActivity forwards it. A SharedPreferences flag records whether the invite entry page
 * has been opened. Static fields hold the started flag, values from other-app launches and the
 * game top URL, and are shared by every instance.
 */
package jp.co.bririnix.android.connect;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

public class AppliActivity extends Activity {

	/**
	 * setUpInviteCookie keeps a query value only when its key equals this text exactly.
	 */
	private static final String PARAM_IKEY = "ikey";
	private static final String SAVE_INVITE = "connectInvite";
	private static final String SAVE_INVITE_IS_FIRST = "isFirst";

	/**
	 * Starts empty but can become null when extras lack the key, because Bundle.getString then
	 * returns null.
	 */
	private String connectSessionId = "";
	private String bootParams = "";
	private String inviteParamIkeyValue = "";

	/**
	 * Static, so once set it stays true for every instance for the life of the process; no shown
	 * code sets it back to false.
	 */
	private static boolean flagStartedActivity = false;

	public static boolean isStartedActivity() {
		return flagStartedActivity;
	}

	public static void setStartedActivity() {
		flagStartedActivity = true;
	}

	/**
	 * コネクト部分のみを呼び出す際に用いるためのActivity。
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ProjectConfig.readFile(this);
		ProjectConfig.setIntentParam(getIntent());
		// The launching intent's session id is read once, so a later start keeps the id that the
		// browser returned.
		setUpConnectSessionId(getIntent());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on each start against the same launching intent, so the static other-app fields are
		// read again every time.
		setUpStartedFromOtherAppParam(getIntent());
		DebugLog.d("AppliActivity_getConnectSessionId",
				"hasConnectSessionId=" + hasConnectSessionId());
		DebugLog.d("AppliActivity_getConnectSessionId", "connectSessionId="
				+ getConnectSessionId());
	}

	/**
	 * 新しいブラウザアクティビティを立ち上げる
	 * 
	 * @param url
	 */
	public void startBrowserActivity(String url) {
		DebugLog.d("AppliActivity_startBrowserActivity", "url=" + url);
		Intent intent = new Intent(this, BrowserActivity.class);
		// ブラウザから呼び出されたjapClient内のActivityであることをブラウザ側に知らせる
		intent.putExtra("connectAtoBStartAppli", "true");
		// A null or empty url sends no URL extra at all.
		if (url != null && !url.equals("")) {
			DebugLog.d("AppliActivity_startBrowserActivity", "urlを設定");
			intent.putExtra("connecAtoBtUrl", url);
		}
		if(!inviteParamIkeyValue.equals("")){
			DebugLog.d("AppliActivity_startBrowserActivity", "connect_invite_keyを設定");
			intent.putExtra("connectAtoBIkey", inviteParamIkeyValue);
		}
		// This request code must match the check in onActivityResult, or the returned session id
		// is never read.
		startActivityForResult(intent, 0 /* request code */);
	}

	public String getConnectAppId() {
		return getString(R.string.connect_app_id);
	}

	/**
	 * intentからセッションIDを抽出する
	 * 
	 * @param intent
	 */
	protected void setUpConnectSessionId(Intent intent) {
		if (intent == null) {
			DebugLog.d("AppliActivity_setUpConnectSessionId", "error: intent null");
		} else {
			Bundle extras = intent.getExtras();
			DebugLog.d("AppliActivity_setUpConnectSessionId", "extras=" + extras);
			if (extras != null) {
				// Overwrites any earlier id, even with null when the key is absent.
				connectSessionId = extras.getString("connectBtoASessionId");
			}
			DebugLog.d("AppliActivity_setUpConnectSessionId", "connectSessionId="
					+ connectSessionId);
		}
	}

	/**
	 * 読み込んだ後のセッションID
	 * 
	 * @return
	 */
	public String getConnectSessionId() {
		return connectSessionId;
	}

	/**
	 * korecore内で管理しているセッションIDを外の世界が保持しているか
	 */
	public boolean hasConnectSessionId() {
		// A null id and an empty id both count as no session.
		if (connectSessionId == null) {
			return false;
		} else if (connectSessionId.equals("")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * intentから招待コードを抽出する
	 * 
	 * @param intent
	 */
	protected void setUpBootParams(Intent intent) {
		if (intent == null) {
			DebugLog.d("AppliActivity_setUpBootParams", "error: intent null");
		} else {
			Bundle extras = intent.getExtras();
			DebugLog.d("AppliActivity_setUpBootParams", "extras=" + extras);
			if (extras != null) {
				// Like the session id, this is replaced by null when the extras lack the key.
				bootParams = extras.getString("connectBtoABootParams");
			}
			DebugLog.d("AppliActivity_setUpBootParams", "bootParams="
					+ bootParams);
		}
	}

	/**
	 * 読み込んだ後の招待コード
	 * 
	 * @return
	 */
	public String getBootParams() {
		return bootParams;
	}

	/**
	 * 招待コードをクリアする
	 */
	public void clearBootParams() {
		bootParams = "";
	}

	/**
	 * 招待コードを確実に受け取るためのページを開く
	 */
	public void startInviteAckPage() {
		// 招待コードを解析する場合、招待IDのクッキー保存はfalseにする
		writeInviteFirst();
		// writeInviteFirst runs before the page opens, so isFirstOfInvite returns false from then
		// on.
		String uriString = UrlString.getUrlConnectFirstViewOfEntryRoute(getConnectAppId(),
				getString(R.string.site_id));
		DebugLog.d("AppliActivity_start", "uriString=" + uriString);
		Uri uri = Uri.parse(uriString);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
	}

	/**
	 * 招待コードによる起動が、初めてかどうかチェック
	 * 
	 * @return
	 */
	public boolean isFirstOfInvite() {
		DebugLog.d("AppliActivity_isFirstOfInvite", "start");
		String id = getString(R.string.site_id);
		boolean ret = false;
		// With an empty site_id the result is false whatever the stored flag says.
		if (id == null || id.length() == 0) {
			DebugLog.d("AppliActivity_isFirstOfInvite", "site_id未設定");
		} else {
			SharedPreferences pref = getSharedPreferences(SAVE_INVITE, 0);
			String isFirst = pref.getString(SAVE_INVITE_IS_FIRST, "");
			DebugLog.d("AppliActivity_isFirstOfInvite", "isFirst=" + isFirst
					+ "****");
			// True only while no flag is stored; writeInviteFirst stores "false", and nothing
			// shown removes it.
			ret = isFirst.equals("");
		}
		return ret;
	}

	/**
	 * 招待コード（全部）をインテントから取得して、招待者IDクッキーをセットする。
	 */
	public void setUpInviteCookie() {
		// getDataString is null when the intent has no data URI, and the overload then changes
		// nothing.
		String uri = getIntent().getDataString();
		setUpInviteCookie(uri);
	}

	/**
	 * 招待コードからURIを読み込んで、招待IDのクッキー領域を設定
	 * 
	 * @param uri
	 */
	public void setUpInviteCookie(String uri) {
		DebugLog.d("AppliActivity_setUpInviteCookie", "start");
		DebugLog.d("AppliActivity_setUpInviteCookie", "uri=" + uri);
		if (uri != null) {
			String uriParts[];
			uriParts = uri.split("\\?");
			if (uriParts != null && uriParts.length >= 2) {
				String params[] = uriParts[1].split("&");
				if (params != null) {
					for (int i = 0; i < params.length; i++) {
						params[i] = params[i].trim();
						DebugLog.d("setUpInviteCookie", "i=" + i + "   "
								+ params[i]);
						String[] keyValue = params[i].split("=");
						// "ikey=" splits into one part and "ikey=a=b" into three, so both are
						// skipped. When several pairs match, the last one wins, and a URI with no
						// match keeps the earlier value.
						if (keyValue != null && keyValue.length == 2
								&& keyValue[0].equals(PARAM_IKEY)) {
							inviteParamIkeyValue = keyValue[1];
						}
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		DebugLog.d("AppliActivity_onActivityResult", "");
		// A cancelled result or another request code leaves both the session id and the boot
		// params unchanged.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			DebugLog.d("AppliActivity_onActivityResult", "abc");
			setUpConnectSessionId(intent);
			setUpBootParams(intent);
		}
	}

	private void writeInviteFirst() {
		DebugLog.d("AppliActivity_writeInviteFirst", "start");
		SharedPreferences pref = getSharedPreferences(SAVE_INVITE, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(SAVE_INVITE_IS_FIRST, "false");
		// commit writes synchronously, so the flag is stored before startInviteAckPage launches
		// the view intent.
		editor.commit();
	}

	/**
	 * ブラウザアクティビティ側の戻るボタンが押されたかどうかを取得する
	 * 
	 * @return
	 */
	public static boolean getBrowsePushBackKey() {
		// Reads BrowserActivity's static field directly, so the value is shared across all
		// instances.
		return BrowserActivity.isPushBackKey;
	}

	/**
	 * ブラウザアクティビティの戻るボタン押しフラグをリセットする
	 */
	public static void resetBrowsePushBackKeyFlag() {
		BrowserActivity.isPushBackKey = false;
	}

	

	//**********以降はそれ以外の起動に関するメソッド**********
	private static String startedFromOtherApp = "";
	private static String connectSessionIdFromOtherApp = "";
	private static String urlGameTop = "";

	protected void setUpStartedFromOtherAppParam(Intent intent) {
		if (intent == null) {
			DebugLog.d("AppliActivity_setUpStartedFromOtherAppParam", "error: intent null");
		} else {
			Bundle extras = intent.getExtras();
			DebugLog.d("AppliActivity_setUpStartedFromOtherAppParam", "extras=" + extras);
			if (extras != null) {
				// Both static fields are replaced on every start that has extras, with null when a
				// key is missing.
				startedFromOtherApp = extras.getString("startedFromOtherApp");
				connectSessionIdFromOtherApp = extras.getString("connectBtoASessionId");
			}
			DebugLog.d("AppliActivity_setUpStartedFromOtherAppParam", "startedFromOtherApp=" + startedFromOtherApp);
			DebugLog.d("AppliActivity_setUpStartedFromOtherAppParam", "connectSessionIdFromOtherApp=" + connectSessionIdFromOtherApp);
		}
	}

	public static boolean isStartedFromOtherApp() {
		boolean ret = false;
		// Null and empty both mean the app was not started from another app.
		if(startedFromOtherApp != null && !startedFromOtherApp.equals("")){
			ret = true;
			DebugLog.d("AppliActivity_isStartedFromOtherApp", "isStartedFromOtherApp() " + ret);
		}
		else
			DebugLog.d("AppliActivity_isStartedFromOtherApp", "isStartedFromOtherApp() " + ret);
		return ret;
	}

	public static String getConnectSessionIdFromOtherApp() {
		return connectSessionIdFromOtherApp;
	}

	/**
	 * Only this setter changes the value, and it starts out empty.
	 */
	public static void setUrlGameTop(String s){
		urlGameTop = s;
	}

	public static String getUrlGameTop(){
		return urlGameTop;
	}
	
}
