/*
 * Holds project-wide feature switches as public static booleans with defaults, and lets one
 * configuration string override them once. It also keeps a push-notification id taken from launch
 * intents. readFile splits the string into tokens and, for each recognised key, takes the next
 * token as its value. setIntentParam copies an intent's push_id extra into the stored id that
 * hasPushID, getPushID and clearPushID read and reset.
 */
package jp.co.bririnix.android.connect;

import android.app.Activity;
import android.content.Intent;

import java.util.StringTokenizer;

/**
 * 
 * プロジェクト毎の設定状態を一元化します
 */
public class ProjectConfig {
	
	/** Googleアカウント使用フラグ　*/
	public static boolean ENABLE_GOOGLE_ACCOUNT = true;
	/** Push通知使用フラグ　*/
	public static boolean ENABLE_PUSH_NOTIFICATION = true;
	/** フッター使用フラグ  */
	public static boolean ENABLE_APPLICATION_FOOTER = true;
	/** LVLチェック実施フラグ　*/
	public static boolean ENABLE_LVL_CHECK = false;
	/** AuスマートパスSDK使用フラグ　*/
	public static boolean ENABLE_AU_SMART_PASS = false;


	/**
	 * Guards readFile so only the first call applies settings; later calls return without reading.
	 */
	private static boolean isReadFile = false;
	/**
	 * コンフィグファイルより読み出しを行います
	 * @param activity
	 */
	public static void readFile(Activity activity){
		readFile(activity.getString(R.string.connectsdkcfg));
	}
	public static void readFile(String strConnectsdkcfg){
		//一度読み込んだら出来ないようにする
		if(isReadFile == false){
		try {
	        String value = null;//事前に設定方法を設定しておく
            
            // Whitespace and ,:;<=> all separate tokens, so "LVL_CHECK=true, AU_SMART_PASS:NO"
            // sets LVL_CHECK true and AU_SMART_PASS false.
            StringTokenizer st = new StringTokenizer(strConnectsdkcfg, " \t\n\r\f,:;<=>", false);
            DebugLog.d("■■■■■config",strConnectsdkcfg);

            if(strConnectsdkcfg.length() > 0){
	            // Tokens that match no key are skipped one at a time.
	            while(st.hasMoreTokens()) {
	                String token = st.nextToken();
	                if(token.equals("GOOGLE_ACCOUNT")){
	                	// A key that is the last token has no value; nextToken() then throws, the
	                	// catch below logs it, and settings already applied stay in place.
	                	value = st.nextToken();
	            		ENABLE_GOOGLE_ACCOUNT = toBoolean(value);
	                    DebugLog.d("■■■■■config","[ENABLE_GOOGLE_ACCOUNT] "+ ENABLE_GOOGLE_ACCOUNT);
	                }
	                else if(token.equals("PUSH_NOTIFICATION")){
	                	value = st.nextToken();
	                	ENABLE_PUSH_NOTIFICATION = toBoolean(value);
	                    DebugLog.d("■■■■■config","[ENABLE_PUSH_NOTIFICATION] "+ ENABLE_PUSH_NOTIFICATION);
	                }
	                else if(token.equals("APPLICATION_FOOTER")){
	                	value = st.nextToken();
	                	ENABLE_APPLICATION_FOOTER = toBoolean(value);
	                    DebugLog.d("■■■■■config","[ENABLE_APPLICATION_FOOTER] "+ ENABLE_APPLICATION_FOOTER);
	                }
	                else if(token.equals("LVL_CHECK")){
	                	value = st.nextToken();
	                	ENABLE_LVL_CHECK = toBoolean(value);
	                    DebugLog.d("■■■■■config","[ENABLE_LVL_CHECK] "+ ENABLE_LVL_CHECK);
	                }
	                else if(token.equals("AU_SMART_PASS")){
	                	value = st.nextToken();
	                	ENABLE_AU_SMART_PASS = toBoolean(value);
	                    DebugLog.d("■■■■■config","[ENABLE_AU_SMART_PASS] "+ ENABLE_AU_SMART_PASS);
	                }
	            }
            }
        } catch (Exception e) {
            DebugLog.d("■■■■■config","error");
        }
		// Set even after an exception or an empty string, so a failed read is not retried.
		isReadFile = true;
		}
	}
	
	/**
	 * 文字列からブール型に変更します。
	 * @param str
	 * @return
	 */
	private static boolean toBoolean(String str){
		// Exact, case-sensitive match against four spellings; "True", "on" or "1" give false.
		boolean ret = false;
		if( str.equals("true")){
			ret = true;
		}
		if( str.equals("TRUE")){
			ret = true;
		}
		if( str.equals("ON")){
			ret = true;
		}
		if( str.equals("YES")){
			ret = true;
		}
		return ret;
	}
	
	
	/**
	 * Push通知に対するID
	 */
	private static String pushID = null;
	/**
	 * Push通知のパラメータを設定します
	 * @param id
	 */
	public static void setPushID(String id){
		// String concatenation turns a null id into the text "null", so hasPushID() is true after
		// any call.
		pushID  = "";
		pushID += id;
	}
	public static String getPushID(){
		return pushID;
	}
	public static void clearPushID(){
		pushID = null;
	}
	/**
	 * A null id means no push id is stored, whether none was set or clearPushID() ran.
	 */
	public static boolean hasPushID(){
		boolean ret = false;
		if(pushID != null){
			ret = true;
		}
		return ret;
	}
	
	/**
	 * GooglePushのIntent情報を設定します
	 * @param intent
	 */
	public static void setIntentParam(Intent intent){
        // getStringExtra returns null when the extra is absent, in which case the stored id is
        // left unchanged.
        String paramID = intent.getStringExtra("push_id");
        // なにかしらのアプリ起動からの、インテント起動 =パラメータID設定を行う
        if(paramID != null){
        	ProjectConfig.setPushID(paramID);
        }
	}
}
