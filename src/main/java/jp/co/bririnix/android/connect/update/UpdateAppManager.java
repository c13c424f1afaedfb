/*
 * Runs a version check that the caller drives by calling update() again and again after init().
 * Each call runs one step of a scene machine: it reads the local version from an asset, fetches a
 * newline-separated version file from the server through NetManager, compares the two, and shows
 * dialogs by posting event codes to a Handler. The shared state (scene, versionInfo, marketUrl,
 * updateMessages) passes data between calls. When the user accepts an update, it opens the
 * received URL with an ACTION_VIEW intent, then reports FINISH_APPLI; matching versions report
 * FINISH.
 */
package jp.co.bririnix.android.connect.update;

import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.util.Locale;

import jp.co.bririnix.android.connect.AppliActivity;
import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.DialogEx;
import jp.co.bririnix.android.connect.R;
import jp.co.bririnix.android.connect.net.JSONParam;
import jp.co.bririnix.android.connect.net.NetManager;

import org.json.JSONObject;

/**
 * アプリケーションアップデート管理クラス
 * ------------------------------------
 */
public class UpdateAppManager
{
	/** インスタンス */
	private static UpdateAppManager instance = null;
	/**
	 * Static and set only by init(); dialog strings, assets, the app id and startActivity all go
	 * through it, so init() must run before update() or the dialog handler.
	 */
	private static AppliActivity appActivityInstance = null;
	private DialogEx dialogEx;
	/**
	 * Created in init(); every dialog change is posted here as a DialogexHandlerEventId ordinal
	 * and run later in dialogExHandlerProc, not inside update().
	 */
	private Handler dialogExHandler;
	
	/**
	 * Result of update(): CONTINUE while the scenes are still running, FINISH_APPLI after the user
	 * ends or an update URL is opened, FINISH when no update is needed.
	 */
	public enum UpdateStatus
	{
		CONTINUE,
		FINISH_APPLI,
		FINISH,
	};
	
	/**
	 * Result codes of checkVersion(), mapped to the next scene in the CHECK_VERSION branch of
	 * update().
	 */
	public final int UPDATE_APP_STATE_OK = 0x11000;
	public final int UPDATE_APP_STATE_NG = 0x11001;
	public final int UPDATE_APP_STATE_LOCAL_APP_FORMAT_ERROR = 0x11002;
	public final int UPDATE_APP_STATE_SERVER_APP_FORMAT_ERROR = 0x11003;

	/**
	 * Indexes into the server response after it is split on newlines: version line, URL line,
	 * optional JSON line.
	 */
	private final int INFODATA_VERSION = 0;
	private final int INFODATA_UPDATE_URL = 1;
	private final int INFODATA_JSON_DATA = 2;
	/**
	 * Minimum line count; a response with only a version line or nothing counts as a server format
	 * error.
	 */
	private final int INFODATA_NEED_NUM = 2;
	/** アップデート可能メッセージインデックス(一部JSONから取得したアップデートメッセージを使う場合) */
	private final int UPDATE_MSG_CONFIRM = 0;
	private final int UPDATE_MSG_CONFIRM_YES = 1;
	private final int UPDATE_MSG_CONFIRM_NO = 2;
	
	private boolean isInit;
	private String versionInfoUrl;
	private String localVersionFilename;
		
	private String localMajorVer;
	private String localMinorVer;
	
	/**
	 * update() runs the branch for scene, and changeScene only sets nextScene, so a new scene
	 * takes effect on the following call.
	 */
	private SceneStatus scene;
	private SceneStatus nextScene;

	private String versionInfo;
	private String marketUrl;
	/**
	 * Null unless the server sent a JSON line with all three messages for the chosen language;
	 * null makes the update dialog use built-in strings.
	 */
	private String[] updateMessages;
	
	public UpdateAppManager()
	{
		isInit = false;
		versionInfoUrl ="";
		localVersionFilename = "";
		localMajorVer = "";
		localMinorVer = "";
		scene = SceneStatus.INIT;
		nextScene = SceneStatus.INIT;
		versionInfo = "";
		marketUrl = "";
		updateMessages = null;
	}
	
	// ダイアログ処理ハンドライベント
	private enum DialogexHandlerEventId
	{
		CLEAR,
		COMMUNICATE_INDICATOR,
		RECOMMUNICATE_CONFIRM,
		UPDATE_APP_CONFIRM,
		UPDATE_APP_CONFIRM_DL_MESSAGE,
		LOCAL_APP_FORMAT_ERROR,
		SERVER_APP_FORMAT_ERROR,
		END;
		
		/**
		 * Maps a Message.what value back to its constant by comparing ordinals; a value outside
		 * the range returns null.
		 */
		static public DialogexHandlerEventId getEventID( int num )
		{
			for ( DialogexHandlerEventId element : DialogexHandlerEventId.values() )
			{
				if ( element.ordinal() == num )
				{
					return element;
				}
			}
			return null;
		}
	};
	
	private enum SceneStatus
	{
		INIT,
		COMMUNICATE_VERSION_FILE,
		COMMUNICATE_VERSION_FILE_WAIT,
		CHECK_VERSION,
		DISPLAY_RECOMMUNICATE_CONFIRM_DIALOG,
		RECOMMUNICATE_CONFIRMWAIT_DIALOG_WAIT,
		LOCAL_APP_FORMAT_ERROR_DIALOG,
		LOCAL_APP_FORMAT_ERROR_DIALOG_WAIT,
		SERVER_APP_FORMAT_ERR_ORDIALOG,
		SERVER_APP_FORMAT_ERROR_DIALOG_WAIT,
		DISPLAY_UPDATE_APP_DIALOG,
		UPDATE_APP_DIALOG_WAIT,
		UPDATE_APP,
		FINISH_APPLI,
		FINISH,
	}

	
	/**
	 *インスタンス取得(シングルトン)
	 *@return UpdateAppManagerクラスインスタンス
	 */
	static public UpdateAppManager getInstance()
	{
		// Lazy creation on first call; later calls return the same object, so the scene state
		// survives between callers.
		if( instance == null )
		{
			instance = new UpdateAppManager();
		}
		
		return instance;
	}
	
	/**
	 *初期化状態取得
	 *@return true:初期化済み
	 */
	public boolean isInit()
	{
		return isInit;
	}
	
	/** 
	 * 初期化
	 * @param app 通信用Activityインスタンス
	 */
	public void init( AppliActivity app, String url, String filename )
	{
		DebugLog.d("UpdateAppManager_init", "start");
		appActivityInstance = app;		
		versionInfoUrl = url;
		localVersionFilename = filename;
		dialogEx = new DialogEx(app);
		// The no-argument Handler binds to the looper of the thread calling init(), so dialogs run
		// on that thread after update() posts them.
		dialogExHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					// Messages arriving after the activity starts finishing are dropped, so no
					// dialog is opened on a closing activity.
					if( !appActivityInstance.isFinishing() )
					{
						dialogExHandlerProc( msg );
					}
				}
				catch( Exception e )
				{
					DebugLog.e("UpdateAppManager_dialogExHandler", "dialogExHandler Exception:" + e);
				}
			}
		};
		
		// Resetting both fields makes the next update() start again from INIT, even if an earlier
		// run stopped in a later scene.
		scene = SceneStatus.INIT;
		nextScene = SceneStatus.INIT;
		isInit = true;
	}
	
	/**
	 * ダイアログ表示処理
	 */
	private void dialogExHandlerProc( Message msg )
	{
		DebugLog.d("UpdateAppManager_dialogExHandlerProc", "start");
		// An unknown code gives null here, and switching on null throws NullPointerException; the
		// catch in handleMessage logs it.
		switch( DialogexHandlerEventId.getEventID(msg.what) )
		{
		case CLEAR:
			DebugLog.d("UpdateAppManager_dialogExHandlerProc", "CLEAR");
			dialogEx.clear();
			break;
		case COMMUNICATE_INDICATOR:
			DebugLog.d("UpdateAppManager_dialogExHandlerProc", "COMMUNICATE_INDICATOR");
			//　インジケーター表示
			dialogEx.indicatorDialogShow(appActivityInstance.getString(R.string.loading_dialog_indicator), false);
			break;
		case RECOMMUNICATE_CONFIRM:
			DebugLog.d("UpdateAppManager_dialogExHandlerProc", "RECOMMUNICATE_CONFIRM");
			//　再通信確認メッセージダイアログ
			dialogEx.yesNoDialogShow(appActivityInstance.getString(R.string.PointPurchase_dialog_netError_CommonMessage),
											appActivityInstance.getString(R.string.PointPurchase_dialog_button_Retry),
											appActivityInstance.getString(R.string.PointPurchase_dialog_button_end), false);
			break;
		case UPDATE_APP_CONFIRM:
			DebugLog.d("UpdateAppManager_dialogExHandlerProc", "UPDATE_APP_CONFIRM");
			//　アプリアップデート確認ダイアログ
			dialogEx.yesNoDialogShow(appActivityInstance.getString(R.string.update_app_msg_confirm),
											appActivityInstance.getString(R.string.update_app_msg_confirm_yes),
											appActivityInstance.getString(R.string.update_app_msg_confirm_no), false);
			break;
		case UPDATE_APP_CONFIRM_DL_MESSAGE:
			DebugLog.d("UpdateAppManager_dialogExHandlerProc", "UPDATE_APP_CONFIRM_DL_MESSAGE");
			//　アプリアップデート確認ダイアログ
			dialogEx.yesNoDialogShow(updateMessages[UPDATE_MSG_CONFIRM],
											updateMessages[UPDATE_MSG_CONFIRM_YES],
											updateMessages[UPDATE_MSG_CONFIRM_NO], false);
			break;
		case LOCAL_APP_FORMAT_ERROR:
			DebugLog.d("UpdateAppManager_dialogExHandlerProc", "LOCAL_APP_FORMAT_ERROR");
			//　ローカルAPPフォーマットエラー確認ダイアログ
			dialogEx.okDialogShow("local app version format error.",
										appActivityInstance.getString(R.string.PointPurchase_dialog_button_end), false);
			break;
		case SERVER_APP_FORMAT_ERROR:
			DebugLog.d("UpdateAppManager_dialogExHandlerProc", "SERVER_APP_FORMAT_ERROR");
			//　サーバーAPPフォーマットエラー確認ダイアログ
			dialogEx.okDialogShow(appActivityInstance.getString(R.string.update_app_msg_server_app_format_error),
										appActivityInstance.getString(R.string.PointPurchase_dialog_button_end), false);
			break;
		default:
			break;
		}
	}	
	
	/**
	 * アップデート処理
	 * 受信データ形式(改行区切り): バージョン / アップデートURL / (任意)メッセージJSON
	 */
	public UpdateStatus update()
	{
		// Exactly one scene branch runs per call, and nothing here loops or blocks; the caller
		// must keep calling until the result is not CONTINUE.
		UpdateStatus updateStatus = UpdateStatus.CONTINUE;
		if ( scene == SceneStatus.INIT )
		{
			DebugLog.d("UpdateAppManager_update", "INIT");
			versionInfo = "";
			updateMessages = null;
			// Network setup happens once per run; a retry goes back to COMMUNICATE_VERSION_FILE,
			// not to INIT.
			NetManager.init();
			NetManager.start();
			changeScene( SceneStatus.COMMUNICATE_VERSION_FILE );
		}
		else if ( scene == SceneStatus.COMMUNICATE_VERSION_FILE )
		{
			DebugLog.d("UpdateAppManager_update", "COMMUNICATE_VERSION_FILE");
			// バージョンファイル取得処理
			if( NetManager.isStart() )
			{
				// While NetManager has not started, this branch does nothing and the same scene is
				// tried again on the next call.
				dialogEx.useDialog();
				dialogExHandler.sendEmptyMessage(DialogexHandlerEventId.COMMUNICATE_INDICATOR.ordinal());

				//パラメータ生成
				if( !readLocalVersion() )
				{//ローカルバージョンファイル読み込みエラー
					DebugLog.e("UpdateAppManager_update","ローカルのアプリバージョンファイルのフォーマットに誤りがあります。 xxx.xxxx形式,UTF8");
					changeScene(SceneStatus.LOCAL_APP_FORMAT_ERROR_DIALOG);
				}
				else
				{//ローカルバージョンファイル読み込み成功
					String app_id = appActivityInstance.getConnectAppId();
					// parseInt needs the four minor characters to be digits; for a local version
					// "123.4567", minor "4567" gives 4567 % 2 = 1, so t is "1".
					String t = "" + (Integer.parseInt(localMinorVer) % 2);
					String app_ver = localMajorVer + "." + localMinorVer;	
					// With the same example the query ends "&t=1&app_ver=123.4567"; app_id comes
					// from the activity.
					String url = (versionInfoUrl + "?app_id=" + app_id + "&t=" + t + "&app_ver=" + app_ver);
									
					NetManager.connect( url, NetManager.METHOD_GET, null, NetManager.RECEIVETYPE_FILE );
					changeScene(SceneStatus.COMMUNICATE_VERSION_FILE_WAIT);
				}
			}
		}
		else if ( scene == SceneStatus.COMMUNICATE_VERSION_FILE_WAIT )
		{
			int netState = NetManager.getStatus();
			// A status other than OK or ERR keeps waiting on later calls.
			if (netState == NetManager.STATUS_COMMUNICATE_OK) 
			{
				DebugLog.d("UpdateAppManager_update", "NetManager.STATUS_COMMUNICATE_OK");
				// インジケーターは表示と同じハンドラで閉じる (表示より先に閉じて残らないように)
				dialogExHandler.sendEmptyMessage(DialogexHandlerEventId.CLEAR.ordinal());
						
				String targetData = NetManager.getTargetData();
				String[] verInfoData = null;
				boolean serverFormatError = false;

				if( targetData != null ){
					// A body "123.4567\nURL\n{json}" splits into three lines; String.split drops
					// trailing empty strings, so a final newline does not add a line.
					verInfoData = targetData.split("\n");
				}
				
				if ((verInfoData == null) || (verInfoData.length < INFODATA_NEED_NUM) ) {
					serverFormatError = true;
				} else {
					versionInfo = verInfoData[INFODATA_VERSION];
					marketUrl = verInfoData[INFODATA_UPDATE_URL];
					// The third line is optional; lines after it are ignored.
					if (verInfoData.length > INFODATA_NEED_NUM) {
						JSONParam jsonParam = new JSONParam();
						// If the JSON cannot be parsed, updateMessages stays null (cleared at INIT),
						// and the update dialog then uses the built-in strings.
						if (jsonParam.setParam(verInfoData[INFODATA_JSON_DATA])) {
							updateMessages = convertUpdateMessages(jsonParam);
						} else {
							DebugLog.d("UpdateAppManager", "update(): json format error");	
						}
					}
				}
				
				if( serverFormatError )
				{//サーバーバージョンファイル読み込みエラー
					// サーバーフォーマットエラーダイアログへ
					changeScene( SceneStatus.SERVER_APP_FORMAT_ERR_ORDIALOG );
				}
				else
				{ //サーバーバージョンファイル読み込み成功
					//ローカルバージョンと比較し値の確認
					changeScene(SceneStatus.CHECK_VERSION);
				}
				
				// 通信終了
				NetManager.release();
				// Both the success path and the error path release NetManager here; dispose is
				// called again in FINISH or FINISH_APPLI.
				NetManager.dispose();
				DebugLog.d("UpdateAppManager_update", "responseData=" + versionInfo );
			}
			else if (netState == NetManager.STATUS_COMMUNICATE_ERR)
			{
				DebugLog.e("UpdateAppManager_update", "NetManager.STATUS_COMMUNICATE_ERR : " + NetManager.getError() );
				//インジケータクローズ
				dialogExHandler.sendEmptyMessage(DialogexHandlerEventId.CLEAR.ordinal());
				//通信終了
				NetManager.release();
				// 再通信確認表示応求へ
				changeScene( SceneStatus.DISPLAY_RECOMMUNICATE_CONFIRM_DIALOG );
			}
		}
		else if ( scene == SceneStatus.DISPLAY_RECOMMUNICATE_CONFIRM_DIALOG )
		{
			// Posts the dialog and moves to the wait scene in the same call, so the dialog is
			// requested only once.
			dialogEx.useDialog();
			dialogExHandler.sendEmptyMessage(DialogexHandlerEventId.RECOMMUNICATE_CONFIRM.ordinal());				
			changeScene( SceneStatus.RECOMMUNICATE_CONFIRMWAIT_DIALOG_WAIT );
			// 再通信の確認応答待ち (再通信Yes/またはアプリ終了へ ) 
		}
		else if ( scene == SceneStatus.RECOMMUNICATE_CONFIRMWAIT_DIALOG_WAIT )
		{
			// 再通信の確認応答待ち
			if( dialogEx.isShowing(false) == false )
			{
				// Polls until the dialog is gone, then reads the button: retry goes back to
				// fetching, end goes to FINISH_APPLI.
				switch( dialogEx.getState() )
				{
				// Any other state leaves this scene waiting.
				case DialogEx.DIALOG_ID.STATE_POSITIVE:
					changeScene( SceneStatus.COMMUNICATE_VERSION_FILE );
					break;
	
				case DialogEx.DIALOG_ID.STATE_NEGATIVE:
					changeScene( SceneStatus.FINISH_APPLI );			
					break;
				}
			}
		}
		else if ( scene == SceneStatus.CHECK_VERSION )
		{
			DebugLog.d("UpdateAppManager_update", "CHECK_VERSION");
			// 受信したバージョンファイルのチェック
			int state = checkVersion();

			// checkVersion() reads the local asset again, so a local format error can also show up
			// at this point.
			if( state == UPDATE_APP_STATE_OK )
			{
				DebugLog.d("UpdateAppManager_update", "更新なし");
				changeScene( SceneStatus.FINISH );
			}
			else if( state == UPDATE_APP_STATE_NG )
			{
				DebugLog.d("UpdateAppManager_update", "更新あり");
				changeScene( SceneStatus.DISPLAY_UPDATE_APP_DIALOG );
			}
			else if( state == UPDATE_APP_STATE_LOCAL_APP_FORMAT_ERROR )
			{//ローカルアプリバージョンファイル読み取りエラー
				DebugLog.e("UpdateAppManager_update","ローカルのアプリバージョンファイルのフォーマットに誤りがあります。 xxx.xxxx形式,UTF8");
				changeScene(SceneStatus.LOCAL_APP_FORMAT_ERROR_DIALOG);
			}
			else if( state == UPDATE_APP_STATE_SERVER_APP_FORMAT_ERROR )
			{//サーバーアプリバージョンファイル読み取りエラー
				DebugLog.e("UpdateAppManager_update","サーバーのアプリバージョンファイルのフォーマットに誤りがあります。 xxx.xxxx形式,UTF8");
				changeScene(SceneStatus.SERVER_APP_FORMAT_ERR_ORDIALOG);
			}
		}		
		else if ( scene == SceneStatus.LOCAL_APP_FORMAT_ERROR_DIALOG )
		{
			dialogEx.useDialog();
			dialogExHandler.sendEmptyMessage(DialogexHandlerEventId.LOCAL_APP_FORMAT_ERROR.ordinal());
			changeScene( SceneStatus.LOCAL_APP_FORMAT_ERROR_DIALOG_WAIT );
		}
		else if ( scene == SceneStatus.LOCAL_APP_FORMAT_ERROR_DIALOG_WAIT )
		{
			// This dialog has only an end button; only STATE_POSITIVE moves on, to FINISH_APPLI.
			if( dialogEx.isShowing(false) == false ) 
			{
				switch( dialogEx.getState() )
				{
				// Any other state keeps waiting.
				case DialogEx.DIALOG_ID.STATE_POSITIVE:
					changeScene( SceneStatus.FINISH_APPLI );
					break;
				}
			}
		}
		else if ( scene == SceneStatus.SERVER_APP_FORMAT_ERR_ORDIALOG )
		{
			dialogEx.useDialog();
			dialogExHandler.sendEmptyMessage(DialogexHandlerEventId.SERVER_APP_FORMAT_ERROR.ordinal());
			changeScene( SceneStatus.SERVER_APP_FORMAT_ERROR_DIALOG_WAIT );
		}
		else if ( scene == SceneStatus.SERVER_APP_FORMAT_ERROR_DIALOG_WAIT )
		{
			// Same as the local error wait: only the end button, which leads to FINISH_APPLI.
			if( dialogEx.isShowing(false) == false ) 
			{
				switch( dialogEx.getState() )
				{
				case DialogEx.DIALOG_ID.STATE_POSITIVE:
					changeScene( SceneStatus.FINISH_APPLI);
					break;
				}
			}
		}		
		else if ( scene == SceneStatus.DISPLAY_UPDATE_APP_DIALOG )
		{
			DebugLog.d("UpdateAppManager_update", "DISPLAY_UPDATE_APP_DIALOG");
			dialogEx.useDialog();
			// Server-supplied text is used only when convertUpdateMessages returned all three
			// strings.
			if (updateMessages != null) {
				dialogExHandler.sendEmptyMessage(DialogexHandlerEventId.UPDATE_APP_CONFIRM_DL_MESSAGE.ordinal());
			} else {
				dialogExHandler.sendEmptyMessage(DialogexHandlerEventId.UPDATE_APP_CONFIRM.ordinal());
			}
			changeScene( SceneStatus.UPDATE_APP_DIALOG_WAIT);
		}
		else if ( scene == SceneStatus.UPDATE_APP_DIALOG_WAIT )
		{
			if( dialogEx.isShowing(false) == false )
			{
				switch( dialogEx.getState() )
				{
				// Yes opens the update URL in UPDATE_APP; no ends the app without opening it.
				case DialogEx.DIALOG_ID.STATE_POSITIVE:
					changeScene( SceneStatus.UPDATE_APP );
					break;
				case DialogEx.DIALOG_ID.STATE_NEGATIVE:
					changeScene( SceneStatus.FINISH_APPLI );			
					break;
				}
			}
		}		
		else if ( scene == SceneStatus.UPDATE_APP )
		{
			DebugLog.d("UpdateAppManager_update", "UPDATE_APP");
			// Opens the URL from the second line of the server response, then ends through
			// FINISH_APPLI on the next call.
			updateApp(marketUrl);
			changeScene( SceneStatus.FINISH_APPLI );
		}
		else if ( scene == SceneStatus.FINISH_APPLI )
		{
			DebugLog.d("UpdateAppManager_update", "FINISH_APPLI");
			// ネット接続解放
			NetManager.dispose();
			// FINISH_APPLI and FINISH never change scene, so every later call repeats dispose and
			// returns the same status until init() resets the scene.
			updateStatus = UpdateStatus.FINISH_APPLI;
		}
		else if ( scene == SceneStatus.FINISH )
		{
			DebugLog.d("UpdateAppManager_update", "FINISH");
			// ネット接続解放
			NetManager.dispose();
			updateStatus = UpdateStatus.FINISH;
		}
				
		// 状態遷移
		if( scene != nextScene )
		{
			scene = nextScene;
		}
		
		return updateStatus;
	}
	
	/**
	 * シーン切替
	 */
	private void changeScene( SceneStatus s )
	{
		nextScene = s;
	}

	public String getVersionInfo() {
		return versionInfo;
	}
	
	/**
	 * 受信したバージョンファイルの確認
	 * @return UPDATE_APP_STATE_OK:更新なし、UPDATE_APP_STATE_NG:更新あり、その他:フォーマットエラー
	 */
	public int checkVersion()
	{
		// Refreshes localMajorVer and localMinorVer from the asset before they are compared.
		if( !readLocalVersion() )
		{//ローカルバージョンファイル読み込みエラー
			return UPDATE_APP_STATE_LOCAL_APP_FORMAT_ERROR;
		}
			
		if( versionInfo == null )
		{//サーバーバージョンファイル読み込みエラー
			return UPDATE_APP_STATE_SERVER_APP_FORMAT_ERROR;
		}
		
		try
		{
			// The server line must use the same layout as the local file: for "123.4567", major is
			// "123" and minor is "4567"; a line shorter than 8 characters throws and is treated as
			// a server format error.
			String majorVer = versionInfo.substring(0, 3);
			String minorVer = versionInfo.substring(4, 8);
			DebugLog.d("UpdateAppManager_checkVersion", "server app majorVer=" + majorVer );
			DebugLog.d("UpdateAppManager_checkVersion", "server app minorVer=" + minorVer );
			// Compares as strings, so any difference, in either direction, returns
			// UPDATE_APP_STATE_NG and leads to the update dialog.
			if( minorVer.equals(localMinorVer) && majorVer.equals(localMajorVer) )
				return UPDATE_APP_STATE_OK;
		}
		catch(Exception e)
		{//バージョンファイルのフォーマットエラー
			DebugLog.e("UpdateAppManager_checkVersion","e=" + e.toString());
			return UPDATE_APP_STATE_SERVER_APP_FORMAT_ERROR;
		}
		
		return UPDATE_APP_STATE_NG;
	}
	
	/**
	 * アップデートメッセージ取得
	 */
	private String[] convertUpdateMessages(JSONParam inJsonParam) {
		JSONObject messageObj;
		// Picks the "ja" object when the default locale's country equals Locale.JAPAN's country,
		// and "en" for every other country.
		String country = Locale.getDefault().getCountry();
		if (country.equals(Locale.JAPAN.getCountry())) {
			messageObj = inJsonParam.getJSONObject("ja");
		} else {
			messageObj = inJsonParam.getJSONObject("en");
		}
		if (messageObj == null) {
			return null;
		}

		JSONParam msgParam = new JSONParam(messageObj);
		String confirmMsg = msgParam.getResponseData("msg_confirm");
		String confirmYesMsg = msgParam.getResponseData("msg_confirm_yes");
		String confirmNoMsg = msgParam.getResponseData("msg_confirm_no");
		// All three keys are required; if any one is missing, the built-in dialog strings are
		// used.
		if ((confirmMsg == null) || (confirmYesMsg == null) || (confirmNoMsg == null)) {
			return null;
		}
		
		return new String[]{ confirmMsg, confirmYesMsg, confirmNoMsg };
	}
	
	/**
	 * ローカルのバージョンファイルの読み込み
	 */
	private boolean readLocalVersion()
	{
		try {
			AssetManager as = appActivityInstance.getResources().getAssets();

			InputStream inFile = as.open(localVersionFilename);
			// Sizes the buffer with available() and reads it in one call; a file shorter than 8
			// bytes makes the String constructors below throw, so the method returns false.
			byte[] versionFileBytes = new byte[inFile.available()];
			inFile.read(versionFileBytes);
			inFile.close();
	
			// Bytes 0–2 are the major part and bytes 4–7 the minor part; byte 3 is skipped, and
			// bytes after 8 are ignored.
			String majorVerStr = new String(versionFileBytes,0,3);
			String minorVerStr = new String(versionFileBytes,4,4);
			localMajorVer = majorVerStr.intern();
			localMinorVer = minorVerStr.intern();
			
			DebugLog.d("readVersion","**************************");
			DebugLog.d("readVersion","localMajorVer = " + localMajorVer);
			DebugLog.d("readVersion","localMinorVer = " + localMinorVer);
			DebugLog.d("readVersion","*************************");
		}
		catch( Exception e )
		{
			DebugLog.e("readLocaltVersion", "error:" + e.toString() );
			return false;
		}
		return true;
	}
	
	/**
	 * アプリアップデート処理(指定URLを開く)
	 */
	public void updateApp(String url)
	{
		// マーケット更新
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Uri.parse takes the server URL as given; the activity that handles it depends on what is
		// installed.
		intent.setData(Uri.parse(url));
		appActivityInstance.startActivity(intent);
	}
	
	/**
	 * アプリアップデート処理( 自パッケージ名のマーケットページを開く )
	 */
	public void updateApp()
	{
		// 自パッケージ名よりマーケットURLの作成
		String url = "market://details?id=" + appActivityInstance.getPackageName();
		DebugLog.d("UpdateAppManager_updateApp", "url=" + url );
		updateApp(url);
	}
}
