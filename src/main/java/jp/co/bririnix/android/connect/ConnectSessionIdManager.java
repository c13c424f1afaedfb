/*
 * Keeps one connect_session_id value for the whole app, behind a lazily created singleton.
 * parseCookie pulls the value out of a raw cookie header, and getCookieValue looks up any key in
 * the same way. The value itself lives in a static field, so it is shared by every caller.
 */
package jp.co.bririnix.android.connect;

/**
 * connect_session_idの保持を担います．
 * シングルトンであるため，このクラスの getInstance() メソッドを経由してインターフェースを利用してください。
 *
 */
public class ConnectSessionIdManager {

	/**
	 * Cookieのキー名です．
	 * 変更されることが無いよう，定数として定義しています。
	 */
	public static final String COOKIE_KEY_NAME_CONNECT_SESSION_ID = "connect_session_id";

	/**
	 * このクラスのインスタンス変数です。
	 * シングルトン実装のためのインスタンスです。
	 */
	private static ConnectSessionIdManager mInstance;

	/**
	 * connect_session_id の値を保持する変数です。
	 */
	private static String mConnectSessionId = "";

	/**
	 * シングルトン実装のため，コンストラクタを隠蔽します．
	 */
	private ConnectSessionIdManager() {
	}

	/**
	 * プロジェクト実行時に常に同一インスタンスを返します．
	 * @return インスタンス
	 */
	public static ConnectSessionIdManager getInstance() {
		// The instance is created on the first call and reused after that.
		if (mInstance == null) {
			mInstance = new ConnectSessionIdManager();
		}
		return mInstance;
	}

	/**
	 * セッションIDの保持知るcookie値を初期化します．
	 */
	public void initSessionId() {
		mConnectSessionId = "";
	}

	/**
	 * セッションIDが格納されている場合は true を返します。
	 * @return セッションIDの有無
	 */
	public boolean hasSessionId() {
		// Both null and the empty string count as no session.
		return (mConnectSessionId != null && !mConnectSessionId.equals(""));
	}

	/**
	 * セッションIDの保持値を返します．
	 * @return ConnectSessionId
	 */
	public String getSessionId() {
		return mConnectSessionId;
	}

	/**
	 * cookieをパースして mConnectSessionId に値を保持します．
	 * @param cookie connect_session_id を検索するcookie値
	 */
	public void parseCookie(String cookie) {
		if (cookie == null ) {
			return;
		}
		// Entries are split on ";" and then on "=", so an entry whose value contains "=" has more
		// than two parts and is skipped.
		String[] entries = cookie.split(";");
		if (entries == null) {
			return;
		}
		for (int i=0; i<entries.length; i++) {
			entries[i] = entries[i].trim();
			DebugLog.d("parseCookie", "i="+i+ "   "+ entries[i].split("=")[0]);
			final String[] keyValue = entries[i].split("=");
			// Example: "a=1; connect_session_id=xyz" stores "xyz". When no entry matches, the
			// previously held id is kept unchanged.
			if (keyValue != null && keyValue.length == 2 && keyValue[0].equals("connect_session_id")) {
				mConnectSessionId = keyValue[1];
				return;
			}
		}
	}
	
	/**
	 * 任意のcookie keyに対する値を返します．
	 * @param cookie cookie文字列
	 * @param key 値を返すキー
	 * @return 値
	 */
	public String getCookieValue(String cookie,String key)
	{
		if( cookie == null )return null;

	    final String[] entries = cookie.split(";");
	    if( entries == null )return null;
	    
	    for (int i=0; i<entries.length; i++)
	    {
	        entries[i] = entries[i].trim();
	        final String[] keyValue = entries[i].split("=");
	        if( keyValue == null )continue;
	        String name ="";
	        if(keyValue.length>=1)name = keyValue[0];
	        DebugLog.d("parseCookie", "name="+name);
	        // Example: looking up "login_count" in "login_count=3; x=y" returns "3". An entry such
	        // as "flag" with no "=" never matches.
	        if (keyValue != null && keyValue.length == 2 && keyValue[0].equals(key)) {
	            return keyValue[1];
	        }
	    }
	    // null means the key is absent or its entry did not split into exactly one name and one
	    // value.
	    return null;
	}

}
