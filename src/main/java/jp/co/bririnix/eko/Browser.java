/*
 * Builds a start-up log request URL from a base chosen by stage plus the app and connect ids,
 * fetches it synchronously through doGet, and records the outcome in a shared static status.
 * getStatusAppStartLog reads that status and ReleaseBrowser puts it back to NONE, so a caller can
 * poll it after sendStartedAppLog returns.
 */
package jp.co.bririnix.eko;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Browser{
	
	//ログイン時利用API
	public static final String URL_STARTED_LOG_API[] = {
		"http://api1.loginlog.example/index_api.php?branchId=ConnectApi&leafId=RecordLoginLog",
		"",
		"http://dev.loginlog.example/api/index_api.php?branchId=ConnectApi&leafId=RecordLoginLog",
	};
	//ログイン時利用APIにパラメータとして渡す値
	public static final String LOG_API_CONNECT_APP_ID = "connect_app_id";	//アプリ固有ID
	public static final String LOG_API_CONNECT_ID = "connect_id";
	public static final String LOG_API_CONNECT_SES_ID = "connect_session_id";
	
	//ログイン時利用APIの利用結果
	public static final int STAT_APPSTARTLOG_NONE = 0;
	public static final int STAT_APPSTARTLOG_OK = 1;
	public static final int STAT_APPSTARTLOG_NG = 2;
	public static final int STAT_APPSTARTLOG_ERROR = -1;
	/**
	 * Shared by every caller; stays NONE until sendStartedAppLog finishes, then holds OK or NG
	 * until ReleaseBrowser resets it.
	 */
	public static int m_appStartLogStatus = STAT_APPSTARTLOG_NONE;
	
	public static void sendStartedAppLog(int stage, String appId, String connectId)
	{
		// stage indexes URL_STARTED_LOG_API directly, so only 0 to 2 are valid; e.g. appId A1 and
		// connectId 7 append &connect_app_id=A1&connect_id=7 to the base.
		String url = URL_STARTED_LOG_API[stage];
		url += "&"+LOG_API_CONNECT_APP_ID+"="+appId;
		url += "&"+LOG_API_CONNECT_ID+"="+connectId;
		
		String res_body = doGet(url);
		// doGet gives null both for a non-200 status and for any failure, so NG does not tell them
		// apart.
		if(res_body != null){
			m_appStartLogStatus = STAT_APPSTARTLOG_OK;
			 
		}else{
			m_appStartLogStatus = STAT_APPSTARTLOG_NG;
		}
	}
	
	
	/**
	 * Returns the body only for HTTP 200. A non-200 status, a network error or any other exception
	 * all give null. Each call makes a new client and shuts it down when done.
	 */
	public static String doGet(String url) {
		    
		    String res_body = null;
		    HttpClient httpClient = new DefaultHttpClient();
		    
		    try {
		    	HttpGet httpGet = new HttpGet(url);
		      
		    	HttpResponse response = httpClient.execute(httpGet);
		       
		    	// ステータスコードの取得
		    	int status = response.getStatusLine().getStatusCode();
		    	if (status != HttpStatus.SC_OK) {
		    		  throw new Exception("");
		    	}
		    	
		    	//文字化けしないようUTF-8で処理
		        res_body = EntityUtils.toString(response.getEntity() , "UTF-8");
		        
		    } catch(Exception e) {
		    	
		    } finally {
		    	// 接続を解放する (応答を読み終えていなくても)
		    	httpClient.getConnectionManager().shutdown();
		    }
		    
		    return res_body;
		    
	}//end_doGet
	
	/**
	 * ログイン時APIの処理が終わっているかチェック
	 */
	public static int getStatusAppStartLog()
	{
		return m_appStartLogStatus;
	}
	
	public static void ReleaseBrowser() {	
		m_appStartLogStatus = STAT_APPSTARTLOG_NONE;
		
	}

}
