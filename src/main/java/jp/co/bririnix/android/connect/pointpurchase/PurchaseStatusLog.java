package jp.co.bririnix.android.connect.pointpurchase;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.net.JSONParam;
import jp.co.bririnix.android.connect.net.NetManager;

/**
 * 購入ステータスログ管理クラス(Singleton)
 *
 */

public class PurchaseStatusLog{

	public class PurchaseStatusLogUnit{
		public String mPaymentId;	//課金パスコード
		public String mStatusId; 	//ステータスID
	}
	
	private static PurchaseStatusLog mInstance = null;
	private PointPurchaseActivity    mPointPurchaseActivity;
	private String mConnectAppId;
	private boolean isRun;
	private ArrayList<PurchaseStatusLogUnit> mLogQue = new ArrayList<PurchaseStatusLogUnit>();
    private SCENE_STATUS mScene = SCENE_STATUS.SCENE_MAIN;
    private SCENE_STATUS mNextScene = SCENE_STATUS.SCENE_MAIN;
	
    enum SCENE_STATUS{
    	SCENE_MAIN,
    	SCENE_REQUEST,
    	SCENE_RESPONSE,
    	SCENE_CHECK,
    }

	/**
	 * ＜概要＞コンストラクタ
	 * ＜備考＞なし!
	 *
	 * @param なし
	 * @return なし
	 */
	private PurchaseStatusLog(){
	}
	
	/**
	 * ＜概要＞インスタンス取得ﾒｿｯﾄﾞ
	 * ＜備考＞なし!
	 *
	 * @param なし
	 * @return PurchaseStatusLogｲﾝｽﾀﾝｽ
	 */
	public static PurchaseStatusLog getIntance(){
		if(mInstance == null){
			mInstance = new PurchaseStatusLog();
		}
		return mInstance;
	}
	
	/**
	 * ＜概要＞アクティビティ登録ﾒｿｯﾄﾞ
	 * ＜備考＞なし!
	 *
	 * @param jp.co.bririnix.android.connect.pointpurchase.PointPurchaseActivity pointPurchaseActivity
	 * @return なし
	 */
	public void register(PointPurchaseActivity pointPurchaseActivity){
		mPointPurchaseActivity = pointPurchaseActivity;
		// The activity must be non-null, since its connect app id is read at once.
		mConnectAppId = mPointPurchaseActivity.getConnectAppId();
	}
	
	/**
	 * ＜概要＞ログ追加ﾒｿｯﾄﾞ
	 * ＜備考＞なし!
	 *
	 * @param String paymentId
	 * @param String statusId
	 * @return なし
	 */
	public void addLog(String paymentId,String statusId){
		PurchaseStatusLogUnit unit = new PurchaseStatusLogUnit();
		unit.mPaymentId = paymentId;
		unit.mStatusId  = statusId;
		mLogQue.add(unit);
	}

	/**
	 * ＜概要＞先頭ログ削除ﾒｿｯﾄﾞ
	 * ＜備考＞なし!
	 *
	 * @param なし
	 * @return なし
	 */
	public void removeTopLog(){
		// Throws IndexOutOfBoundsException when the queue is empty.
		mLogQue.remove(0);
	}

	/**
	 * ＜概要＞開始ﾒｿｯﾄﾞ
	 * ＜備考＞なし!
	 *
	 * @param なし
	 * @return なし
	 */
	public void start(){
		isRun = true;
		NetManager.release();
		// Like every scene change, this is applied only at the end of the next update(), which
		// still runs the current scene body first.
		changeScene(SCENE_STATUS.SCENE_MAIN);
	}
	
	/**
	 * ＜概要＞実行中ﾁｪｯｸﾒｿｯﾄﾞ
	 * ＜備考＞なし!
	 *
	 * @param なし
	 * @return 実行中:true 停止中:false
	 */
	public boolean isRun(){
		return isRun;
	}
	
	/**
	 * ＜概要＞終了ﾒｿｯﾄﾞ
	 * ＜備考＞なし!
	 *
	 * @param なし
	 * @return なし
	 */
	public void end(){
		isRun = false;
	}

	/**
	 * ＜概要＞update()ﾒｿｯﾄﾞ
	 * ＜備考＞ｼｰﾝ管理.
	 *
	 * @param なし
	 * @return なし
	 */
	public void update(){
		//-----------------------
		//SCENE:MAIN 
		//-----------------------
		if(mScene == SCENE_STATUS.SCENE_MAIN){
			DebugLog.d("PurchaseStatusLog_update","mLogQue.size()="+mLogQue.size());
	    	if(mLogQue.size()>0){
		    	//登録待ちﾃﾞｰﾀ有り
	    		changeScene(SCENE_STATUS.SCENE_REQUEST);
	    	}
		//-----------------------	
		//SCENE:REQUEST 
		//-----------------------
		}else if(mScene == SCENE_STATUS.SCENE_REQUEST){
			DebugLog.d("PurchaseStatusLog_update","SCENE_REQUEST");
			// SCENE_REQUEST is reached only from SCENE_MAIN with a non-empty queue, so index 0
			// exists here.
			String paymentId = mLogQue.get(0).mPaymentId;
			String statusId  = mLogQue.get(0).mStatusId;
			String url = ApiUrlString.getPrefixApiUrl()+"ChangeBuyHistory";
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("paymentId", paymentId);
			data.put("statusId", statusId);
			String param = ApiUrlString.createRequestParam(data,"ChangeBuyHistory");
			try {
				NetManager.connect(url,NetManager.METHOD_POST,
								   param.getBytes(NetManager.getSendParamEncode()), 
								   NetManager.RECEIVETYPE_JSON);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			changeScene(SCENE_STATUS.SCENE_RESPONSE);
		//-----------------------	
		//SCENE:SCENE_RESPONSE 
		//-----------------------
		}else if(mScene == SCENE_STATUS.SCENE_RESPONSE){
			// Polled once per update(); while the status is neither OK nor ERR the scene stays
			// SCENE_RESPONSE and nothing is removed.
			if(NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_OK){
				//NetManager:DONE
				String jsonText = NetManager.getTargetData();
	        	JSONParam parseBase = new JSONParam(jsonText);
	        	String value = parseBase.getResponseData("respondFlag");
	            DebugLog.d("PurchaseStatusLog_update","JSON Data Check RespondFlag -> "+value);
	            //応答結果に関わらず登録済み情報は削除
	            if(mLogQue.size()>0){
	            	// The head entry is dropped on success and on error alike, so each queued log
	            	// is sent at most once and never retried.
	            	mLogQue.remove(0); //登録済み情報
	            }
				NetManager.release();
				changeScene(SCENE_STATUS.SCENE_CHECK);
			//-----------------------
			}else if(NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_ERR){
				//NetManager:ERROR
				DebugLog.d("PurchaseStatusLog_update","NetManger connect ERROR!!!");
            	//補正処理が出来ないのでログから削除
				if(mLogQue.size()>0){
					mLogQue.remove(0); //登録済み情報
				}
				NetManager.release();
				changeScene(SCENE_STATUS.SCENE_CHECK);
			}
		//-----------------------	
		//SCENE:SCENE_CHECK 
		//-----------------------
		}else if(mScene == SCENE_STATUS.SCENE_CHECK){
			DebugLog.d("PurchaseStatusLog_update","SCENE_CHECK");
			// With an empty queue the run stops; otherwise SCENE_MAIN picks up the next entry.
			if(mLogQue.size()==0){
				//待機ｷｭｰﾃﾞｰﾀ無し
				end();
			}else{
				//待機ｷｭｰﾃﾞｰﾀ有り
				changeScene(SCENE_STATUS.SCENE_MAIN);
			}
		
		}
		//シーン更新
		if(mScene!=mNextScene){
			// Scene changes requested during this call take effect only here, so each update()
			// runs exactly one scene body and the new scene starts on the next call.
			mScene = mNextScene;
		}
	}

	
	/**
	 * ＜概要＞シーンチェンジメソッド
	 * ＜備考＞なし!
	 *
	 * @param SCENE_STATUS scene
	 * @return なし
	 */
	private void changeScene(SCENE_STATUS scene){
		DebugLog.d("PurchaseStatusLog_changeScene","pre["+mNextScene);
		DebugLog.d("PurchaseStatusLog_changeScene","aft[    ->"+scene+"]");
		// Only records the next scene; mScene itself is switched at the end of update().
		mNextScene = scene;
	}

}
