/*
 * Wraps Android progress and alert dialogs behind one object that records the user's answer as a
 * state code for callers to poll. Each show method does nothing while a dialog held by this object
 * is on screen. Otherwise it stamps dialogShowTime, builds and shows the dialog, and sets state to
 * STATE_WAIT. Button and cancel listeners later overwrite state with a result code and clear the
 * in-use flag. Callers read getState() and isShowing(boolean) to learn when the user has answered,
 * and clear() resets state to STATE_NONE and dismisses both dialogs.
 */
package jp.co.bririnix.android.connect;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;

/*********************************************************************
 * Dialogの処理を外だし
 *
 *********************************************************************
 */
public class DialogEx {

	// ダイアログ用戻り値定義
	public class DIALOG_ID{
		/**
		 * State codes: NONE after construction or clear(), WAIT right after any show method, and
		 * one of the other four once a button or cancel listener fires.
		 */
		public static final int	STATE_NONE					= 0;
		public static final int	STATE_WAIT					= 1;
		public static final int	STATE_POSITIVE				= 2;
		public static final int	STATE_NEGATIVE				= 3;
		public static final int	STATE_NEUTRAL				= 4;
		public static final int STATE_CANCEL				= 5;
	}
	/**
	 * Context handed to every ProgressDialog and AlertDialog.Builder this object creates.
	 */
	private Context context; 
    /**
     * At most one progress dialog and one alert dialog are referenced at a time; isShowing()
     * checks both, so either one on screen blocks every show method.
     */
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
	/**
	 * Written by the show methods (WAIT) and by the listeners (result codes); read only through
	 * getState().
	 */
	private int state;
	/**
	 * Read by the back-key override in webIndicatorDialogShow to measure how long the dialog has
	 * been up.
	 */
	private long dialogShowTime;				// ダイアログ表示開始時間(ms)

	//ダイアログ使用中フラグ
	private boolean mflgDialogUse = false;
	/**
	 * ダイアログ使用フラグを設定
	 */
	public void useDialog(){
		mflgDialogUse = true;
	}
	/**
	 * 表示中であるかを返却します
	 */
	public boolean isShowing(boolean onScreenOnly){
		//もしframwrokで表示中だったら表示終了するまで処理を実施させない
		boolean ret = isShowing();
		// With onScreenOnly false, a dialog marked by useDialog counts as showing even after it has
		// left the screen, until that mark is cleared.
		if(!onScreenOnly && mflgDialogUse){
			ret = true;
		}
		return ret;
	}
	/**
	 * A null reference counts as not showing, so after clear() this returns false.
	 */
	private boolean isShowing(){
		boolean ret = false;
		if(alertDialog != null && alertDialog.isShowing()){
			ret = true;
		}
		if(progressDialog != null &&
				progressDialog.isShowing()){
			ret = true;
		}
		return ret;
	}
	/////////////////////////////////////////////////////////////////////////////
	//	public DialogEx(Context)
	//
	//	機能		:	コンストラクタ
	//
	//	引数		:	コンテキスト
	//
	//	戻り値		:	なし
	//
	/////////////////////////////////////////////////////////////////////////////
	public DialogEx(Context con)
	{
		context       = con;
		state         = DIALOG_ID.STATE_NONE;
		alertDialog   = null;
		progressDialog    = null;
	}
	/////////////////////////////////////////////////////////////////////////////
	//	public void indicatorDebugDialogShow(String, boolean)
	//
	//	機能		:	インディケーターダイアログを表示する for Debug
	//
	//	引数		:	メッセージ
	//				:	バックキーを有効化フラグ
	//
	//	戻り値		:	なし
	//
	/////////////////////////////////////////////////////////////////////////////
	public void indicatorDebugDialogShow(String message, boolean cancel){

		// While any dialog held here is on screen the whole call is ignored: the message is not
		// shown and state keeps its current value.
		if(isShowing() == false){

			dialogShowTime = System.currentTimeMillis();

			// A held dialog that is no longer visible is dismissed and dropped before a new
			// instance replaces it.
			if(progressDialog != null){
				progressDialog.dismiss();
				progressDialog = null;
			}

			// プログレスダイアログ表示
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(message);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// With cancel false the back key does not cancel, so state can leave WAIT only through
			// one of the three buttons.
			progressDialog.setCancelable(cancel);
			if(cancel){
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						state = DIALOG_ID.STATE_CANCEL;
						mflgDialogUse = false;
						DebugLog.d("taro_DEBUG","push button " + state );
					}
				}
				);
			}
			// The three button slots map to POSITIVE, NEGATIVE and NEUTRAL in that order.
			progressDialog.setButton("完了", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					state = DIALOG_ID.STATE_POSITIVE;
					mflgDialogUse = false;
					DebugLog.d("taro_DEBUG","push button " + state );
				}
			});
			progressDialog.setButton2("不正データ", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					state = DIALOG_ID.STATE_NEGATIVE;
					mflgDialogUse = false;
					DebugLog.d("taro_DEBUG","push button " + state );
				}
			});
			progressDialog.setButton3("通信エラー", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					state = DIALOG_ID.STATE_NEUTRAL;
					mflgDialogUse = false;
					DebugLog.d("taro_DEBUG","push button " + state );
				}
			});
			// Listeners run later, after this method returns, so the WAIT set just below is what
			// callers see until the user acts.
			progressDialog.show();

			state = DIALOG_ID.STATE_WAIT;
		}
	}
	/**
	 * ダイアログを強制的にCLeaｒします
	 */
	public void indicatorDialogClose(){
		// The field is not nulled here, so isShowing() returns false afterwards and the next show
		// method dismisses and replaces the instance; state is left unchanged.
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		mflgDialogUse = false;
	}

	/////////////////////////////////////////////////////////////////////////////
	//	public void indicatorDialogShow(String, boolean)
	//
	//	機能		:	インディケーターダイアログを表示する
	//
	//	引数		:	メッセージ
	//				:	バックキーを有効化フラグ
	//
	//	戻り値		:	なし
	//
	/////////////////////////////////////////////////////////////////////////////
	public void indicatorDialogShow(String message, boolean cancel){

		// Same flow as the debug variant but with no buttons; with cancel false the user cannot
		// end it, and only indicatorDialogClose() or clear() dismisses it.
		if(isShowing() == false){
			if(progressDialog != null){
				progressDialog.dismiss();
				progressDialog = null;
			}
			dialogShowTime = System.currentTimeMillis();

			// プログレスダイアログ表示
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(message);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(cancel);
			if(cancel){
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						state = DIALOG_ID.STATE_CANCEL;
						mflgDialogUse = false;
						DebugLog.d("taro_DEBUG","push button " + state );
					}
				}
				);
			}
			progressDialog.show();

			state = DIALOG_ID.STATE_WAIT;
		}
	}
	/**
	 * WebViewに対してwait中のダイアログを表示します
	 * @param message
	 */
	public void webIndicatorDialogShow(final WebView webview , String message){
		if(isShowing() == false){
			if(progressDialog != null){
				progressDialog.dismiss();
				progressDialog = null;
			}
			dialogShowTime = System.currentTimeMillis();
			// Anonymous subclass whose back-key override replaces the default cancel, so the
			// dialog ignores back until more than 10 s have passed since dialogShowTime was
			// stamped.
			progressDialog = new ProgressDialog(context){
				@Override
				public void onBackPressed() {
					//10秒以上の経過を計測し、戻るの有効化を行う
					long time = System.currentTimeMillis()-dialogShowTime;
					// Example: shown at t=0, back at 4000 ms or at exactly 10000 ms does nothing,
					// while back at 10001 ms stops the page load, steps the WebView back and
					// cancels the dialog.
					if(10000 < time){
						webview.stopLoading();
						webview.goBack();
						// No cancel listener is registered in this method, so cancelling here
						// leaves state at WAIT.
						cancel();
					}
				}
	        };
			progressDialog.setMessage(message);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();

			state = DIALOG_ID.STATE_WAIT;
		}
	}
	/////////////////////////////////////////////////////////////////////////////
	//	public void okDialogShow(String, String, boolean)
	//
	//	機能		:	１つボタンのアラートダイアログを表示する
	//
	//	引数		:	表示するテキスト
	//				:	プッシュボタンのテキスト
	//				:	キーバックを有効化フラグ
	//
	//	戻り値		:	なし
	//
	/////////////////////////////////////////////////////////////////////////////
	public void okDialogShow(String message, String button_str , boolean cancel){

		if(isShowing() == false){

			// okDialogShow, yesNoDialogShow and pagingDialogShow share one pattern: build with
			// AlertDialog.Builder, attach listeners that set state, create, show and keep the
			// reference in alertDialog.
			dialogShowTime = System.currentTimeMillis();

			// Must use AlertDialog to specify Activity's context
			AlertDialog.Builder	dialogBuilder = new AlertDialog.Builder(context);
			dialogBuilder.setMessage(message);
			dialogBuilder.setCancelable(cancel);
			//返却されるかどうかでフラグ変化
			if(cancel){
				dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						state = DIALOG_ID.STATE_CANCEL;
						mflgDialogUse = false;
						DebugLog.d("taro_DEBUG","push button " + state );
					}
				});
			}
			dialogBuilder.setPositiveButton(button_str, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					state = DIALOG_ID.STATE_POSITIVE;
					mflgDialogUse = false;
					DebugLog.d("taro_DEBUG","push button " + state );
				}
			});

			// Keeping the created dialog in the field is what lets isShowing() and clear() reach
			// it; any earlier alert reference is overwritten.
			alertDialog = dialogBuilder.create();
			alertDialog.show();

			state = DIALOG_ID.STATE_WAIT;
		}
	}


	/////////////////////////////////////////////////////////////////////////////
	//	public void yesNoDialogShow(String, String, String, boolean)
	//
	//	機能		:	２つボタンのアラートダイアログを表示する
	//
	//	引数		:	表示するテキスト
	//				:	プッシュボタン１のテキスト
	//				:	プッシュボタン２のテキスト
	//				:	キーバックを有効化フラグ
	//
	//	戻り値		:	なし
	//
	/////////////////////////////////////////////////////////////////////////////
	public void yesNoDialogShow(String message, String button_str_1, String button_str_2 , boolean cancel){

		if(isShowing() == false){

			dialogShowTime = System.currentTimeMillis();

			// Must use AlertDialog to specify Activity's context
			AlertDialog.Builder	dialogBuilder = new AlertDialog.Builder(context);
			dialogBuilder.setMessage(message);
			dialogBuilder.setCancelable(cancel);
			//返却されるかどうかでフラグ変化
			if(cancel){
				dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						state = DIALOG_ID.STATE_CANCEL;
						mflgDialogUse = false;
						DebugLog.d("taro_DEBUG","push button " + state );
					}
				});
			}
			// The first button text maps to STATE_POSITIVE and the second to STATE_NEGATIVE.
			dialogBuilder.setPositiveButton(button_str_1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					state = DIALOG_ID.STATE_POSITIVE;
					mflgDialogUse = false;
					DebugLog.d("taro_DEBUG","push button " + state );
				}
			});
			dialogBuilder.setNegativeButton(button_str_2, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					state = DIALOG_ID.STATE_NEGATIVE;
					mflgDialogUse = false;
					DebugLog.d("taro_DEBUG","push button " + state );
				}
			});

			alertDialog = dialogBuilder.create();
			alertDialog.show();

			state = DIALOG_ID.STATE_WAIT;
		}
	}
	/**
	 * Like okDialogShow, except that the positive button also reads the activity's connect app id
	 * and starts the point-purchase screen with it. The activity is final so the listener can
	 * capture it.
	 */
	public void pagingDialogShow(final BrowserActivity activity, String message
			, String button_str, boolean cancel){

		if(isShowing() == false){

			dialogShowTime = System.currentTimeMillis();

			// Must use AlertDialog to specify Activity's context
			AlertDialog.Builder	dialogBuilder = new AlertDialog.Builder(context);
			dialogBuilder.setMessage(message);
			dialogBuilder.setCancelable(cancel);
			//返却されるかどうかでフラグ変化
			if(cancel){
				dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						state = DIALOG_ID.STATE_CANCEL;
						mflgDialogUse = false;
						DebugLog.d("hanako_DEBUG","push button " + state );
					}
				});
			}
			dialogBuilder.setPositiveButton(button_str, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// State is set to POSITIVE before the purchase screen is started.
					state = DIALOG_ID.STATE_POSITIVE;
					mflgDialogUse = false;
					String conID = activity.getConnectAppId();
					activity.startPointPurchaseActivity(conID);
					DebugLog.d("hanako_DEBUG","push button " + state );
				}
			});

			alertDialog = dialogBuilder.create();
			alertDialog.show();

			state = DIALOG_ID.STATE_WAIT;
		}
	}
	/////////////////////////////////////////////////////////////////////////////
	//	public int getState()
	//
	//	機能		:	ダイアログの状態を返す
	//
	//	引数		:	なし
	//
	//	戻り値		:	状態 (DIALOG_ID)
	//
	/////////////////////////////////////////////////////////////////////////////
	public int getState(){
		// A value of STATE_WAIT means a shown dialog has not been answered yet; after clear() it
		// is STATE_NONE.
		return state;
	}

	/**
	 * Clearメソッド
	 *
	 * ・ 状態を初期状態に戻します。
	 * ・ 表示されたダイアログはすべて終了状態にします。
	 */
	public void clear(){
		DebugLog.d("taro_DEBUG","check DIALOG CLear alertDialog-> " + alertDialog + " progressDialog-> " + progressDialog );
		// State is reset before dismissing; dismiss() does not invoke cancel listeners, so
		// STATE_NONE is what getState() returns afterwards.
		state = DIALOG_ID.STATE_NONE;
		if(alertDialog != null){
			alertDialog.dismiss();
		}
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		// Dropping both references makes isShowing() false until the next show method runs.
		alertDialog   = null;
		progressDialog    = null;
		mflgDialogUse = false;
	}

	public void DebugCheck(){
		// Logs both dialog references without changing any state.
		DebugLog.d("taro_DEBUG","check DIALOG alertDialog-> " + alertDialog + " progressDialog-> " + progressDialog );
	}
}
