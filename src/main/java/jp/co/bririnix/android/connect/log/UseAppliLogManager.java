/*
 * Sends one usage-log POST carrying a session ID and an application ID, as a small state machine
 * driven by whatever thread runs it. run calls update repeatedly until the scene is FINISH. Each
 * update acts on the current scene, then applies the scene requested through changeScene, so a
 * transition only takes effect at the end of a step. The flow starts the shared NetManager, sends
 * once it reports started, then polls its status. A successful reply containing true stores false
 * in useAppli.bin, and both success and error release NetManager before finishing.
 */
package jp.co.bririnix.android.connect.log;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.UrlString;
import jp.co.bririnix.android.connect.net.NetManager;
import jp.co.bririnix.android.connect.util.Strage;

public class UseAppliLogManager implements Runnable {
	
	/**
	 * The endpoint is picked from the URL table by UrlString.urlBase when the instance is created,
	 * so a later change to urlBase has no effect here.
	 */
	private String USE_LOG_URL = UrlString.URL_USE_APPLI_LOG_API[UrlString.urlBase];
	
	//シーン管理用
	private enum SceneStatus{
		INIT,						//初期化
		COMMUNICATE_USE_APPLI_LOG,	//Connect解析ログ送信
		COMMUNICATE_RESPONSE_WAIT,	//通信レスポンス確認
		FINISH,						//終了
	};
	private SceneStatus scene = SceneStatus.INIT;
	private SceneStatus nextScene = SceneStatus.INIT;
	
	//セッションID
	private String connectSessionID = "";
	private String connectAppliID = "";
	
	//通信レスポンス格納用
	private String responseStr = "";
	
	private Context context = null;
	
	//コンストラクタ
	public UseAppliLogManager(String inSessionID, String inAppliID, Context inContext)
	{
		init(inSessionID, inAppliID, inContext);
	}
	
	/*
	 * 初期化
	 * [内容]
	 * ・セッションIDの受け取り
	 */
	public void init(String inSessionID, String inAppliID, Context inContext)
	{
		DebugLog.d("UseAppliLogManager_init", "start");
		
		scene = SceneStatus.INIT;
		nextScene = SceneStatus.INIT;
		
		//セッションID取得
		connectSessionID = inSessionID;
		
		//アプリケーションID取得
		connectAppliID = inAppliID;
		
		//contextの取得
		context = inContext;
	}
	
	@Override
	public void run() {
		while(scene != SceneStatus.FINISH)
		{
			update();
		}
	}
	
	private void update()
	{
		switch(scene)
		{
		//通信初期化
		case INIT:
			DebugLog.d("UseAppliLogManager_update", "INIT");
			NetManager.init();
			NetManager.start();
			changeScene(SceneStatus.COMMUNICATE_USE_APPLI_LOG);
			break;
		//Connect解析ログ送信
		case COMMUNICATE_USE_APPLI_LOG:
			DebugLog.d("UseAppliLogManager", "COMMUNICATE_USE_APPLI_LOG");
			// Until NetManager reports started, this case changes nothing, so the loop simply
			// retries on the next update.
			if(NetManager.isStart())
			{
				try {
					// The values are joined without URL encoding, then turned into bytes using
					// NetManager's send encoding.
					String params = 
							"connect_session_id="	+ 	connectSessionID
							+ "&"
							+ "connect_app_id=" +  connectAppliID ;
					
					DebugLog.d("UseAppliLogManager_update", "USE_LOG_URL : " + USE_LOG_URL);
					DebugLog.d("UseAppliLogManager_update", "params : " + params);
					
					NetManager.connect(USE_LOG_URL, NetManager.METHOD_POST,
							params.getBytes(NetManager.getSendParamEncode()), NetManager.RECEIVETYPE_JSON);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					changeScene(SceneStatus.FINISH);
				}
				changeScene(SceneStatus.COMMUNICATE_RESPONSE_WAIT);
			}
			break;
			
		// Status values other than OK and ERR leave the scene unchanged, so waiting continues.
		case COMMUNICATE_RESPONSE_WAIT:
			//レスポンス確認
			switch( NetManager.getStatus() ) {
			//通信完了
			case NetManager.STATUS_COMMUNICATE_OK:
				
				//レスポンス文字列取得
				responseStr = NetManager.getTargetData();
				
				//送信フラグ無効化
				if(responseStr.indexOf("true") != -1)
				{
					// Any occurrence of true in the raw response text triggers this, without
					// parsing the JSON. The false flag is written only when storage is ready, and
					// release runs either way.
					Strage strage = new Strage();
					
					strage.init("useAppli.bin");
					strage.setContext(this.context);
					if( strage.getState() == Strage.WLSTRAGE_STATE_READY )
					{
						strage.pushBoolean(false);
		
						if (!strage.save()) 
						{
							DebugLog.e("UseAppliLogManager_update", "strage_save_err");
						}
					}
					
					strage.release();
				}
				
				NetManager.release();
				NetManager.dispose();
				
				changeScene(SceneStatus.FINISH);
				break;
				
			//通信エラー
			case NetManager.STATUS_COMMUNICATE_ERR:
				DebugLog.e("UseAppliLogManager_update","STATUS_COMMUNICATE_ERR  ErrorCode : " + NetManager.getError());
				
				NetManager.release();
				NetManager.dispose();
				
				this.changeScene(SceneStatus.FINISH);
				break;
			}
			break;
		}
		
		if(scene != nextScene)
		{
            scene = nextScene;
        }
	}
	
	private void changeScene(SceneStatus s)
	{
		nextScene = s;
	}
	
	//送信要求確認
	private boolean isSendUseAppliLog()
	{
		return false;
	}
}
