/*
 * Keeps the server addresses for each environment and builds request URLs and POST bodies from
 * them. Every String[] table is indexed by urlBase, whose values are the URL_BASE_* constants: 0
 * for live, 1 for staging and 2 for development. All getters read the same slot at call time. The
 * add* helpers put the app id on a URL query or the session id into a form body, each only when
 * its parameter name is not already there.
 */
package jp.co.bririnix.android.connect;

import java.net.URLEncoder;

public class UrlString {

	//---------------------------------------------
	// Constants
	//---------------------------------------------	
	 
	public static final int URL_BASE_REAL = 0; //本番用
	public static final int URL_BASE_STG = 1;  //ステージング用
	public static final int URL_BASE_DEV = 2;  //開発用
	
	/**
	 * Public and mutable, and read on every getter call, so changing it switches all later URLs at
	 * once. It must stay 0, 1 or 2, since every table has three entries and any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int urlBase = URL_BASE_REAL; //NORMALは本番用
	
	//コネクト側ターゲットサーバ用定数(パラメータ付加)
	public static final String URL_REQUEST_PARAM_CONNECT_APP_ID = "connect_app_id";
	//クッキーのセッションid
	public static final String URL_REQUEST_PARAM_CONNECT_SESSION_ID = "connect_session_id";


	//リクエストURL
	public static final String[] URL_CONNECT_LOGINTOP = {		
		"https://portal.example/index.php?branchId=Login&leafId=LoginTop", //本番用
		"", 																//ステージング
		"http://dev2.studio.example/connect/index.php?branchId=Login&leafId=LoginTop"};																//開発

	/**
	 * Each table keeps the URL_BASE_* order (live, staging, development), so an entry added or
	 * moved in one table must be placed the same way in all of them.
	 */
	public static final String[] URL_CONNECT_AFFILIATE = {		
		"http://aff.studio.example/aff_front/index.php?bid=AffFrontRegist&lid=AffFrontCompLog&Care=8", //本番用
		"", 																																			 //ステージング
		"http://dev2.studio.example/aff_front/index.php?bid=AffFrontRegist&lid=AffFrontCompLog&Care=8"};																		 //開発

	//コネクト側からの遷移時のページのURL
	public static final String[] URL_CONNECT_INVITE = {		
		"http://portal.example/index.php?branchId=General&leafId=FirstView", //本番用
		"", 										//ステージング
		"http://dev2.studio.example/connect/index.php?branchId=General&leafId=FirstView"};										//開発

	public static final String[] URL_USE_APPLI_LOG_API = {		
		"http://api1.portal.example/index_api.php?branchId=ApplicationApi&leafId=AddApp", //本番用
		"", 																																								//ステージング
		"http://dev2.studio.example/connect_api/index_api.php?branchId=ApplicationApi&leafId=AddApp"};																																//開発

	public static final String[] URL_STARTED_LOG_API = {		
		"http://api1.portal.example/index_api.php?branchId=ConnectApi&leafId=RecordLoginLog", //本番用
		"", 																																				   //ステージング
		"http://dev2.studio.example/connect_api/index_api.php?branchId=ConnectApi&leafId=RecordLoginLog"};

	public static final String[] URL_INVITE_FROM_ADDRESS = {		
		"https://portal.example/ja/index.php?branchId=Invite&leafId=InviteFriendInput", //本番用
		"", 																																				  //ステージング
		"http://dev2.studio.example/php-5.3.5/connect/ja/index.php?branchId=Invite&leafId=InviteFriendInput"};																																				  //開発

	public static final String[] URL_AUTO_LOGIN_SEND_POST_DATA = {		
		"https://portal.example/ja/index.php?branchId=Relay&leafId=Auth", //本番用
		"", 																																			 //ステージング
		"http://dev2.studio.example/php-5.3.5/connect/ja/index.php?branchId=Relay&leafId=Auth"};																															 //開発
	
	public static final String[] URL_GOOGLE_AUTH_API = {		
		"https://portal.example/ja/index.php?branchId=Relay&leafId=GoogleAuth", //本番用
		"", 																																			//ステージング
		"http://dev2.studio.example/connect/ja/index.php?branchId=Relay&leafId=GoogleAuth"};																																	 //開発

	public static final String[] URL_PUSH_REGIST = {		
		"http://api1.portal.example/index_api.php?branchId=ApplicationApi&leafId=PushRegister", //本番用
		"", 																			 //ステージング
		"http://dev2.studio.example/connect_api/index_api.php?branchId=ApplicationApi&leafId=PushRegister"}; //開発

	//アプリフッターメニューの取得URL
	public static final String[] URL_FOOTER_REGIST = {		
		"http://game-sp.portal.example/rpgk/index_rpgk_api.php?branchId=ApplicationApi&leafId=GetCommonFooterData", //本番用
		"", 																																		  //ステージング
		"http://game-dev.studio.example/rpgk/index_rpgk_api.php?branchId=ApplicationApi&leafId=GetCommonFooterData"};																															  //開発


	//クッキーのドメイン名(コネクト側)
	public static final String[] SEND_COOKIE_CONNECT_DOMAIN_NAME = {		
		"portal.example", //本番用
		"", 			   //ステージング
		"dev2.studio.example"};		   //開発

	//クッキーのドメイン名(アプリ側)
	public static final String[] SEND_COOKIE_APP_DOMAIN_NAME = {		
		"game-sp.portal.example", //本番用
		"", 			   			  //ステージング
		"game-dev.studio.example"};		   //開発


	//プッシュ通知（通常）
	public static final String[] SEND_PUSH_NOTIFICATION_TOUCH = {		
		"http://api1.portal.example/index_api.php?branchId=SurveyLoggerApi&leafId=Push", //本番用
		"", 																			 //ステージング
		"http://dev2.studio.example/connect_api/index_api.php?branchId=SurveyLoggerApi&leafId=Push"}; //開発

	//プッシュ通知（ログイン）
	public static final String[] SEND_PUSH_NOTIFICATION_TOUCH_LOGIN = {		
		"http://api1.portal.example/index_api.php?branchId=SurveyLoggerApi&leafId=PushLogin", //本番用
		"", 																			 //ステージング							
		"http://dev2.studio.example/connect_api/index_api.php?branchId=SurveyLoggerApi&leafId=PushLogin"}; //開発

	

	/**
	 * コネクトTOPページからAndroid用画面のURLを取得する。
	 * 
	 * 
	 * @return コネクトTOPURL
	 */
	public static String getUrlConnectTop(String connect_app_id) {
		// Returns the table entry for the current urlBase as is, with no parameters appended.
		String ret = URL_CONNECT_LOGINTOP[urlBase];
    DebugLog.d("UrlString_getUrlConnectTop", "url=" + ret);
		return ret;
	}

	/**
	 * コネクト側からの遷移時のURL
	 * 
	 * ベースURLに、アプリのidをパラメータの形式にして付加する。
	 * 
	 * アフィリエイト判定のためにAGの遷移時のURLをGETパラメータに付加する。
	 * その際にパラメータが付加されるため、「URLエンコード」する。
	 * 
	 * @return
	 */
	public static String getUrlConnectFirstViewOfEntryRoute(String connect_app_id, String siteId) {
	
		//パラメータを付加する
		String url_ex = URL_CONNECT_INVITE[urlBase] + "&" + URL_REQUEST_PARAM_CONNECT_APP_ID + "=" + connect_app_id;

    // Form-encodes the whole invite URL so it travels as one value of the outer url parameter. Its
    // &, =, ? and / become %26, %3D, %3F and %2F, so an app id 7 shows up as
    // ...%26connect_app_id%3D7 and does not split into separate parameters of the affiliate URL.
    url_ex = URLEncoder.encode(url_ex);
	
		//アフィリエイトパラメータ
	
		String url = URL_CONNECT_AFFILIATE[urlBase] + "&SiteID=" + siteId + "&url=" + url_ex;
		
	
    DebugLog.d("getUrlConnectFirstViewOfEntryRoute", "url=" + url);
		return url;
	}



	
	/**
	 * アプリを起動したことを送信する	
	 * @return
	 */
	public static String getUrlStartedAppLog() {
		String ret = URL_STARTED_LOG_API[urlBase];
    DebugLog.d("getUrlStartedAppLog", "url=" + ret);
		return ret;
	}
	

	
   /**
	* コネクト登録用アドレスを取得する。
	* 
	* @return 招待用URL
	*/
	public static String getUrlInviteFromAddress() {
		// Like the other plain getters, returns the raw table entry for urlBase without adding any
		// parameter.
		return URL_INVITE_FROM_ADDRESS[urlBase];
	}
	
	
   /**
	* コネクトログイン用のポストデータを送る宛先URLを取得する。
	* 
	* @return コネクトログイン用のURL
	*/
	public static String getUrlAutoLoginSendPostData() {
		return URL_AUTO_LOGIN_SEND_POST_DATA[urlBase];
	}		

   /**
	* (共通用)
	* クッキー送信先ドメイン名(コネクト側)
	* 
	* @return 環境に応じたコネクトのドメイン
	*/
	public static String getSendCookieConnectDomainName() {
		// Returns a bare host name, not a URL, so callers get no scheme or path from it.
		return SEND_COOKIE_CONNECT_DOMAIN_NAME[urlBase];
	}	

   /**
	* (共通用)
	* クッキー送信先ドメイン名(アプリ側)
	* 
	* @return 環境に応じたアプリのドメイン
	*/
	public static String getSendCookieAppDomainName() {
		return SEND_COOKIE_APP_DOMAIN_NAME[urlBase];
	}		

  	
	//---------------------------------------------
	// パラメータの作成
	//---------------------------------------------
  public static String addConnectAppId(String url, String connect_app_id) {
    DebugLog.d("UrlString_addConnectAppId", "before url=" + url);
    // A plain substring test: if the parameter name appears anywhere in url, even inside another
    // name or a value, url comes back unchanged. url must not be null, since contains is called on
    // it.
    if (url.contains(URL_REQUEST_PARAM_CONNECT_APP_ID)) {
      
    } else {
      if (url.contains("?")) {
        url += "&";
        DebugLog.d("UrlString_addConnectAppId", "パラメータが2つ以上");
      } else {
        url += "?";
        DebugLog.d("UrlString_addConnectAppId", "パラメータが1つ");
      }
      
      url += URL_REQUEST_PARAM_CONNECT_APP_ID + "=" + connect_app_id; 
    }
    
    DebugLog.d("UrlString_addConnectAppId", "after url=" + url);
    return url;
  }
  
  public static byte[] addConnectSessionId(String postData) {
    // The id comes from the ConnectSessionIdManager singleton and is concatenated as is, with no
    // encoding; by string concatenation a null id would be written as the text null.
    String session_id = ConnectSessionIdManager.getInstance().getSessionId();
    
    // A null body is treated as empty, so the result then holds just the session pair.
    if (postData == null) {
      postData = "";
    }
    DebugLog.d("UrlString_addConnectSessionId", "before postData=" + postData);
    // Same substring rule as addConnectAppId: a body that already names the parameter anywhere is
    // passed through untouched.
    if (postData.contains(URL_REQUEST_PARAM_CONNECT_SESSION_ID)) {
      
    } else {
      // With session id S, a=1 becomes a=1&connect_session_id=S, and an empty body becomes
      // connect_session_id=S with no leading &.
      if (postData.length() > 0) {
        postData += "&" + URL_REQUEST_PARAM_CONNECT_SESSION_ID + "=" + session_id;
      } else {
        postData = URL_REQUEST_PARAM_CONNECT_SESSION_ID + "=" + session_id;
      }
    }
    DebugLog.d("UrlString_addConnectSessionId", "after postData=" + postData);
    // Returns the finished body as bytes in the platform default charset.
    return postData.getBytes();
  }	

}
