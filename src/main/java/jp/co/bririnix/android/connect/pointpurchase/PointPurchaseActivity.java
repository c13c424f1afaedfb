/*
 * Runs a point-purchase screen as a scene state machine. A background thread calls update() about
 * every 62 ms, and each branch starts a NetManager request, polls its status or waits for a
 * DialogEx to close, then names the next scene through changeScene. A run passes device and
 * billing checks, a consent dialog, the product list and purchase history, and a recovery pass for
 * charged but unfinished payments. It then enters the buy loop of InitBuyHistory, the billing
 * request, SetOrderId, ChangeBuyHistory and AddPointsWithValidate. Dialogs and widgets are built
 * on the main thread from enum ordinals posted to two handlers, and the billing observer hands
 * results to the loop through polled fields.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import jp.co.bririnix.android.connect.AppliActivity;
import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.DialogEx;
import jp.co.bririnix.android.connect.R;
import jp.co.bririnix.android.connect.net.JSONParam;
import jp.co.bririnix.android.connect.net.NetManager;
import jp.co.bririnix.android.connect.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the buy button, its own item listener for the product
 * spinner, and the Runnable body of the loop thread started in onStart.
 */
public class PointPurchaseActivity extends AppliActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, Runnable {
    
	/***************************************************************************
	 *
	 * 定数宣言
	 *
	 ***************************************************************************/
	public static final int FPS = 16;
	/**
	 * Frame budget in milliseconds. Integer division makes it 1000 / 16 = 62, so each frame is
	 * paced to about 62 ms. Timeout counters elsewhere count these ticks, not real seconds.
	 */
	public static final int FPS_WAIT = (1000 / FPS);
    private static final String TAG = "PointPurchaseActivity";
    private static final String TAG_PURCHASE_SEQUENSE = "DEBUG_PURCHASE_SEQUENSE";
    /**
     * Menu.FIRST is 1, so the back item gets id 2. onOptionsItemSelected matches this id to finish
     * the activity.
     */
    private static final int MENU_ID_PPA_BACK = Menu.FIRST + 1;
    /**
     * Sent as a string in the num parameter of GetBuyHistryList, always paired with offset "0".
     */
    private static final String PURCHASE_HISTORY_ITEM_NUMBER_STR = "5";
    
    /*** シーン ***/
     enum SCENE_STATUS
    {
    	/**
    	 * SCENE_INIT refers to START, and update() leaves it for SEND_KPI_START on the first tick.
    	 * Scenes are compared only by identity in update(), so their order in this enum is not
    	 * used anywhere.
    	 */
    	START,

    	// キープアライブ
    	SEND_KPI_START,
        SEND_KPI_WAIT,
    	ANDROID_VERSION_CHECK,
        NOT_USE_BILLING_APPLI_SHOW_DIALOG_INIT,
    	NOT_USE_BILLING_APPLI_SHOW_DIALOG,
    	AGREEMENT_FOR_USE_SHOW_DIALOG_INIT,
    	AGREEMENT_FOR_USE_SHOW_DIALOG,
        BILLING_SUPPORT_CHECK,
        BILLING_NOT_SUPPORTED_DIALOG,
        
        // 商品リスト取得
        PURCHASE_CONNECT_START_ITEMLIST,
        PURCHASE_CONNECT_WAIT_ITEMLIST,
        
        // 購入メインルーチン
        PURCHASE_SELLECT_WAIT_ITEMLIST,
        PURCHASE_PUSH_ON_BUYBUTTON,
        
        // 過去の購入処理リカバリー
        PURCHASE_START_RECOVERY_POINT,
        PURCHASE_CHECK_GOOGLE_NOTIFY,
        PURCHASE_CHECK_PURCHASE_LOG,
        PURCHASE_START_ORDERID_CHECK,
        PURCHASE_REQUEST_ORDERID_CHECK,    // GetBuyHistryFromOid
        PURCHASE_REQUEST_SETPAYMENTID_CHECK, // InitBuyHistory
        PURCHASE_REQUEST_SETORDERID_CHECK, // SetOrderId
        PURCHASE_REQUEST_SETPAYSTAT_CHECK, // ChangeBuyHistory
        PURCHASE_REQUEST_RECOVERY_POINT,   // AddPoints
        PURCHASE_ERROR_DATA_RECOVERY_POINT,
        PURCHASE_ERROR_NETWORK_RECOVERY_POINT,
        PURCHASE_ERROR_RECOVERY_POINT_WAIT,
        
        // GoogleCheckOut
        PURCHASE_CONNECT_START_GOOGLESETTLE,
        PURCHASE_CONNECT_WAIT_GOOGLESETTLE,
        PURCHASE_CONNECT_END_GOOGLESETTLE,
        PURCHASE_TIMEOUT_START_GOOGLESETTLE,
        PURCHASE_TIMEOUT_WAIT_GOOGLESETTLE,
        PURCHASE_TIMEOUT_END_GOOGLESETTLE,
        
        // WL-API Purchase Process
        PURCHASE_CONNECT_START_SETORDERID,
        PURCHASE_CONNECT_WAIT_SETORDERID,
        
        PURCHASE_CONNECT_SEND_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR,
        PURCHASE_CONNECT_RESPONSE_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR,
        
        PURCHASE_CONNECT_START_WLAPICHGHIS_PURCHASED,
        PURCHASE_CONNECT_WAIT_WLAPICHGHIS_PURCHASED,
        
        PURCHASE_CONNECT_START_WLAPIPOINTADD,
        PURCHASE_CONNECT_WAIT_WLAPIPOINTADD,
        PURCHASE_CONNECT_END_WLAPIPOINTADD,
        PURCHASE_PROC_CHECK_WLAPIRESULT,
        PURCHASE_CONNECT_SUCCESS_WLAPIPOINTADD,
        PURCHASE_CONNECT_FAILURE_WLAPIPOINTADD,
        PURCHASE_CONNECT_ERROR_WLAPIPOINTADD,
        PURCHASE_END_WAIT_DIALOG,
        PURCHASE_STATUS_LOG,

        // その他
        INITIALIZE_POINT,
        INITIALIZE_POINT_WAIT,
        PURCHASE_HISTORY,
        PURCHASE_HISTORY_WAIT,
        PURCHASE_RECOVERY_SUCCESS_DIALOG_INIT,
        PURCHASE_RECOVERY_SUCCESS_DIALOG,
        PURCHASE_RECOVERY_FAILED_DIALOG_INIT,
        PURCHASE_RECOVERY_FAILED_DIALOG,
        ALL_END,
        CONNECTION_ERROR,
        CONNECTION_ERROR_DIALOG_WAIT,

        SHOW_LICENSE,

        ERROR_SEND_STATUSID_PARAM,
        ERROR_SEND_STATUSID_PARAM_WAIT,
        // debug_recovery
        DEBUG_RECOVERY_INIT,
        DEBUG_RECOVERY_START,
        DEBUG_RECOVERY_WAIT,
        DEBUG_RECOVERY_END,
        END
    }

    /*** ダイアログハンドラのイベントID（ordinalをメッセージ番号として使用） ***/
    enum DIALOGEX_HANDLER_EVENTID
    {
    	/**
    	 * msg.what on both handlers is the ordinal of one of these constants, so sender and
    	 * receiver stay in step as long as both use ordinal(). pointUIHandlerProc matches the
    	 * literal case 0, which is CLEAR's ordinal, so CLEAR has to stay the first constant for
    	 * the widget rebuild to run.
    	 */
    	CLEAR,
    	BILLING_NOT_SUPPORTED,
    	CANNOT_USE_BILLING,
    	AGREEMENT_FOR_USE,
    	POINTADD_CONNECT_ANNOUNCE,
    	POINTADD_CONNECT_INDICATOR,
    	POINTADD_CONNECT_INDICATOR_DEBUG,
    	POINTADD_CONNECT_RESULT,
    	POINTADD_ERROR_DATA,
    	POINTADD_ERROR_NETWORK,
    	POINTADD_ERROR_NETWORK2,
    	SHOW_CONNECTING,
    	SHOW_CONNECTION_ERROR,
    	FAIL_RUN_PURCHASE_SCREEN,
    	SHOW_RECOVERY_SUCCESS,
    	SHOW_RECOVERY_FAILED,
    	TIMEOUT_GOOGLE_PURCHASE,
    	WAIT_GOOGLE_PURCHASE,
    	DEBUG_CONNECTFLAG_CHECKBOX,
    	END;

    	// メッセージ番号からイベントIDを取得（該当なしはnull）
    	public static DIALOGEX_HANDLER_EVENTID getEventID( int num ){
    		// Linear scan over values(). It returns the constant whose ordinal equals num, or null
    		// when num is outside 0..END.ordinal(). Every message this class posts to
    		// mDialogExHandler is built from an ordinal(), so those lookups find a match.
    		for ( DIALOGEX_HANDLER_EVENTID id : values() ){
    			if ( id.ordinal() == num ){
    				return id;
    			}
    		}
    		return null;
    	}
    }

    /**
     * The catalog built in pointUIHandlerProc marks every product UNMANAGED, so
     * CatalogAdapter.isEnabled keeps all rows selectable. Only a MANAGED entry whose sku is in the
     * owned set would be disabled.
     */
    private enum Managed { MANAGED, UNMANAGED };

    // All IDs must be unique across all dialog types and must be greater than 0  
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    
    /**
     * Preference key written as true after a RestoreTransactions request answers RESULT_OK.
     * restoreDatabase reads the same key from this activity's private preferences.
     */
    private static final String DB_INITIALIZED = "db_initialized";
    
    private static final String LOG_TEXT_KEY = "POINT_PURCHASE_LOG_TEXT";
    
    // 購入ヒストリーを保持
    private static String m_purchase_history_html;
    // アイテムの選択位置
    private static int m_selected_item_pos;
    
    /**
     * Payment id returned by the latest successful InitBuyHistory. SetOrderId, every
     * ChangeBuyHistory status report in the buy loop and AddPointsWithValidate send it, so it must
     * be set before PURCHASE_CONNECT_START_GOOGLESETTLE runs. Being static, it outlives the
     * activity instance within the process.
     */
    private static String m_payment_id;

    // プレイヤーの現在連携ポイント
    private static int m_now_point;
    
	/**
	 * Static so setInviteMsg can be called before the activity exists. When true, the
	 * CANNOT_USE_BILLING dialog appends a second message string to the first.
	 */
	private static boolean mIsInviteMsg = true;
    
    /**********************************
     * public メソッド
     */
	/**
	 * 招待メッセージを表示するかどうかを保存
	 */
	public static void setInviteMsg(boolean isInviteMsg) {
		mIsInviteMsg = isInviteMsg;
	}
	
    /**
     * Returns the static payment id, or null before any InitBuyHistory has succeeded in this
     * process.
     */
    public String getPaymentId()
    {
    	return( m_payment_id );
    }

    public PurchaseStatusLog getPurchaseStatusLog()
    {
    	return( mPurchaseStatusLog );
    }
    
    /**********************************
     * private メソッド
     */
    private Set<String> mOwnedItems = new HashSet<String>();
    /**
     * Registered with ResponseHandler in onCreate and again in onStart. It is built on mHandler,
     * which onCreate creates on the main thread.
     */
    private PointPurchaseObserver mPointPurchaseObserver;
    private SimpleCursorAdapter mOwnedItemsAdapter;
    private Cursor mOwnedItemsCursor;
    /**
     * Billing service wrapper. It makes the purchase request, supplies the signed data and
     * signature of the last notification, confirms notifications, clears its static data and is
     * unbound in onDestroy.
     */
    private PtBillServ mBillingService;
    private PurchaseDatabase mPurchaseDatabase;
    /**
     * Flat product table from GetPointList with three slots per product: i*3 holds productTypeId,
     * i*3+1 productCode and i*3+2 productName. With two products the array has 6 slots and the
     * second product's code sits at index 4. Its length must agree with mPointListRespArrayLen,
     * which pointUIHandlerProc uses to build CATALOG.
     */
    private static String[] mGetPointList;
    private ListView mOwnedItemsTable;
    /**
     * Main-thread handler given to the billing observer. doInitializeOwnedItems also uses it to
     * move the owned-item set back onto the UI thread.
     */
    private Handler mHandler;
    /**
     * Receives msg.what 0 from the loop thread. It then rebuilds the catalog, spinner, history
     * text and point count from the latest responses.
     */
    private Handler mPointUIHandler;
    
    // 携帯内部の購入ステータス
    private PurchaseStatusLog mPurchaseStatusLog;

    static final SCENE_STATUS  SCENE_INIT = SCENE_STATUS.START;
    
	// スレッド
	private Thread mThread = null;
	// メインループ
	private static boolean mFlagThreadLoop = false;
	// バックグラウンド移行フラグ
	private static boolean mFlagThreadStop = false;
	// 現在のシーン
	private SCENE_STATUS mScene = SCENE_INIT;
	// 次のシーン
	private SCENE_STATUS mNextScene = SCENE_INIT;
	// コネクションリトライ時の戻り先シーケンス
	private static SCENE_STATUS m_connection_error_retry_scene;
	// コネクションキャンセル時の戻り先シーケンス
	private static SCENE_STATUS m_connection_error_cancel_scene;
	// 現在時間
	private long mNowTime = 0;
	// 1フレーム前の時間
	private long mOldTime = 0;
	// フレームカウンタ
	private int mFrame = 0;
	// 秒カウンタ
	private int mSecond = 0;
	// ダイアログ
	private Dialog mDialog = null;
	
	/**
	 * Set in onCreate and cleared by onStart once it has created the loop thread, DialogEx, both
	 * handlers and the widget references. A later onStart without a new onCreate only resumes the
	 * existing thread.
	 */
	private static boolean mOnCreatedFlag = false; //Activityの生成フラグ
	/**
	 * Becomes true when the billing service reports support in onBillingSupported. setupWidgets
	 * uses it to enable the buy button and spinner, so without that callback both stay disabled.
	 */
	private static boolean enableBilling = false;
	/**
	 * Cleared in onCreate when checkBillingSupported returns false. BILLING_SUPPORT_CHECK reads it
	 * to choose between the consent dialog and the not-supported dialog.
	 */
	private static boolean isBillingSupport = true;
	private DialogEx        mDialogEx;
	private Handler         mDialogExHandler; //DialogEx完了用

	/**
	 * Written by onClick on the main thread and polled by the loop thread in
	 * PURCHASE_PUSH_ON_BUYBUTTON. PURCHASE_SELLECT_WAIT_ITEMLIST clears it, so a press counts only
	 * after the selection screen is shown again.
	 */
	private boolean pushOnBuyButton = false; //buy buttonを押してgoogle checkoutで処理中。
	/**
	 * Set by onPurchaseStateChange when a non-null state arrives. It is cleared right after
	 * requestPurchase succeeds, so a value left from before this request is not taken as its
	 * result.
	 */
	private boolean resultPurchased = false; 
	/**
	 * Set by onStart when the activity comes back while PURCHASE_CONNECT_WAIT_GOOGLESETTLE is
	 * current and the checkout was not cancelled. The wait scene consumes it once to show the
	 * waiting indicator.
	 */
	private boolean turnBackGooglePurchase = false; // return from google purchase 
	/**
	 * Counts loop ticks after the return from checkout so the wait scene can give up; see
	 * GooglePurchasedTimeOut.
	 */
	private GooglePurchasedTimeOut purchacedTimeOut = new GooglePurchasedTimeOut(); 
	/**
	 * Last purchase state from the observer. It is read only when resultPurchased is true, and the
	 * wait scene acts on PURCHASED, CANCELED and REFUNDED.
	 */
	private Consts.PurchaseState resultPurchasedState = null;
	/**
	 * Hold the addPoints and nowPoints strings from the pointInfo object of a successful
	 * AddPointsWithValidate reply. The POINTADD_CONNECT_RESULT dialog pastes both into its
	 * message.
	 */
	private String buyPoint = ""; // purchased point to buy  
	private String totalPoint = ""; // total point 
	
	/**
	 * Whole GetBuyHistryList reply, kept after the history scene so PURCHASE_START_RECOVERY_POINT
	 * can read its paymentDataSalvage array on the next tick.
	 */
	private JSONObject recoveryPurchase = null; // GetBuyHistryListから受け取ったデータ

	/**
	 * Both come from intent extras in onCreate and are sent with AccessStamp. They stay empty
	 * strings when the intent has no extras, and Bundle.getString makes them null when extras
	 * exist but lack the key.
	 */
	private String    mPointPurchaseJumpNo  = "";
	private String    mConnectSessionId = "";

	// Google購入後（WL-API)ポイント付加リトライ対策処理 Start -----------------
	class purchaseParam{      // オーダーIDと購入済みビューステータスIDを保持
		/**
		 * Filled in stages. Salvage rows from the history reply carry paymentID, orderID and
		 * statusId. Orders from billing notifications start with orderID and productCode and gain
		 * paymentID and nonce from InitBuyHistory during recovery.
		 */
		public String paymentID;
		public String orderID;
		public String statusId;
		public String productCode;
		public String nonce;

		public purchaseParam( String payId, String oID, String sID, String pCode, String nonce )
		{
			paymentID = payId;
			orderID = oID;
			statusId = sID;
			productCode = pCode;
			this.nonce = nonce;
		}
	};

	/**
	 * purchaseParam does not override equals, so remove(object) on these lists and the
	 * tp.equals(wp) test in PURCHASE_CHECK_PURCHASE_LOG compare references, while duplicate
	 * detection compares orderID strings. recoveryPurchaseArray is not cleared anywhere in this
	 * class, so entries from an earlier pass remain and are pruned by that orderID check.
	 */
	private ArrayList<purchaseParam> recoveryPurchaseArray = new ArrayList<purchaseParam>();  //こっちは課金成功してるけど、GOOGLE_NOTIFICATION が来てないアイテムのオーダーリスト（処理済み：STATUS4,7 は除外）
	private ArrayList<purchaseParam> orderIDList = new ArrayList<purchaseParam>();  //こっちはGOOGLE_NOTIFICATION が来ているアイテムのオーダーリスト
	/**
	 * Head of orderIDList that the order-id check scenes are working on. Each successful outcome
	 * for an order removes this same object from the list.
	 */
	private purchaseParam workOrderID;
	/**
	 * Head of recoveryPurchaseArray whose AddPoints request is in flight. A respondFlag of "1"
	 * removes it, so the next check pass moves on to the next entry.
	 */
	private purchaseParam workPurchasRecovery;
	/**
	 * Reset at the start of each recovery pass and set once an AddPoints recovery request is sent.
	 * PURCHASE_RECOVERY_SUCCESS_DIALOG_INIT shows the success dialog only when it is true.
	 */
	private boolean flagRecovery = false;
	/**
	 * statusId that ERROR_SEND_STATUSID_PARAM sends with ChangeBuyHistory for the current
	 * m_payment_id. Every path into that scene sets it first.
	 */
	private String mErrorSendStatusIdParam = "";
	/**
	 * Scene that follows the error report. It is either the retry target of the connection-error
	 * dialog, or the next scene directly when mNoMoveConnectionErrorScene is set.
	 */
	private SCENE_STATUS mRetryScene = SCENE_INIT;
	/**
	 * One-shot switch for the error report. When true, the report skips the retry dialog, goes
	 * straight to mRetryScene and then resets the flag to false. Only the CANCELED and REFUNDED
	 * results set it.
	 */
	private boolean mNoMoveConnectionErrorScene = false;
	// Google Checkout画面で戻る・キャンセルされたか
	private boolean mGoogleCheckOutBackKey = false;
	// Google購入後（WL-API)ポイント付加リトライ対策処理 End -----------------
	// デバック用リカバリーパラメータ
	class debugRecoveryParam{
		public String paymentID;
		public String status;
		public String productCode;
		public debugRecoveryParam( String id, String st, String pc )
		{
			paymentID = id;
			status = st;
			productCode = pc;
		}
	};
    /**
     * Entry at the head of debugRecList that the DEBUG_RECOVERY scenes are replaying. For each
     * entry they create a payment with InitBuyHistory, set its status with ChangeBuyHistory and
     * drop the entry, then continue at ANDROID_VERSION_CHECK once the list is empty.
     */
    private debugRecoveryParam debugWorkRecPrm;
	// テスト用配列
	private ArrayList<debugRecoveryParam> debugRecList = new ArrayList<debugRecoveryParam>(){
		{
        	// 処理
			add(new debugRecoveryParam( null, "4", "bririnix_point_100" ));
        	// 処理（課金後）
			add(new debugRecoveryParam( null, "7", "bririnix_point_100" ));
        	// 処理（ポイント添加後まもなく完了済み）
			add(new debugRecoveryParam( null, "8", "bririnix_point_100" ));
		}
	};
	
	/***************************************************************************
	 *
	 * 内部クラス
	 *
	 ***************************************************************************/
    /*** 商品アイテムデータ ***/
    private static CatalogEntry[] CATALOG;

    /**
     * Null until the first widget rebuild. onPurchaseStateChange checks it before touching the
     * adapter or the owned-items cursor.
     */
    private CatalogAdapter mCatalogAdapter = null;
  
    private Button mBuyButton;
    private Spinner mSelectItemSpinner;
    /**
     * Name and sku of the spinner row last selected. mSku is the product passed to requestPurchase
     * and later compared with the product id in the signed data.
     */
    private String mItemName;
    private String mSku;
    private TextView m_player_points; // player points
    private TextView m_purchase_history;
    
    //リカバリー用----------------------------------------------------------------------------------
    private String    mPayloadContents = null;

	/** JSONからのパラメータ。 **/
	public String mSignedDataWLAPIprm; // WL-API発行時パラメタ
	public String mSignatureWLAPIprm;  // WL-API発行時パラメタ
	/**
	 * orderId and productId come from the first element of the orders array in the signed data;
	 * the buy loop uses only that first order.
	 */
	public String mOrderIDWLAPIprm;    // WL-API発行時パラメタ
	public String mProductIdWLAPIprm;  // WL-API発行時パラメタ
	/**
	 * Compared with mProductIdWLAPIprm in PURCHASE_CONNECT_START_SETORDERID. A mismatch ends the
	 * purchase with the data-error dialog.
	 */
	public String mProductIdGCOprm; // オーダ返信時パラメタ Google から通知されるプロダクトID

	/**
	 * Catalog row: sku is the productCode sent to the server and to billing, and name is the label
	 * shown in the spinner.
	 */
	private static class CatalogEntry {
        public String sku;
        public String name;
        public Managed managed;

        public CatalogEntry(String sku, String name, Managed managed) {
            this.sku = sku;
            this.name = name;
            this.managed = managed;
        }
    }
	
    /**
     * Spinner adapter holding product names in catalog order. A row is disabled only when its
     * entry is MANAGED and its sku is in the owned set.
     */
    private static class CatalogAdapter extends ArrayAdapter<String> {
        private CatalogEntry[] mCatalog;
        private Set<String> mOwnedItems = new HashSet<String>();

        /**
         * Names are added in array order, so a spinner position equals the CATALOG index that
         * onItemSelected reads.
         */
        public CatalogAdapter(Context context, CatalogEntry[] catalog) {
            super(context, android.R.layout.simple_spinner_item);
            mCatalog = catalog;
            for (CatalogEntry element : catalog) {
                add(element.name);
            }
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        /**
         * Keeps the caller's set reference, not a copy, so later changes to that set appear on the
         * next redraw. notifyDataSetChanged triggers a redraw now.
         */
        public void setOwnedItems(Set<String> ownedItems) {
            mOwnedItems = ownedItems;
            notifyDataSetChanged();
        }
        
        /**
         * Returning false makes list widgets ask isEnabled for each row instead of treating every
         * row as clickable.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            CatalogEntry entry = mCatalog[position];
            if (entry.managed == Managed.MANAGED && mOwnedItems.contains(entry.sku))
                return false;
            return true;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            view.setEnabled(isEnabled(position));
            return view;
        }
    }

    /**
     * Receives billing callbacks and turns them into fields the loop thread polls: enableBilling,
     * resultPurchased, resultPurchasedState and mGoogleCheckOutBackKey.
     */
    private class PointPurchaseObserver extends PurchaseObserver {
        public PointPurchaseObserver(Handler handler) {
            super(PointPurchaseActivity.this, handler);
        }
        
        /**
         * Only a positive answer changes state. A false answer leaves enableBilling at its initial
         * false, which keeps the buy button disabled.
         */
        @Override
        public void onBillingSupported(boolean supported) {
            DebugLog.i(TAG, "supported: " + supported);
            if (supported) {
                restoreDatabase();
                enableBilling = true;
            }
        }

        /**
         * Records the latest purchase state for PURCHASE_CONNECT_WAIT_GOOGLESETTLE. A null state
         * clears resultPurchased again, so the wait scene keeps waiting instead of switching on
         * null. PURCHASED also adds the item id to the owned set, which is pushed to the adapter
         * when the widgets exist.
         */
        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
			DebugLog.d("ichi_DEBUG","PointPurchase onPurchaseStateChange() itemId: "
                + itemId + "::" + purchaseState);

            if (developerPayload == null) {
                logProductActivity(itemId, purchaseState.toString());
            } else {
                logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
            }
            resultPurchasedState = purchaseState;
            resultPurchased = true;
            if ( purchaseState != null ){
                if (purchaseState == Consts.PurchaseState.PURCHASED) {
                    mOwnedItems.add(itemId);
					DebugLog.d("ichi_DEBUG","PointPurchaseActivity -> PurchaseState.PURCHASED");
                }
            } else {
				resultPurchased = false;
            }
            if ( mCatalogAdapter != null ){
                mCatalogAdapter.setOwnedItems(mOwnedItems);
                // mOwnedItemsCursor is assigned in setupWidgets right after mCatalogAdapter, so a
                // non-null adapter means the cursor exists.
                mOwnedItemsCursor.requery();
            }
        }

        /**
         * RESULT_USER_CANCELED and RESULT_ERROR both set mGoogleCheckOutBackKey, which sends the
         * wait scene back to item selection. RESULT_OK and any other code only log, leaving the
         * scene to wait for a state change or the timeout.
         */
        @Override
        public void onRequestPurchaseResponse(PtBillServ.RequestPurchase request,
                Consts.ResponseCode responseCode) {
            DebugLog.d(TAG, request.mProductId + ": " + responseCode);
			DebugLog.d("ichi_DEBUG","PointPurchaseActivity -> [onRequestPurchaseResponse]"
				+ request.mProductId + ": " + responseCode);
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                DebugLog.i(TAG, "purchase was successfully sent to server");
                logProductActivity(request.mProductId, "sending purchase request");
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                DebugLog.i(TAG, "user canceled purchase");
                logProductActivity(request.mProductId, "dismissed purchase dialog");
				mGoogleCheckOutBackKey = true; 
            } else if (responseCode == Consts.ResponseCode.RESULT_ERROR) {
                DebugLog.i(TAG, "user canceled purchase");
                logProductActivity(request.mProductId, "dismissed purchase dialog");
				mGoogleCheckOutBackKey = true;  
            } else {
                DebugLog.i(TAG, "purchase failed");
                logProductActivity(request.mProductId, "request purchase returned " + responseCode);
            }
        }

        /**
         * On RESULT_OK the DB_INITIALIZED preference is written through commit; error codes are
         * only logged.
         */
        @Override
        public void onRestoreTransactionsResponse(PtBillServ.RestoreTransactions request,
        		Consts.ResponseCode responseCode) {
        	if (responseCode == Consts.ResponseCode.RESULT_OK) {
        		DebugLog.d(TAG, "completed RestoreTransactions request");
        		// Update the shared preferences so that we don't perform
        		// a RestoreTransactions again.
        		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        		SharedPreferences.Editor edit = prefs.edit();
        		edit.putBoolean(DB_INITIALIZED, true);
        		edit.commit();
        	} else {
        		DebugLog.d(TAG, "RestoreTransactions error: " + responseCode);
        	}
        }
    }

	/**
	 * Tick-based timeout for the wait after checkout. Init arms it after the purchase request, and
	 * Start begins counting, only from the armed state, when onStart sees the activity return.
	 * Each TimeOutCheck call from the wait scene adds one tick, and Clear resets it once the
	 * timeout has been acted on.
	 */
	class GooglePurchasedTimeOut{
		public static final int STATE_NONE  = 0;
		public static final int STATE_INIT  = 1;		
		public static final int STATE_START = 2;
		public static final int STATE_OVER  = 3;		
		public static final int STATE_END   = 4;
		
		/**
		 * 60 seconds at the nominal 16 ticks a second (60 × 16 = 960). With 62 ms frames the real
		 * limit is about 960 × 62 ms ≈ 59.5 s.
		 */
		public static final int TIME_OUT    = 960;  // セカンド*FPS
		
		private int googlePurchasedTimeCount;
		private int state;
		
		public GooglePurchasedTimeOut(){
			Clear();
		}
		
		public void Clear(){
			state = STATE_NONE;
			googlePurchasedTimeCount = 0;
		}
		
		public void Init(){
			state = STATE_INIT;
		}
		
		/**
		 * Ignores the call unless Init ran first, so returning to the activity again during the
		 * same wait does not restart the count from zero.
		 */
		public void Start(){
			if ( state == STATE_INIT ){
				state = STATE_START;
				googlePurchasedTimeCount = 0; 
			}
		}
		
		/**
		 * In STATE_START each call adds one, and the state flips to STATE_OVER on the call that
		 * makes the count 961, the first value above TIME_OUT. From then on it returns true on
		 * every call until Clear. In any other state it returns false without counting.
		 */
		public boolean TimeOutCheck(){
			boolean ret = false;
			if ( state == STATE_OVER){
				ret = true;
				DebugLog.d("ichi_TIMEOUT"," state:STATE_OVER");
			}else if ( state == STATE_START){
				googlePurchasedTimeCount++;
				DebugLog.d("ichi_TIMEOUT","state:STATE_TART->" + googlePurchasedTimeCount);
				if ( googlePurchasedTimeCount > TIME_OUT ){
					DebugLog.d("ichi_TIMEOUT","TIME OUT!!!");
					state = STATE_OVER;
					ret = true;
				}
			}
			return ret;
		}
	}
	
	/**
	 * One tick of the state machine, called from run(). changeScene only records mNextScene, and
	 * run applies it after update returns. So a new scene's branch runs on the next tick, and when
	 * one tick calls changeScene twice the later call wins. Returns false only from END, which
	 * stops the loop; every other scene returns true after stepping the status log.
	 */
	public boolean update() {
        // シーン[START] 最初に行うことがあれば記述する、このシーンは一度だけしか通過しない
		if( mScene == SCENE_INIT ){
        	 //Activity開始直後
       		changeScene( SCENE_STATUS.SEND_KPI_START );

     		// キープアライブシーン
    	 }else if( mScene == SCENE_STATUS.SEND_KPI_START ){
        	 // While NetManager.isStart() is false the scene stays unchanged and the check repeats
        	 // each tick.
        	 DebugLog.d("PointPurchaseActivity_run","SCENE_STATUS.SEND_KPI_START");
    		 //接続可能か
    		 if ( NetManager.isStart() ) {
	    		//postURLの構築
	    		String url_str = ApiUrlString.getPrefixApiUrl();
	    		url_str += "AccessStamp";

	    		//postパラメータの構築
	    		HashMap<String, String> params = new HashMap<String, String>();
	    		params.put("connectAppId", getConnectAppId());
	    		params.put("jump_no", mPointPurchaseJumpNo );
	    		params.put("connectSessionId", mConnectSessionId );
	    		
	    		// The AccessStamp request is a GET: parameters are appended to the URL after an
	    		// ampersand and no body is sent.
	    		String post_str = ApiUrlString.createRequestParam(params, "AccessStamp");
	    		url_str += "&"  + post_str;
    		
	    		DebugLog.d("PointPurchaseActivity_run", "url=" + url_str );
	    		
	    		//webサーバーへの接続
	    		NetManager.connect( url_str, NetManager.METHOD_GET, null, NetManager.RECEIVETYPE_JSON);

    			//次の状態へ遷移
    			changeScene(SCENE_STATUS.SEND_KPI_WAIT);
    		}
    	}else if( mScene == SCENE_STATUS.SEND_KPI_WAIT ){
    		//接続完了か
    		if ( NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_OK ) {

    			//取得データを取り出す
    			String json_data = NetManager.getTargetData();
    			// Throughout update, a scene keeps waiting while the status is neither OK nor ERR.
    			// Here the reply is only logged, and both outcomes continue to ANDROID_VERSION_CHECK.
    			JSONParam jParam = new JSONParam( json_data );
    			DebugLog.d("JSON", "SEND_KPI JSON Data Check RespondFlag -> " +jParam.getResponseData("respondFlag") );

				//実行が終わったら、すぐreleaseする
	    		NetManager.release();
 
				//次の状態へ遷移
	    		changeScene(SCENE_STATUS.ANDROID_VERSION_CHECK);

    		} 
    		else if ( NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_ERR ) {
    			//ネットの障害などで失敗時　ここではなにもしない
        		DebugLog.d("JSON", "NetManger connect ERROR!!!" );

        		//実行が終わったら、すぐreleaseする
    			NetManager.release();

    			//次の状態へ遷移
	    		changeScene(SCENE_STATUS.ANDROID_VERSION_CHECK);
    		}
    	}else if( mScene == SCENE_STATUS.ANDROID_VERSION_CHECK ) {

    		DebugLog.d("PointPurchaseActivity_update","SCENE_STATUS.CHECK_ANDROID_VERSION");
    		int android_version = 0;
    		android_version = android.os.Build.VERSION.SDK_INT;
    		DebugLog.d("PointPurchaseActivity_update","Android_version : "+android_version ); 
    		// Froyo or later continues. Older devices get the CANNOT_USE_BILLING dialog, and OK
    		// closes the activity.
    		if ( android_version >= android.os.Build.VERSION_CODES.FROYO ) {
    			changeScene( SCENE_STATUS.BILLING_SUPPORT_CHECK );
    		} else {
    			changeScene(SCENE_STATUS.NOT_USE_BILLING_APPLI_SHOW_DIALOG_INIT); 
    		}

    	}else if( mScene == SCENE_STATUS.NOT_USE_BILLING_APPLI_SHOW_DIALOG_INIT ) {
           	// 未対応端末利用不可ダイアログ表示
        	 DebugLog.d("run","SCENE_STATUS.NOT_USE_BILLING_APPLI_SHOW_DIALOG_INIT");
        	 
         	//ダイアログを掴む
    		mDialogEx.useDialog();

    		//ダイアログにメッセージ表示とコールバック設定
    		mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CANNOT_USE_BILLING.ordinal());

            changeScene( SCENE_STATUS.NOT_USE_BILLING_APPLI_SHOW_DIALOG );
            
    	}else if( mScene == SCENE_STATUS.NOT_USE_BILLING_APPLI_SHOW_DIALOG ) {
           	// 未対応端末利用不可ダイアログ表示待ち
        	 DebugLog.d("run","SCENE_STATUS.NOT_USE_BILLING_APPLI_SHOW_DIALOG");
        	 
        	//ダイアログが閉じるまで待つ
     		if ( !mDialogEx.isShowing( false ) ) {

     			//戻り値による処理
     			switch ( mDialogEx.getState() ) {
	
	    			//OKで終了
	     			case DialogEx.DIALOG_ID.STATE_POSITIVE:
	     				// Only the single OK button finishes; any other state leaves the scene
	     				// waiting.
	     				_PPActivityfinish();
	    			break;
        		}
     		}
    	}else if( mScene == SCENE_STATUS.BILLING_SUPPORT_CHECK ) {
    	   	// 端末課金対応チェック
        	DebugLog.d("run","SCENE_STATUS.BILLING_SUPPORT_CHECK");
       	 
        	// Reflects the checkBillingSupported result from onCreate. Without support the
        	// not-supported dialog is shown, and its OK finishes the activity.
        	if ( isBillingSupport ) {
        		//次の状態へ遷移
	            changeScene( SCENE_STATUS.AGREEMENT_FOR_USE_SHOW_DIALOG_INIT );

        	} else {
           		// 未対応端末利用不可ダイアログ表示
	           	//ダイアログを掴む
        		mDialogEx.useDialog();
	    		
	    		//ダイアログにメッセージ表示とコールバック設定
	    		mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.BILLING_NOT_SUPPORTED.ordinal());
	    		
	            changeScene( SCENE_STATUS.BILLING_NOT_SUPPORTED_DIALOG );
        	}
    		
    	}else if( mScene == SCENE_STATUS.BILLING_NOT_SUPPORTED_DIALOG ) {
           	// 未対応端末利用不可ダイアログ表示待ち
        	 
        	//ダイアログが閉じるまで待つ
     		if ( !mDialogEx.isShowing( false ) ) {

     			//戻り値による処理
     			switch ( mDialogEx.getState() ) {
	
	    			//OKで終了
	     			case DialogEx.DIALOG_ID.STATE_POSITIVE:
	     				_PPActivityfinish();
	    			break;
        		}
     		}
    		
    		
    	}else if( mScene == SCENE_STATUS.AGREEMENT_FOR_USE_SHOW_DIALOG_INIT ) {
           	// サービス利用開始同意ダイアログ表示

    		//ダイアログを掴む
    		mDialogEx.useDialog();
    		
    		//ダイアログにメッセージ表示とコールバック設定
    		mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.AGREEMENT_FOR_USE.ordinal());
           	
            changeScene( SCENE_STATUS.AGREEMENT_FOR_USE_SHOW_DIALOG );
        	
        }else if( mScene == SCENE_STATUS.AGREEMENT_FOR_USE_SHOW_DIALOG ) {
           	// サービス利用前同意ダイアログ表示待ち
        	 
        	//ダイアログが閉じるまで待つ
     		if ( !mDialogEx.isShowing( false ) ) {

     			//戻り値による処理
     			switch ( mDialogEx.getState() ) {
	
	    			//はいで起動
	     			case DialogEx.DIALOG_ID.STATE_POSITIVE:
	     				// Agreeing moves on to the product list request and disagreeing finishes;
	     				// any other state leaves the scene waiting for one of these.
	     				changeScene(SCENE_STATUS.PURCHASE_CONNECT_START_ITEMLIST);
	    			break;
	    			
	    			//いいえで終了
	     			case DialogEx.DIALOG_ID.STATE_NEGATIVE:
	     				_PPActivityfinish();
	    			break;
        		}
     		}
        	
        }else if( mScene == SCENE_STATUS.PURCHASE_CONNECT_START_ITEMLIST) {
        	// Product list request, sent as a POST with both the request body and the reply
        	// encoded as UTF-8.
        	DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_START_ITEMLIST");

        	//ポイント購入アイテムリストの取得
        	
        	//デバッグ
    		DebugLog.d("PointPurchaseActivity_update", "connectApp=" + getConnectAppId() );
    		DebugLog.d("PointPurchaseActivity_update", "ConnectSessionId=" + getConnectSessionId() );

			//接続可能か
			if ( NetManager.isStart() ) {
        		//引数の構築
				String locale = Locale.getDefault().toString();
				// As in the other request scenes, a false NetManager.isStart() leaves this scene
				// in place to try again on the next tick.
				DebugLog.d("PointPurchaseActivity_update", "locale : " +locale );

        		//postURLの構築
        		String url_str = ApiUrlString.getPrefixApiUrl();
        		url_str += "GetPointList";
        		
        		//postパラメータの構築
        		HashMap<String, String> params = new HashMap<String, String>();
        		params.put("connectAppId", getConnectAppId());
        		params.put("locale", locale );
        		String post_str = ApiUrlString.createRequestParam(params, "GetPointList");
        		
        		//webサーバーへの接続
        		NetManager.setSendParamEncode( NetManager.ENCODE_ID_UTF8 );
        		NetManager.setResponseParamEncode( NetManager.ENCODE_ID_UTF8 );
        		try {
					NetManager.connect( url_str, NetManager.METHOD_POST, post_str.getBytes( NetManager.getSendParamEncode() ), NetManager.RECEIVETYPE_JSON);
				} catch (UnsupportedEncodingException e) {
					// TODO 自動生成された catch ブロック
					e.printStackTrace();
				}

    			//次の状態へ遷移
        		changeScene( SCENE_STATUS.PURCHASE_CONNECT_WAIT_ITEMLIST );
        	}
        	
        }else if( mScene == SCENE_STATUS.PURCHASE_CONNECT_WAIT_ITEMLIST) {

        	//ポイント購入アイテムリストの取得待ち
        	//接続完了か
        	if ( NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_OK ) {

        		//取得データを取り出す
        		String json_data = NetManager.getTargetData();

        		JSONParam jParam = new JSONParam( json_data );
        		DebugLog.d("ichi_JSON", "ITEMLIST JSON Data Check RespondFlag -> " +jParam.getResponseData("respondFlag") );

        		//ちゃんと受け取れたか	
        		if ( jParam.getResponseData("respondFlag").equals(ApiUrlString.RESPONSE_VALUE_RESPOND_FLAG_OK) ) {
        			// The product count sizes the flat table; for example 3 products give a 9-slot
        			// array. The UI rebuild uses the same count, so CATALOG gets one row per
        			// product. A non-OK respondFlag leaves the previous table and count untouched.
        			mPointListRespArrayLen = jParam.getResponseArrayLength( "productData" );
        			mGetPointList = new String[ mPointListRespArrayLen * 3 ];

        			for ( int i = 0; i < mPointListRespArrayLen; i++ ) {
	        			mGetPointList[ i * 3 + 0 ] = jParam.getResponseData( "productData", i , "productTypeId");
        				mGetPointList[ i * 3 + 1 ] = jParam.getResponseData( "productData", i , "productCode");
	        			mGetPointList[ i * 3 + 2 ] = jParam.getResponseData( "productData", i , "productName");

    					DebugLog.d("ichi_JSON", "ITEMLIST JSON Product Data Check "+i +"->" + mGetPointList[ i * 3 + 0 ] + ":" + mGetPointList[ i * 3 + 1 ] + ":" + mGetPointList[ i * 3 + 2 ] );
        			}

        			//取得成功なら取得済みポイントと購入履歴を取得する
        			changeScene( SCENE_STATUS.PURCHASE_HISTORY );
        		}
        		//データがおかしい場合の処理
        		else {
        			// コネクションエラー処理
        			m_connection_error_retry_scene = SCENE_STATUS.PURCHASE_CONNECT_START_ITEMLIST;
        			// Connection-error pattern used across update(). The retry scene is the
        			// request's start scene, so pressing retry resends from scratch, and the
        			// cancel scene ALL_END finishes the activity. The NetManager.release() that
        			// follows changeScene still runs in this tick, before the new scene.
        			m_connection_error_cancel_scene = SCENE_STATUS.ALL_END;
        			changeScene( SCENE_STATUS.CONNECTION_ERROR );        			
        		}
        		
        		//実行が終わったら、すぐreleaseする
        		NetManager.release();

        	//エラー時の処理
        	}else if ( NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_ERR ) {
        		DebugLog.d("ichi_JSON", "NetManger connect ERROR!!!" );
				
        		//実行が終わったら、すぐreleaseする
        		NetManager.release();

				m_connection_error_retry_scene = SCENE_STATUS.PURCHASE_CONNECT_START_ITEMLIST;
				m_connection_error_cancel_scene = SCENE_STATUS.ALL_END;
				changeScene( SCENE_STATUS.CONNECTION_ERROR );
        	}
        	
        }else if( mScene == SCENE_STATUS.PURCHASE_SELLECT_WAIT_ITEMLIST) {
        	
        	//商品選択を待つ
        	m_selected_item_pos = 0;
        	//UI表示の制御を追加
        	mPointUIHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CLEAR.ordinal());
			// Posting CLEAR's ordinal (0) to mPointUIHandler rebuilds the catalog, spinner,
			// history and point count on the main thread from the latest responses. It also sets
			// the enabled state of the controls that onClick disabled from enableBilling again.
			// This scene moves on after one tick.
			mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.DEBUG_CONNECTFLAG_CHECKBOX.ordinal());
    		changeScene( SCENE_STATUS.PURCHASE_PUSH_ON_BUYBUTTON );
    		pushOnBuyButton = false;
        	
        }else if( mScene == SCENE_STATUS.PURCHASE_PUSH_ON_BUYBUTTON) {
        	
        	//ボタンが押されたら
        	if ( pushOnBuyButton == true ) {
    			// onClick already disabled the button and spinner, so the selection stays fixed
    			// while the purchase continues with InitBuyHistory for the selected row.
    			changeScene( SCENE_STATUS.INITIALIZE_POINT );
        		
        	}
        }
        else if ( mScene == SCENE_STATUS.PURCHASE_CONNECT_START_GOOGLESETTLE ) {
		 
        	DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_START_GOOGLESETTLE");
        	DebugLog.d("PointPruchaseActivity","mSku=" + mSku);
        	DebugLog.d("PointPruchaseActivity","mPayloadContents=" + mPayloadContents);

        	// Sends the billing request for the selected sku with mPayloadContents as payload.
        	// mProductIdWLAPIprm keeps the requested sku for the later comparison with the product
        	// id in the signed data.
        	boolean ret = mBillingService.requestPurchase(mSku, mPayloadContents);
			mProductIdWLAPIprm = mSku;

			DebugLog.d("PointPruchaseActivity","ret="+ret);
			if ( ret ){
				// On success the service's stored data and resultPurchased are reset, so only
				// notifications for this request can end the wait. The timeout is armed here, but
				// it starts counting only when onStart sees the return from checkout.
				mBillingService.clearStaticData();
				DebugLog.d("ichi_DEBUG","PointPurchaseActivity -> resultPurchased initalize :"+ret);
				resultPurchased = false;

				//次の状態へ遷移
				changeScene( SCENE_STATUS.PURCHASE_CONNECT_WAIT_GOOGLESETTLE );
				purchacedTimeOut.Init();
			}
			else {
				//次の状態へ遷移
				changeScene( SCENE_STATUS.PURCHASE_CONNECT_SEND_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR );
			}
        }
        // 購入要求に失敗した時の処理
        else if( mScene == SCENE_STATUS.PURCHASE_CONNECT_SEND_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR ){

        	DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_SEND_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR");
        	//接続可能か
    		if ( NetManager.isStart() ) {

        		//postURLの構築
        		String url_str = ApiUrlString.getPrefixApiUrl();
        		// Runs when the purchase request could not be sent, marking the payment from
        		// InitBuyHistory with the before-settlement error status. A successful report ends
        		// with the FAIL_RUN_PURCHASE_SCREEN dialog and finish; a failed one offers a retry
        		// of this report.
        		url_str += "ChangeBuyHistory";

        		//postパラメータの構築
        		HashMap<String, String> params = new HashMap<String, String>();
        		params.put("paymentId", m_payment_id);
        		params.put("statusId", ApiUrlString.RESPONSE_VALUE_STATUSID_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR);
        		String post_str = ApiUrlString.createRequestParam(params, "ChangeBuyHistory");

        		//webサーバーへの接続
        		try {
					NetManager.connect( url_str, NetManager.METHOD_POST, post_str.getBytes( NetManager.getSendParamEncode() ), NetManager.RECEIVETYPE_JSON);
				} catch (UnsupportedEncodingException e) {
					// TODO 自動生成された catch ブロック
					e.printStackTrace();
				}
				//*****************************************************************************
				//	通信中ダイアログの表示
				//*****************************************************************************
                //ダイアログを掴む
        		mDialogEx.useDialog();
	    		//ダイアログにメッセージ表示とコールバック設定
        		mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.POINTADD_CONNECT_INDICATOR.ordinal());

    			//次の状態へ遷移
        		changeScene( SCENE_STATUS.PURCHASE_CONNECT_RESPONSE_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR );

    		}
        }
        // 上記のSERVERレスポンス待ち
        else if( mScene == SCENE_STATUS.PURCHASE_CONNECT_RESPONSE_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR ){
        	DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_RESPONSE_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR");
        	//接続完了か
    		if ( NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_OK ) {

        		// ダイアログを閉じる
    			mDialogEx.indicatorDialogClose();

        		//取得データを取り出す
        		String json_data = NetManager.getTargetData();
        		JSONParam jParam = new JSONParam( json_data );
        		DebugLog.d("JSON", "JSON Data Check "+json_data);
        		DebugLog.d("JSON", "JSON Data Check RespondFlag -> " +jParam.getResponseData("respondFlag") );
        		
        		// データの整合性をチェック
        		if ( jParam.getResponseData("respondFlag").equals(ApiUrlString.RESPONSE_VALUE_RESPOND_FLAG_OK) ) {
        			// RESPOND_OK ＝＝＞ 購入画面起動失敗を表示して終了
            		mDialogEx.useDialog();
            		mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.FAIL_RUN_PURCHASE_SCREEN.ordinal());

           			changeScene( SCENE_STATUS.PURCHASE_END_WAIT_DIALOG );
        		} else {
        			// RESPOND_ERROR ＝＝＞ エラーダイアログ表示
    				mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CLEAR.ordinal());
        			DebugLog.d("PointPurchaseActivity_run","connection error");
        			m_connection_error_retry_scene = SCENE_STATUS.PURCHASE_CONNECT_SEND_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR;
        			m_connection_error_cancel_scene = SCENE_STATUS.ALL_END;
        			changeScene( SCENE_STATUS.CONNECTION_ERROR );        			
        		}
                
        		//実行が終わったら、すぐreleaseする
        		NetManager.release();

        	//エラー時の処理
        	}else if ( NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_ERR ) {
        		// ダイアログを閉じる
    			mDialogEx.indicatorDialogClose();
        		mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CLEAR.ordinal());

				m_connection_error_retry_scene = SCENE_STATUS.PURCHASE_CONNECT_SEND_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR;
				m_connection_error_cancel_scene = SCENE_STATUS.ALL_END;
				changeScene( SCENE_STATUS.CONNECTION_ERROR );

        		//実行が終わったら、すぐreleaseする
        		NetManager.release();
        	}
        }
        else if( mScene == SCENE_STATUS.PURCHASE_CONNECT_WAIT_GOOGLESETTLE ) {
        	// Waits for the checkout result, running its branches in order within one tick. It
        	// shows the waiting indicator once after the return, then leaves for item selection on
        	// back or cancel, or for the timeout scene, then handles a result. The result branch
        	// calls changeScene last, so a result seen in the same tick overrides the other two.
        	if ( turnBackGooglePurchase ){
                DebugLog.d("PointPurchaseActivity","SCENE_STATUS.PURCHASE_CONNECT_WAIT_GOOGLESETTLE -> open mDialogEx" );

				turnBackGooglePurchase = false;
				if ( !mDialogEx.isShowing( false ) ) {
                    DebugLog.d("PointPurchaseActivity","SCENE_STATUS.PURCHASE_CONNECT_WAIT_GOOGLESETTLE -> mDialogEx.useDialog" );

					//*****************************************************************************
					//0.	ダイアログを表示
					//*****************************************************************************
					//ダイアログを掴む
					mDialogEx.useDialog();
					mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.WAIT_GOOGLE_PURCHASE.ordinal());
				}
			}
			
			// GOOGLE CHECKOUTの画面で戻る・キャンセルされた場合は商品選択へ戻る。
			if ( mGoogleCheckOutBackKey ){
				//ダイアログを消す
	    		mDialogEx.indicatorDialogClose();
	    		mGoogleCheckOutBackKey = false;
				changeScene( SCENE_STATUS.PURCHASE_SELLECT_WAIT_ITEMLIST );
			}else if ( purchacedTimeOut.TimeOutCheck() ){
				// The timer is cleared before leaving, so the next purchase must call Init again
				// before Start can arm counting.
				purchacedTimeOut.Clear();
				changeScene( SCENE_STATUS.PURCHASE_TIMEOUT_START_GOOGLESETTLE );
				mDialogEx.indicatorDialogClose();
			}

			// A result is acted on only when resultPurchased is set and mDialogEx.isShowing(true)
			// is true. Otherwise both fields keep their values and the check repeats on the next
			// tick.
			if ( (mDialogEx.isShowing( true )) && (resultPurchased == true) ) {
				//*****************************************************************************
				//	ダイアログを消す
				//*****************************************************************************
	    		mDialogEx.indicatorDialogClose();

				switch ( resultPurchasedState ){
					case PURCHASED :
						changeScene( SCENE_STATUS.PURCHASE_CONNECT_END_GOOGLESETTLE );
						
						// The signed data is parsed as JSON, and orderId and productId come from
						// orders[0]. The signature is kept unchanged for AddPointsWithValidate.
						mSignedDataWLAPIprm = mBillingService.getSignedData();
						mSignatureWLAPIprm = mBillingService.getSignature();
				
						JSONParam jParam = new JSONParam( mSignedDataWLAPIprm );
						mOrderIDWLAPIprm = jParam.getResponseData("orders",0,"orderId");
						mProductIdGCOprm = jParam.getResponseData("orders",0,"productId");
						DebugLog.d("ichi_DEBUG","PointPurchaseActivity -> SCENE_STATUS.PURCHASE_CONNECT_WAIT_GOOGLESETTLE:resultPurchased checked");
						DebugLog.d("ichi_DEBUG","                         signedData -> "+mSignedDataWLAPIprm);
	    				DebugLog.d("ichi_DEBUG","                         signature  -> "+mSignatureWLAPIprm);
	    				DebugLog.d("ichi_DEBUG","                         orderID    -> "+mOrderIDWLAPIprm);
	    				break;

					// A cancelled purchase unlocks the listener and confirms the notification. It
					// then reports status "2" for the payment and, because
					// mNoMoveConnectionErrorScene is set, returns to item selection without a
					// retry dialog.
					case CANCELED :

						// リスナーのロック状態を解除
						PtBillServ.clearLockRecvRespose();
						mBillingService.confirmNotifications();
		       			mNoMoveConnectionErrorScene = true;
		    			mRetryScene = SCENE_STATUS.PURCHASE_SELLECT_WAIT_ITEMLIST;
		    			mErrorSendStatusIdParam = "2";
		    			changeScene( SCENE_STATUS.ERROR_SEND_STATUSID_PARAM );
						break;

					// A refund takes the same report path with the same status string and goes to
					// ALL_END afterwards.
					case REFUNDED:
						// リスナーのロック状態を解除
						PtBillServ.clearLockRecvRespose();
						// リトライしないようにする
		       			mNoMoveConnectionErrorScene = true;
		    			mRetryScene = SCENE_STATUS.ALL_END;
		    			mErrorSendStatusIdParam = "2";
		    			changeScene( SCENE_STATUS.ERROR_SEND_STATUSID_PARAM );
						break;
						
					default:
						break;
				}
			}
        	
        }
        else if( mScene == SCENE_STATUS.PURCHASE_TIMEOUT_START_GOOGLESETTLE ){
			// Shows the timeout dialog only once the indicator closed above is reported as gone,
			// so the two dialogs do not overlap.
			if (!mDialogEx.isShowing( false ) ) {
                DebugLog.d("PointPurchaseActivity","SCENE_STATUS.PURCHASE_CONNECT_WAIT_GOOGLESETTLE -> mDialogEx.useDialog" );
				// タイムアウトダイアログ表示
				mDialogEx.useDialog();
	    		mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.TIMEOUT_GOOGLE_PURCHASE.ordinal());
				changeScene( SCENE_STATUS.PURCHASE_TIMEOUT_WAIT_GOOGLESETTLE );
			}
        }
        else if( mScene == SCENE_STATUS.PURCHASE_TIMEOUT_WAIT_GOOGLESETTLE ){
        	// Returns to item selection one tick after the timeout dialog closes, whichever button
        	// closed it.
        	if (!mDialogEx.isShowing( false ) ) {
				changeScene( SCENE_STATUS.PURCHASE_TIMEOUT_END_GOOGLESETTLE );
        	}
        }
        else if( mScene == SCENE_STATUS.PURCHASE_TIMEOUT_END_GOOGLESETTLE ){
			changeScene( SCENE_STATUS.PURCHASE_SELLECT_WAIT_ITEMLIST );
        }
        else if ( mScene == SCENE_STATUS.PURCHASE_CONNECT_END_GOOGLESETTLE ) {
		 
        	// Entry point for settlement bookkeeping and the retry target of the later error
        	// paths. A retry therefore redoes SetOrderId, ChangeBuyHistory and
        	// AddPointsWithValidate with the same payment id and signed data.
        	DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_END_GOOGLESETTLE");
			//*****************************************************************************
			//	ダイアログの表示
			//*****************************************************************************

			if ( !mDialogEx.isShowing( false ) ) {
				//ダイアログを掴む
				mDialogEx.useDialog();
				mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.POINTADD_CONNECT_INDICATOR.ordinal());
								
				//次の状態へ遷移
				changeScene( SCENE_STATUS.PURCHASE_CONNECT_START_SETORDERID );
			}
        }
        else if( mScene == SCENE_STATUS.PURCHASE_CONNECT_START_SETORDERID ){

        	DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_START_SETORDERID");
        	//接続可能か
    		if ( NetManager.isStart() ) {

        		//postURLの構築
        		String url_str = ApiUrlString.getPrefixApiUrl();
        		// SetOrderId links the billing order id to the server payment created by
        		// InitBuyHistory.
        		url_str += "SetOrderId";

        		//postパラメータの構築
        		HashMap<String, String> params = new HashMap<String, String>();
        		params.put("paymentId", m_payment_id);
        		params.put("orderId", mOrderIDWLAPIprm );
        		String post_str = ApiUrlString.createRequestParam(params, "SetOrderId");

        		//webサーバーへの接続
        		try {
					NetManager.connect( url_str, 1, post_str.getBytes( NetManager.getSendParamEncode() ), 2);
				} catch (UnsupportedEncodingException e) {
					// TODO 自動生成された catch ブロック
					e.printStackTrace();
				}
				
				//GOOGLEから通知されたプロダクトIDと購入ボタン押下時のプロダクトＩＤを比較する。
				if ( !mProductIdGCOprm.equals(mProductIdWLAPIprm)){

					// リスナーのロック状態を解除
					PtBillServ.clearLockRecvRespose();
	    				
            		// エラーダイアログ表示（通信中インジケータを消してから。閉じるまで終了を待つ）
            		mDialogEx.indicatorDialogClose();
            		// The SetOrderId request is already sent when the product ids are compared. A
            		// mismatch shows the data-error dialog, and
            		// PURCHASE_CONNECT_ERROR_WLAPIPOINTADD finishes the activity after it closes.
            		mDialogEx.useDialog();
            		mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.POINTADD_ERROR_DATA.ordinal());
					
    				//次の状態へ遷移
        			changeScene( SCENE_STATUS.PURCHASE_CONNECT_ERROR_WLAPIPOINTADD );
				}
				else {
				    //次の状態へ遷移
	        		changeScene( SCENE_STATUS.PURCHASE_CONNECT_WAIT_SETORDERID );
				}
    		}
			else {
				// リスナーのロック状態を解除
				PtBillServ.clearLockRecvRespose();
				// ネットワーク未接続時は通信エラーダイアログ
    			NetManager.release();
				// Without a connection the SetOrderId step offers a retry of itself, or ends
				// through ALL_END.
				m_connection_error_retry_scene = SCENE_STATUS.PURCHASE_CONNECT_START_SETORDERID;
				m_connection_error_cancel_scene = SCENE_STATUS.ALL_END;
				changeScene( SCENE_STATUS.CONNECTION_ERROR );
			}
        }
        else if( mScene == SCENE_STATUS.PURCHASE_CONNECT_WAIT_SETORDERID ){

        	DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_WAIT_SETORDERID");
        	//接続完了か
    		if ( NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_OK ) {

        		//取得データを取り出す
        		String json_data = NetManager.getTargetData();

        		JSONParam jParam = new JSONParam( json_data );
        		DebugLog.d("ichi_JSON", "SETORDERID JSON Data Check "+json_data );
        		DebugLog.d("ichi_JSON", "SETORDERID JSON Data Check RespondFlag -> " +jParam.getResponseData("respondFlag") );

        		//ちゃんとオーダーIDと決済IDがセットされたか
        		if ( jParam.getResponseData("respondFlag").equals(ApiUrlString.RESPONSE_VALUE_RESPOND_FLAG_OK) ) {

        			// An accepted order id continues with the settlement-complete status report.
        			changeScene( SCENE_STATUS.PURCHASE_CONNECT_START_WLAPICHGHIS_PURCHASED );
        		}
        		//エラーの処理---------------------------------------------------------------------------
        		else {
					// リスナーのロック状態を解除
					PtBillServ.clearLockRecvRespose();
					// A rejected or failed SetOrderId is reported with the order-id registration
					// error status, and the retry dialog then points back at
					// PURCHASE_CONNECT_START_SETORDERID.
					mRetryScene = SCENE_STATUS.PURCHASE_CONNECT_START_SETORDERID;
            		mErrorSendStatusIdParam = ApiUrlString.RESPONSE_VALUE_STATUSID_GOOGLE_ORDERID_REGISTER_ERR;
        			changeScene( SCENE_STATUS.ERROR_SEND_STATUSID_PARAM );
        		}
 
        		//実行が終わったら、すぐreleaseする
        		NetManager.release();

        	//エラー時の処理
        	}else if ( NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_ERR ) {

				// リスナーのロック状態を解除
				PtBillServ.clearLockRecvRespose();

        		//実行が終わったら、すぐreleaseする
        		NetManager.release();

				mRetryScene = SCENE_STATUS.PURCHASE_CONNECT_START_SETORDERID;
        		mErrorSendStatusIdParam = ApiUrlString.RESPONSE_VALUE_STATUSID_GOOGLE_ORDERID_REGISTER_ERR;
     			changeScene( SCENE_STATUS.ERROR_SEND_STATUSID_PARAM );

        	}
        }

		else if ( mScene == SCENE_STATUS.PURCHASE_CONNECT_START_WLAPICHGHIS_PURCHASED ){

			DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_START_WLAPICHGHIS_PURCHASED");

        	//接続可能か
			if ( NetManager.isStart() ) {

				//postURLの構築
				String url_str = ApiUrlString.getPrefixApiUrl();
				url_str += "ChangeBuyHistory";

				//postパラメータの構築
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("paymentId", m_payment_id);
				// Marks the payment as settled on the server before points are added.
				params.put("statusId", ApiUrlString.RESPONSE_VALUE_STATUSID_GOOGLE_SETTLEMENT_COMP);
				String post_str = ApiUrlString.createRequestParam(params, "ChangeBuyHistory");

				//webサーバーへの接続
				try {
					NetManager.connect( url_str, NetManager.METHOD_POST, post_str.getBytes( NetManager.getSendParamEncode() ), NetManager.RECEIVETYPE_JSON);
				} catch (UnsupportedEncodingException e) {
					// TODO 自動生成された catch ブロック
					e.printStackTrace();
				}
				changeScene(SCENE_STATUS.PURCHASE_CONNECT_WAIT_WLAPICHGHIS_PURCHASED);

			}
			else {
				// リスナーのロック状態を解除
				PtBillServ.clearLockRecvRespose();
				mRetryScene = SCENE_STATUS.PURCHASE_CONNECT_END_GOOGLESETTLE;
				mErrorSendStatusIdParam = ApiUrlString.RESPONSE_VALUE_STATUSID_AFTER_SETTLEMENT_COMP_ERR;
				changeScene( SCENE_STATUS.ERROR_SEND_STATUSID_PARAM );
			}
		}
		
		else if ( mScene == SCENE_STATUS.PURCHASE_CONNECT_WAIT_WLAPICHGHIS_PURCHASED ){

			DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_WAIT_WLAPICHGHIS_PURCHASED");
        	//接続完了か
			if ( NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_OK ) {

				//取得データを取り出す
				String json_data = NetManager.getTargetData();

				JSONParam jParam = new JSONParam( json_data );
				DebugLog.d("ichi_JSON", "WLAPICHGHIS_PURCHASED JSON Data Check "+json_data );
				DebugLog.d("ichi_JSON", "WLAPICHGHIS_PURCHASED JSON Data Check RespondFlag -> " +jParam.getResponseData("respondFlag") );

    			// リスナーのロック状態を解除
				PtBillServ.clearLockRecvRespose();

				//ちゃんとステータスが変更されたか
				if ( jParam.getResponseData("respondFlag").equals(ApiUrlString.RESPONSE_VALUE_RESPOND_FLAG_OK) ) {

					// The billing notification is confirmed only after the server has accepted the
					// settlement status. If confirming fails, the after-settlement error is
					// reported and a retry goes back through PURCHASE_CONNECT_END_GOOGLESETTLE.
					if ( mBillingService.confirmNotifications()){
						changeScene( SCENE_STATUS.PURCHASE_CONNECT_START_WLAPIPOINTADD );
					}
					// エラー処理
					else {
						mRetryScene = SCENE_STATUS.PURCHASE_CONNECT_END_GOOGLESETTLE;
						mErrorSendStatusIdParam = ApiUrlString.RESPONSE_VALUE_STATUSID_AFTER_SETTLEMENT_COMP_ERR;
						changeScene( SCENE_STATUS.ERROR_SEND_STATUSID_PARAM );
					}
				}
				//エラー処理
				else {
					mRetryScene = SCENE_STATUS.PURCHASE_CONNECT_END_GOOGLESETTLE;
					mErrorSendStatusIdParam = ApiUrlString.RESPONSE_VALUE_STATUSID_AFTER_SETTLEMENT_COMP_ERR;
					changeScene( SCENE_STATUS.ERROR_SEND_STATUSID_PARAM );
				}


				//実行が終わったら、すぐreleaseする
				NetManager.release();

				//エラー時の処理
			}else if ( NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_ERR ) {

				// リスナーのロック状態を解除
				PtBillServ.clearLockRecvRespose();

				//実行が終わったら、すぐreleaseする
				NetManager.release();

				mRetryScene = SCENE_STATUS.PURCHASE_CONNECT_END_GOOGLESETTLE;
				mErrorSendStatusIdParam = ApiUrlString.RESPONSE_VALUE_STATUSID_AFTER_SETTLEMENT_COMP_ERR;
				changeScene( SCENE_STATUS.ERROR_SEND_STATUSID_PARAM );
			}
		}

        else if( mScene == SCENE_STATUS.PURCHASE_CONNECT_START_WLAPIPOINTADD  ){

        	DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_START_WLAPIPOINTADD");
        	//接続可能か
    		if ( NetManager.isStart() ) {

        		//postURLの構築
        		String url_str = ApiUrlString.getPrefixApiUrl();
        		// AddPointsWithValidate sends the payment id, the session, and the signed data and
        		// signature from the billing notification.
        		url_str += "AddPointsWithValidate";

        		//postパラメータの構築
        		HashMap<String, String> params = new HashMap<String, String>();
        		params.put("paymentId", m_payment_id );
        		params.put("connectSessionId", getConnectSessionId());

				// The signed data is Base64-encoded and then URL-encoded, while the signature is
				// only URL-encoded. For example, signed data "ab" becomes "YWI=" and then
				// "YWI%3D", while a signature "x+y=" becomes "x%2By%3D".
				String reqData = encodeBase64andURL( mSignedDataWLAPIprm, true, true );
				String reqSig = encodeBase64andURL( mSignatureWLAPIprm, false, true );

				params.put("data", reqData );
        		params.put("signature", reqSig );
				
        		DebugLog.d("ichi_DEBUG","check SignedData -> "+mSignedDataWLAPIprm);
				// The check calls reverse the encodings only to log that the round trip gives back
				// the original strings.
				DebugLog.d("ichi_DEBUG","                 -> "+checkBase64andURL(reqData, true, true));
        		DebugLog.d("ichi_DEBUG","check Signature -> "+mSignatureWLAPIprm);
				DebugLog.d("ichi_DEBUG","                -> "+checkBase64andURL(reqSig, false, true));
        	
        		String post_str = ApiUrlString.createRequestParam(params, "AddPointsWithValidate");

        		NetManager.getTargetData();
        		JSONParam jParam = new JSONParam( mSignedDataWLAPIprm );		
				DebugLog.d("ichi_DEBUG","Nonce Check -> "+jParam.getResponseData("nonce"));
				DebugLog.d("ichi_DEBUG","URL -> "+url_str);
				DebugLog.d("ichi_DEBUG","PRM -> "+post_str);

        		//webサーバーへの接続
        		try {
					NetManager.connect( url_str, 1, post_str.getBytes( NetManager.getSendParamEncode() ), 2);
				} catch (UnsupportedEncodingException e) {
					// TODO 自動生成された catch ブロック
					e.printStackTrace();
				}

        		//次の状態へ遷移
        		changeScene( SCENE_STATUS.PURCHASE_CONNECT_WAIT_WLAPIPOINTADD );
    		}
			else {
				mRetryScene = SCENE_STATUS.PURCHASE_CONNECT_WAIT_SETORDERID;
        		mErrorSendStatusIdParam = "4";
     			changeScene( SCENE_STATUS.ERROR_SEND_STATUSID_PARAM );
			}
        	
        }
        else if( mScene == SCENE_STATUS.PURCHASE_CONNECT_WAIT_WLAPIPOINTADD ){

        	// Either of the two checked statuses closes the indicator. Parsing waits for the next
        	// scene, so the reply is read only after the dialog has closed.
        	DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_WAIT_WLAPIPOINTADD");
        	//接続完了か
    		if ( NetManager.getStatus() == 4 || 
   				 NetManager.getStatus() == 5 ) {
        		//ダイアログを閉じる
    			mDialogEx.indicatorDialogClose();

        		//次の状態へ遷移
        		changeScene( SCENE_STATUS.PURCHASE_CONNECT_END_WLAPIPOINTADD );
        	}
        }
        
        else if( mScene == SCENE_STATUS.PURCHASE_CONNECT_END_WLAPIPOINTADD ){

        	DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_END_WLAPIPOINTADD");
        	
        	//ダイアログが閉じてから結果を処理する。
			if ( !mDialogEx.isShowing( false ) ) {
				// The NetManager status is read again here, so the reply must stay unreleased
				// between the wait scene and this one. Release happens only after the result
				// dialog is requested.
				DebugLog.d("ichi_JSON", "WLAPIPOINTADD SCENE_STATUS.PURCHASE_CONNECT_END_WLAPIPOINTADD : "+NetManager.getStatus());

				if ( NetManager.getStatus() == 4 ){
					//取得データを取り出す
					String json_data = NetManager.getTargetData();
					JSONParam jParam = new JSONParam( json_data );
					DebugLog.d("ichi_JSON", "WLAPIPOINTADD JSON Data Check "+json_data );
					DebugLog.d("ichi_JSON", "WLAPIPOINTADD JSON Data Check RespondFlag -> " +jParam.getResponseData("respondFlag") );

					//ちゃんとポイントが加算されたか
					if ( jParam.getResponseData("respondFlag").equals("1") ) {
						//追加されたポイント
						JSONParam pJParam = new JSONParam( jParam.getJSONObject("pointInfo") );
						// pointInfo is a nested object. addPoints and nowPoints are kept as
						// strings and pasted into the result dialog.
						buyPoint = pJParam.getResponseData("addPoints");

						// 現在のポイント
						totalPoint = pJParam.getResponseData("nowPoints");
						DebugLog.d("ichi_JSON", "WLAPIPOINTADD JSON Data Check Point Now -> "+totalPoint+" Add -> "+buyPoint);

						// ダイアログを掴む（表示前に次のシーンが閉じたとみなさないように）
						mDialogEx.useDialog();
						mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.POINTADD_CONNECT_RESULT.ordinal());

						//次の状態へ遷移
						changeScene( SCENE_STATUS.PURCHASE_CONNECT_SUCCESS_WLAPIPOINTADD );
					}
					//エラーの処理
					else {
						//エラー処理
						mDialogEx.useDialog();
						// A refused point addition shows the data-error dialog and ends through
						// PURCHASE_CONNECT_ERROR_WLAPIPOINTADD, which finishes once the dialog
						// closes.
						mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.POINTADD_ERROR_DATA.ordinal());

						//次の状態へ遷移
						changeScene( SCENE_STATUS.PURCHASE_CONNECT_ERROR_WLAPIPOINTADD );
					}

					//実行が終わったら、すぐreleaseする
					NetManager.release();
				}
				//エラー時の処理
				else if ( NetManager.getStatus() == 5 ) {
	
					// A transport failure offers retry or later instead of ending at once.
					DebugLog.d("ichi_JSON", "NetManger connect ERROR!!!" );

					//リトライダイアログ表示(通信エラーダイアログ)
					mDialogEx.useDialog();
					mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.POINTADD_ERROR_NETWORK.ordinal());

					//次の状態へ遷移
					changeScene( SCENE_STATUS.PURCHASE_CONNECT_FAILURE_WLAPIPOINTADD );
	
					//実行が終わったら、すぐreleaseする
					NetManager.release();
				}
			}
        }
       	//次の処理を失敗とする
		else if( mScene == SCENE_STATUS.PURCHASE_CONNECT_FAILURE_WLAPIPOINTADD ){

			DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_FAILURE_WLAPIPOINTADD");
       	 
			if ( !mDialogEx.isShowing( false ) ) {
	
				//戻り値による処理
				switch ( mDialogEx.getState() ) {

		    		//「やり直し」でリトライ
					case DialogEx.DIALOG_ID.STATE_POSITIVE:
						// Retry starts again at PURCHASE_CONNECT_END_GOOGLESETTLE, repeating
						// SetOrderId and the status report before AddPointsWithValidate.
						NetManager.release();
						changeScene(SCENE_STATUS.PURCHASE_CONNECT_END_GOOGLESETTLE);
						break;

					//「あとで」で終了
					case DialogEx.DIALOG_ID.STATE_NEGATIVE:
					// "Later" finishes the activity and leaves the payment in whatever server
					// state the earlier steps reached.
					_PPActivityfinish();
					break;
				}
			}
       	 
       	 
		}
        // 次の処理を成功とする
        else if( mScene == SCENE_STATUS.PURCHASE_CONNECT_SUCCESS_WLAPIPOINTADD ){
			// After the result dialog closes, the history is fetched again, which refreshes the
			// point count and reruns the recovery pass before item selection is shown again.
			DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_SUCCESS_WLAPIPOINTADD");

            //購入成功ダイアログが閉じたら履歴を取り直す
			if ( !mDialogEx.isShowing( false ) ) {
			//ポイント追加して全てOK
			changeScene(SCENE_STATUS.PURCHASE_HISTORY);
			}
        }
		// 次の処理をエラーにする
       	else if( mScene == SCENE_STATUS.PURCHASE_CONNECT_ERROR_WLAPIPOINTADD ){
			DebugLog.d("run","SCENE_STATUS.PURCHASE_CONNECT_ERROR_WLAPIPOINTADD");
			// finish() is called once here, and the scene then moves to END, whose update returns
			// false to stop the loop thread.
			if ( !mDialogEx.isShowing( false ) ){
				_PPActivityfinish();
				changeScene(SCENE_STATUS.END);
			}
			
        }
       	// ダイアログ表示が終わったら処理終了
       	else if( mScene == SCENE_STATUS.PURCHASE_END_WAIT_DIALOG ){
			DebugLog.d("run","SCENE_STATUS.PURCHASE_END_WAIT_DIALOG");
			if ( !mDialogEx.isShowing( false ) ){
				_PPActivityfinish();
				changeScene(SCENE_STATUS.END);
			}
        	
        }
		//処理終了（スレッドを止める）
        else if( mScene == SCENE_STATUS.END ){
			DebugLog.d("run","SCENE_STATUS.END");
          	return( false );

		// 同意を得たのでポイント初期化とヒストリーを取得		
        }else if( mScene == SCENE_STATUS.INITIALIZE_POINT ){
        	DebugLog.d("DEBUG_PURCHASE_SEQUENSE","connection to initialize point start");
			DebugLog.d("run","SCENE_STATUS.INITIALIZE_POINT");

			// Reads the productCode of the selected row from the flat table; position 1, for
			// example, reads index 1 * 3 + 1 = 4. A missing code is sent as an empty string.
			String selected_product_code_str = mGetPointList[ m_selected_item_pos * 3 + 1 ];
			if ( selected_product_code_str == null ){
				selected_product_code_str = "";
			}

        	// ポイントの初期化
        	HashMap<String,String> params = new HashMap<String,String>();
        	params.put("connectSessionId", getConnectSessionId());
        	params.put("connectAppId",getConnectAppId());
        	
        	params.put("productTypeId", ApiUrlString.REQUEST_PARAM_PRODUCT_TYPE_ID_POINT );
        	params.put("productCode", selected_product_code_str);
        	params.put("locale", Locale.getDefault().toString() );

			DebugLog.d("PointPurchaseActivity_update", "selected_product_code_str="+selected_product_code_str );
        	
        	String post_str = ApiUrlString.createRequestParam(params, "InitBuyHistory");
        	
			DebugLog.d("PointPurchaseActivity_run", "post_str=" + post_str );
        	
			// connect_json starts the InitBuyHistory POST. True shows the connecting indicator and
			// waits; false reports the before-settlement error and offers a retry of this scene.
			// Without a network the same report and retry happen.
			if (NetManager.isStart()) {

	    		//コネクションテスト
				if ( connect_json("InitBuyHistory", post_str ) ){
					mDialogEx.useDialog();
					mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.SHOW_CONNECTING.ordinal());
					changeScene(SCENE_STATUS.INITIALIZE_POINT_WAIT);
				}
				else {
					// 失敗
					mRetryScene = SCENE_STATUS.INITIALIZE_POINT;
					mErrorSendStatusIdParam = ApiUrlString.RESPONSE_VALUE_STATUSID_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR;
					changeScene( SCENE_STATUS.ERROR_SEND_STATUSID_PARAM );
				}
			}
			// ネットワークエラー
			else {
				mRetryScene = SCENE_STATUS.INITIALIZE_POINT;
				mErrorSendStatusIdParam = ApiUrlString.RESPONSE_VALUE_STATUSID_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR;
				changeScene( SCENE_STATUS.ERROR_SEND_STATUSID_PARAM );
			}
    	// 初期化完了待ち
        }else if( mScene == SCENE_STATUS.INITIALIZE_POINT_WAIT ){
			DebugLog.d("PointPurchaseActivity_run","connecting...");
			DebugLog.d("run","SCENE_STATUS.INITIALIZE_POINT_WAIT");

        	boolean failed_f = false;
        	if ( NetManager.getStatus() == 5 ) {
				DebugLog.d("PointPurchaseActivity_run","connection error");

        		//実行が終わったら、すぐreleaseする
        		NetManager.release();

				mRetryScene = SCENE_STATUS.INITIALIZE_POINT;
				mErrorSendStatusIdParam = "2";
				changeScene( SCENE_STATUS.ERROR_SEND_STATUSID_PARAM );
				
        	// 正常に終了								
        	}else if ( NetManager.getStatus() == 4 ) {
        		//接続待ちダイアログを消去
        		mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CLEAR.ordinal());

        		DebugLog.d("PointPurchaseActivity_run","connection finished successful");
				//結果を取得
				String json_str = NetManager.getTargetData();
				DebugLog.d("PointPurchaseActivity_run", json_str);
				try {
					// JSONを解析
					JSONObject jsonobj = new JSONObject(json_str);
					// Only respondFlag "1" counts. The server's nonce is parsed as a long and
					// handed to PtBillServ.setNonce before the purchase request, and paymentId is
					// read only on that success path.
					String respondFlag = jsonobj.getString("respondFlag");
					if (respondFlag.equals("1")) {
						// セーフティーコードを取り出す
        				String strNonce = jsonobj.getString("nonce");
        				DebugLog.d("ichi_DEBUG","SET NONCE 00-> " +strNonce);
        				PtBillServ.setNonce(Long.valueOf(strNonce));
					}else{
						failed_f = true;
					}
        			// payment_idを取り出す
    				if(!failed_f){
		        		m_payment_id = jsonobj.getString("paymentId");
    				}
				}catch(JSONException e) {
					e.printStackTrace();
					failed_f = true;
					DebugLog.d("PointPurchaseActivity_run","exception in analyzing json str");
				}
				// 正常に終了
				if (failed_f == false) {
					DebugLog.d("PointPurchaseActivity_run","initialize point connection finished successfully");
					changeScene(SCENE_STATUS.PURCHASE_CONNECT_START_GOOGLESETTLE);
				// 失敗
				}else{
					DebugLog.d("PointPurchaseActivity_run","initialize point connection error end");
					m_connection_error_retry_scene = SCENE_STATUS.INITIALIZE_POINT;
					m_connection_error_cancel_scene = SCENE_STATUS.ALL_END;
					changeScene( SCENE_STATUS.CONNECTION_ERROR );
				}
				//実行が終わったら、すぐreleaseする
				NetManager.release();
			}
		// 取引履歴（直近の５件）とプレイヤーの現在連携ポイントの取得       		        	
        }else if( mScene == SCENE_STATUS.PURCHASE_HISTORY ){
			// Fetches the purchase history and the current point count. Without a network the
			// scene waits, and a failed start offers a retry of this scene.
			DebugLog.d("PointPurchaseActivity_run","purchase history connect start");
			DebugLog.d("run","SCENE_STATUS.PURCHASE_HISTORY");
			HashMap<String,String> params = new HashMap<String,String>();
			// This request sends the fixed locale "ja", unlike the other requests, which send
			// Locale.getDefault().
			params.put("locale","ja");
			params.put("connectSessionId", getConnectSessionId());
			params.put("connectAppId",getConnectAppId());
			params.put("num", PURCHASE_HISTORY_ITEM_NUMBER_STR);
			params.put("offset", "0");
			params.put("productTypeId", ApiUrlString.REQUEST_PARAM_PRODUCT_TYPE_ID_POINT );			
			String post_str = ApiUrlString.createRequestParam(params, "GetBuyHistryList");

			if (NetManager.isStart()) {

	    		//コネクションテスト
				if ( connect_json("GetBuyHistryList", post_str ) ){
					//*****************************************************************************
					//	通信中ダイアログの表示
					//*****************************************************************************
					//ダイアログを掴む
					mDialogEx.useDialog();
					mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.SHOW_CONNECTING.ordinal());

					//次の状態へ遷移
					changeScene(SCENE_STATUS.PURCHASE_HISTORY_WAIT);				
				}else{
					m_connection_error_retry_scene = SCENE_STATUS.PURCHASE_HISTORY;
					m_connection_error_cancel_scene = SCENE_STATUS.ALL_END;
					changeScene( SCENE_STATUS.CONNECTION_ERROR );
				}
			}
        }else if( mScene == SCENE_STATUS.PURCHASE_HISTORY_WAIT ){
			DebugLog.d("PointPurchaseActivity_run","purchase history connecting...");
			DebugLog.d("run","SCENE_STATUS.PURCHASE_HISTORY_WAIT");
        	boolean failed_f = false;
        	if ( NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_ERR ) {
				DebugLog.d("PointPurchaseActivity_run","connect error");
        		//実行が終わったら、すぐreleaseする
        		NetManager.release();
        		mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CLEAR.ordinal());
				m_connection_error_retry_scene = SCENE_STATUS.PURCHASE_HISTORY;
				m_connection_error_cancel_scene = SCENE_STATUS.ALL_END;
				changeScene( SCENE_STATUS.CONNECTION_ERROR );
			//接続完了	
        	}else if ( NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_OK ) {
				DebugLog.d("PointPurchaseActivity_run","connect successful");
        		//接続待ちダイアログを消去
        		mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CLEAR.ordinal());

        		// -1 marks the point count as unknown, so setup_player_points leaves the displayed
        		// value unchanged when the reply is not OK.
        		m_now_point = -1; // 無効な値を入れとく
				DebugLog.d("PointPurchaseActivity_run", "SCENE_STATUS.PURCHASE_HISTORY");
				//結果を取得
				String json_str = NetManager.getTargetData();
				DebugLog.d("PointPurchaseActivity_run", json_str);
				try {
					// JSONを解析
					JSONObject jsonobj = new JSONObject(json_str);
					String respondFlag = jsonobj.getString("respondFlag");
					// リカバリーデータ
					recoveryPurchase = new JSONObject(json_str);
					if (!respondFlag.equals(ApiUrlString.RESPONSE_VALUE_RESPOND_FLAG_OK)) {
						failed_f = true;
					}
        			// 連携ポイントを取り出す。
    				if(!failed_f){
		        		String str = jsonobj.getString("nowPoints");
		        		// atoi turns a non-numeric value into 0, so a malformed nowPoints shows as
		        		// 0 instead of failing the scene.
		        		m_now_point = atoi(str);
    				}
    				//ヒストリーを取得
    				DebugLog.d("PointPurchaseActivity_run","before jsonarray");
    				JSONArray json_array = jsonobj.getJSONArray("paymentData");
    				DebugLog.d("PointPurchaseActivity_run","after jsonarray:"+json_array);
    				m_purchase_history_html = "";
    				for( int i = 0; i < json_array.length(); i++ ){
	    				JSONObject json_obj = json_array.getJSONObject(i);
						DebugLog.d("PointPurchaseActivity_run", "i="+i);
						DebugLog.d("PointPurchaseActivity_run", "productName="+json_obj.getString("productName"));
						DebugLog.d("PointPurchaseActivity_run", "statusId="+json_obj.getString("statusId"));
						DebugLog.d("PointPurchaseActivity_run", "paymentId="+json_obj.getString("paymentId"));
						DebugLog.d("PointPurchaseActivity_run", "createDate="+json_obj.getString("createDate"));
    	        		// Each row becomes "createDate productName", plus a "(未処理)" mark when the
    	        		// status is the after-settlement error or the point-grant error, plus a
    	        		// "<br>". A row with date D and name P in one of those states gives "D
    	        		// P(未処理)<br>". The string is rebuilt from empty each time this reply is
    	        		// parsed.
    	        		m_purchase_history_html = m_purchase_history_html + json_obj.getString("createDate") + " ";
						m_purchase_history_html = m_purchase_history_html + json_obj.getString("productName");
    				    // 処理未完＆課金済みには未処理を付ける
    				    if(json_obj.getString("statusId").equals(ApiUrlString.RESPONSE_VALUE_STATUSID_AFTER_SETTLEMENT_COMP_ERR) || json_obj.getString("statusId").equals(ApiUrlString.RESPONSE_VALUE_STATUSID_GRANT_POINT_ERR) ){
    				    	m_purchase_history_html = m_purchase_history_html + "(未処理"+")";
    				    }
						m_purchase_history_html = m_purchase_history_html + "<br>";
    				}
				} catch(JSONException e) {
					e.printStackTrace();
					failed_f = true;
				}

        		//実行が終わったら、すぐreleaseする
        		NetManager.release();

				// 正常に終了
				if (failed_f == false) {
					// リカバリーへ行く
					changeScene( SCENE_STATUS.PURCHASE_START_RECOVERY_POINT);
					
					
				// 失敗
				} else {
					// Any parse failure or non-OK flag offers a retry of the whole history
					// request.
					m_connection_error_retry_scene = SCENE_STATUS.PURCHASE_HISTORY;
					m_connection_error_cancel_scene = SCENE_STATUS.ALL_END;
					changeScene( SCENE_STATUS.CONNECTION_ERROR );
				}
        	}

        }
        else if( mScene == SCENE_STATUS.PURCHASE_RECOVERY_SUCCESS_DIALOG_INIT  ){

			DebugLog.d("run","SCENE_STATUS.PURCHASE_RECOVERY_SUCCESS_DIALOG_INIT");

			// Waits for any dialog to close first; flagRecovery then decides between the
			// recovery-success dialog and going straight to item selection.
			if (!mDialogEx.isShowing( false ) ) {

				if ( flagRecovery == true )
				{
					mDialogEx.useDialog();
					mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.SHOW_RECOVERY_SUCCESS.ordinal());

					//次の状態へ遷移
					changeScene( SCENE_STATUS.PURCHASE_RECOVERY_SUCCESS_DIALOG );
				}
				else {
					//次の状態へ遷移
					changeScene( SCENE_STATUS.PURCHASE_SELLECT_WAIT_ITEMLIST );
				}
			}

        }
		else if( mScene == SCENE_STATUS.PURCHASE_START_RECOVERY_POINT  ){
			// Starts a recovery pass with the connecting indicator shown. Salvage rows from the
			// history reply are appended to recoveryPurchaseArray, and PURCHASE_CHECK_PURCHASE_LOG
			// later drops rows without an order id and duplicates by order id.
			flagRecovery = false;
			mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.POINTADD_CONNECT_INDICATOR.ordinal());
			DebugLog.d("ichi_RECOVERY","PURCHASE_START_RECOVERY_POINT : "+recoveryPurchase);
			JSONParam jParam = new JSONParam( recoveryPurchase );
			DebugLog.d("ichi_RECOVERY","PURCHASE_START_RECOVERY_POINT : "+jParam);
			// リカバリーポイントの保管（購入済み：未処理）
			for(int i = 0 ; i < jParam.getResponseArrayLength( "paymentDataSalvage" ); i++){
				recoveryPurchaseArray.add( new purchaseParam( jParam.getResponseData("paymentDataSalvage",i,"paymentId"),
															  jParam.getResponseData("paymentDataSalvage",i,"orderId"),
															  jParam.getResponseData("paymentDataSalvage",i,"statusId"),
															  null ,
															  null ) );

				purchaseParam work = recoveryPurchaseArray.get( recoveryPurchaseArray.size()-1 );
				DebugLog.d("ichi_RECOVERY"," : recoveryPurchaseArray add -> " + work.paymentID);
				DebugLog.d("ichi_RECOVERY","                         add -> " + work.orderID);
				DebugLog.d("ichi_RECOVERY","                         add -> " + work.statusId);
				DebugLog.d("ichi_RECOVERY","                         add -> " + work.productCode);
				DebugLog.d("ichi_RECOVERY","                         add -> " + work.nonce);
			}

			DebugLog.d("ichi_RECOVERY","PURCHASE_START_RECOVERY_POINT:getNotifyIdNum : " + PtBillServ.getNotifyIdNum() );

			// When billing notifications are pending, the last signed data is scanned and each
			// order in the PURCHASED state is queued in orderIDList for checking against the
			// server. With none pending, the pass goes straight to the purchase-log check.
			if (PtBillServ.getNotifyIdNum() > 0 ){
				// 受け取っている通知の署名データからオーダーを確認し直す
				String signedData = mBillingService.getSignedData();
				DebugLog.d("ichi_RECOVERY","PURCHASE_START_RECOVERY_POINT: signedData -> " + signedData );
				// Pending notifications without signed data end the pass with the recovery-failed
				// dialog.
				if ( signedData != null ){
					// オーダーをチェック		
					jParam = new JSONParam( signedData );
					DebugLog.d("ichi_RECOVERY","PURCHASE_START_RECOVERY_POINT: orders length -> " + jParam.getResponseArrayLength("orders") );
					for ( int i = 0; i < jParam.getResponseArrayLength("orders") ; i++ ){
						DebugLog.d("ichi_RECOVERY","PURCHASE_START_RECOVERY_POINT: orders index -> " + i );
						DebugLog.d("ichi_RECOVERY","PURCHASE_START_RECOVERY_POINT: orders state -> " + Consts.PurchaseState.PURCHASED.ordinal() +" == "+ jParam.getResponseData("orders",i,"purchaseState") );

						// 購入完了状態のオーダーのみ対象
						if ( Consts.PurchaseState.PURCHASED.ordinal() == Integer.valueOf(jParam.getResponseData("orders",i,"purchaseState")).intValue() ){
							// The numeric purchaseState in the signed data is compared with
							// PURCHASED.ordinal(), so the declaration order of
							// Consts.PurchaseState has to match those numbers.
							orderIDList.add( new purchaseParam( null,
												  jParam.getResponseData("orders",i,"orderId"),
												  null ,
												  jParam.getResponseData("orders",i,"productId"),
												  null ) );

							purchaseParam work = orderIDList.get( orderIDList.size()-1 );
							DebugLog.d("ichi_RECOVERY","purchaseParam: signedData -> " + i);

							DebugLog.d("ichi_RECOVERY"," : orderIDList add -> " + work.paymentID);
							DebugLog.d("ichi_RECOVERY","               add -> " + work.orderID);
							DebugLog.d("ichi_RECOVERY","               add -> " + work.statusId);
							DebugLog.d("ichi_RECOVERY","               add -> " + work.productCode);
							DebugLog.d("ichi_RECOVERY","               add -> " + work.nonce);
						}
					}
					// Notification orders are checked against the server before the salvage list
					// is pruned and recovered.
					changeScene( SCENE_STATUS.PURCHASE_START_ORDERID_CHECK);
				}
				else {
					//次の状態へ遷移
					changeScene( SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT );
				}

			}
			else {
				//次の状態へ遷移
				changeScene( SCENE_STATUS.PURCHASE_CHECK_PURCHASE_LOG );
			}

        }
		else if( mScene == SCENE_STATUS.PURCHASE_START_ORDERID_CHECK  ){
			DebugLog.d("ichi_RECOVERY","PURCHASE_START_ORDERID_CHECK num "+ orderIDList.size() );
			// Handles the head of orderIDList on each visit. An order whose id is already in
			// recoveryPurchaseArray is dropped and the scene stays here, so the next tick checks
			// the next head; otherwise GetBuyHistryFromOid asks the server about it. An empty list
			// moves on to the purchase-log check.
			if ( orderIDList.size() > 0 ){
				boolean idHit = false;

				workOrderID = orderIDList.get(0);

				for( purchaseParam tp : recoveryPurchaseArray ){
					DebugLog.d("ichi_RECOVERY","PURCHASE_START_ORDERID_CHECK orderID ->" + tp.orderID +" : "+workOrderID.orderID+" = "+tp.orderID.equals(workOrderID.orderID));
					if( tp.orderID.equals( workOrderID.orderID ) ){
						//既に存在するのでアイテムを削除
						orderIDList.remove(workOrderID);
						idHit = true;
						DebugLog.d("ichi_RECOVERY","PURCHASE_START_ORDERID_CHECK orderID Hit "+workOrderID.orderID+" : "+idHit);
					}
				}
				
				//マッチ無し
				if ( idHit == false ){
					//接続可能か
					if ( NetManager.isStart() ) {
						DebugLog.d("ichi_RECOVERY","PURCHASE_START_ORDERID_CHECK request:API_GET_BUYHISTORY_FROM_OID  ");

						//postURLの構築
						String url_str = ApiUrlString.getPrefixApiUrl();
						url_str += "GetBuyHistryFromOid";

						//postパラメータの構築
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("orderId", workOrderID.orderID );

						String post_str = ApiUrlString.createRequestParam(params, "GetBuyHistryFromOid");

						//webサーバーへの接続
						try {
							NetManager.connect( url_str, NetManager.METHOD_POST, post_str.getBytes( NetManager.getSendParamEncode() ), NetManager.RECEIVETYPE_JSON);
						} catch (UnsupportedEncodingException e) {
							// TODO 自動生成された catch ブロック
							e.printStackTrace();
						}
						//次の状態へ遷移
						changeScene( SCENE_STATUS.PURCHASE_REQUEST_ORDERID_CHECK);
	    			}
	    			else {
	    				//接続できない時は次のシーンへ遷移
						changeScene( SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT );
	    			}
				}
			}
			else {
				// END 
				DebugLog.d("ichi_RECOVERY","PURCHASE_START_ORDERID_CHECK -> PURCHASE_CHECK_PURCHASE_LOG ");
				changeScene(SCENE_STATUS.PURCHASE_CHECK_PURCHASE_LOG );
			}
		}
		else if ( mScene == SCENE_STATUS.PURCHASE_REQUEST_ORDERID_CHECK ){

			//接続完了か
			if ( NetManager.getStatus() == 4 ) {

				//取得データを取り出す
				String json_data = NetManager.getTargetData();
				// The statusId of the GetBuyHistryFromOid reply decides the path. Null means no
				// payment was returned for this order, so a new one is created through
				// InitBuyHistory with the order's productCode.
				JSONParam jParam = new JSONParam( json_data );
				DebugLog.d("ichi_RECOVERY", "PURCHASE_REQUEST_ORDERID_CHECK : "+json_data );
				
				//ちゃんと購入情報が取得できたか
				if ( jParam.getResponseData("respondFlag").equals("1") ) {
					JSONParam rParam = new JSONParam( jParam.getJSONObject("paymentData") );

					//ステータスによる処理
					String status = rParam.getResponseData("statusId");

					// ステータス　null　＝＝＞　paymentIdを取り直す
					if ( status == null ) {
						DebugLog.d("ichi_RECOVERY", "PURCHASE_REQUEST_ORDERID_CHECK : REGET PAYMENT ID");
						NetManager.release();

		        		//postURLの構築
		        		String url_str = ApiUrlString.getPrefixApiUrl();
		        		url_str += "InitBuyHistory";
		        		//postパラメータの構築
		        		HashMap<String, String> params = new HashMap<String, String>();
		        		params.put("connectSessionId", getConnectSessionId());
		        		params.put("connectAppId", getConnectAppId());
		        		// This call passes productTypeId as the literal "2", where the buy loop
		        		// passes ApiUrlString.REQUEST_PARAM_PRODUCT_TYPE_ID_POINT.
		        		params.put("productTypeId", "2" );
		        		params.put("locale", Locale.getDefault().toString() );
		        		params.put("productCode", workOrderID.productCode );
		        		String post_str = ApiUrlString.createRequestParam(params, "InitBuyHistory");
		        		//webサーバーへの接続
		        		try {
							NetManager.connect( url_str, 1, post_str.getBytes( NetManager.getSendParamEncode() ), 2);
						} catch (UnsupportedEncodingException e) {
							// TODO 自動生成された catch ブロック
							e.printStackTrace();
							NetManager.release();
							changeScene(SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT);
						}
		        		changeScene(SCENE_STATUS.PURCHASE_REQUEST_SETPAYMENTID_CHECK);

					}
					//ステータス　8　＝＝＞　ポイント反映済み
					else if ( "8".equals(status) ){
						DebugLog.d("ichi_RECOVERY", "PURCHASE_REQUEST_ORDERID_CHECK : ADDED POINT  ");
						orderIDList.remove( workOrderID );
						changeScene(SCENE_STATUS.PURCHASE_START_ORDERID_CHECK );
						//実行が終わったら、すぐreleaseする
		        		NetManager.release();
					}
					// ステータス　4　＝＝＞　課金後：ポイント反映前
					// ステータス  7  ＝＝＞  処理中
					// 4、7 はリカバリーチェックの未処理分で扱うのでここでは除外する
					else if ( "4".equals(status) || "7".equals(status) ){
						DebugLog.d("ichi_RECOVERY", "PURCHASE_REQUEST_ORDERID_CHECK : ADDED POINT ????? ");
						orderIDList.remove( workOrderID );
						changeScene(SCENE_STATUS.PURCHASE_START_ORDERID_CHECK );
						//実行が終わったら、すぐreleaseする
		        		NetManager.release();
					}
					// その他のステータスはリカバリー対象に追加
					else {
						// Any other status queues the server's copy of the payment, including its
						// productCode and nonce, for point recovery.
						DebugLog.d("ichi_RECOVERY", "PURCHASE_REQUEST_ORDERID_CHECK : ADD recoveryPurchaseArray");
						recoveryPurchaseArray.add( new purchaseParam( rParam.getResponseData("paymentId"),
																	  rParam.getResponseData("orderId"),
																	  rParam.getResponseData("statusId"),
																	  rParam.getResponseData("productCode"),
																	  rParam.getResponseData("nonce") ) );
						orderIDList.remove( workOrderID );
						changeScene(SCENE_STATUS.PURCHASE_START_ORDERID_CHECK );
						//実行が終わったら、すぐreleaseする
		        		NetManager.release();
					}
				} 
				//エラーの処理
				else {
					DebugLog.d("ichi_RECOVERY", "PURCHASE_REQUEST_ORDERID_CHECK : Network data error");
					NetManager.release();
					changeScene(SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT);
				}
			}
			//エラー時の処理
			else if ( NetManager.getStatus() == 5 ) {
				DebugLog.d("ichi_RECOVERY", "PURCHASE_REQUEST_ORDERID_CHECK : Network error");
				NetManager.release();
				changeScene(SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT);
			}
		}
		
		else if ( mScene == SCENE_STATUS.PURCHASE_REQUEST_SETPAYMENTID_CHECK ){

			//接続完了か
			if ( NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_OK ) {

				//取得データを取り出す
				String json_data = NetManager.getTargetData();
				JSONParam jParam = new JSONParam( json_data );
				DebugLog.d("ichi_RECOVERY", "PURCHASE_REQUEST_SETPAYMENTID_CHECK : jsonText ->"+json_data );
				//ちゃんと決済IDが取得できたか
				if ( jParam.getResponseData("respondFlag").equals(ApiUrlString.RESPONSE_VALUE_RESPOND_FLAG_OK) ) {
					// The new payment id and nonce are stored on workOrderID, and SetOrderId then
					// links the order to that payment.
					workOrderID.paymentID = jParam.getResponseData("paymentId");
					workOrderID.nonce = jParam.getResponseData("nonce");

					NetManager.release();

	        		//postURLの構築
	        		String url_str = ApiUrlString.getPrefixApiUrl();
	        		url_str += "SetOrderId";

	        		//postパラメータの構築
	        		HashMap<String, String> params = new HashMap<String, String>();

	        		params.put("paymentId", workOrderID.paymentID );
	        		params.put("orderId", workOrderID.orderID );

	        		DebugLog.d("ichi_RECOVERY", "PURCHASE_REQUEST_SETPAYMENTID_CHECK : paymentID ->" +workOrderID.paymentID);
	        		DebugLog.d("ichi_RECOVERY", "PURCHASE_REQUEST_SETPAYMENTID_CHECK : nonce     ->" +workOrderID.nonce);

	        		String post_str = ApiUrlString.createRequestParam(params, "SetOrderId");

	        		//webサーバーへの接続
	        		try {
						NetManager.connect( url_str, NetManager.METHOD_POST, post_str.getBytes( NetManager.getSendParamEncode() ), NetManager.RECEIVETYPE_JSON);
					} catch (UnsupportedEncodingException e) {
						// TODO 自動生成された catch ブロック
						e.printStackTrace();
					}
		       		//次の状態へ遷移
	        		changeScene( SCENE_STATUS.PURCHASE_REQUEST_SETORDERID_CHECK );
				}else{
					DebugLog.d("ichi_RECOVERY", "PURCHASE_REQUEST_SETPAYMENTID_CHECK : network data error");
					NetManager.release();
					changeScene(SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT);
				}
			}
			//エラー時の処理
			else if ( NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_ERR ) {
				DebugLog.d("ichi_RECOVERY", "PURCHASE_REQUEST_SETPAYMENTID_CHECK : network error");
				NetManager.release();
				changeScene(SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT);
			}
		}

		else if ( mScene == SCENE_STATUS.PURCHASE_REQUEST_SETORDERID_CHECK ){

			//接続完了か
			if ( NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_OK ) {
				// Only the transport status is checked here; the SetOrderId reply body is released
				// unread before the status report is sent.
				NetManager.release();

				//postURLの構築
				String url_str = ApiUrlString.getPrefixApiUrl();
				url_str += "ChangeBuyHistory";

				//postパラメータの構築
				HashMap<String, String> params = new HashMap<String, String>();

				params.put("paymentId", workOrderID.paymentID );
				// The new payment is marked with the after-settlement error status, one of the two
				// states the history text marks as unprocessed.
				params.put("statusId", ApiUrlString.RESPONSE_VALUE_STATUSID_AFTER_SETTLEMENT_COMP_ERR );

				String post_str = ApiUrlString.createRequestParam(params, null);

				//webサーバーへの接続
				try {
					NetManager.connect( url_str, NetManager.METHOD_POST, post_str.getBytes( NetManager.getSendParamEncode() ), NetManager.RECEIVETYPE_JSON);
				} catch (UnsupportedEncodingException e) {
					// TODO 自動生成された catch ブロック
					e.printStackTrace();
				}
	       		//次の状態へ遷移
				changeScene( SCENE_STATUS.PURCHASE_REQUEST_SETPAYSTAT_CHECK );
			}
			//エラー時の処理
			else if ( NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_ERR ) {
				DebugLog.d("ichi_RECOVERY", "PURCHASE_REQUEST_SETPAYMENTID_CHECK : network error");
	    		//実行が終わったら、すぐreleaseする
				NetManager.release();
				changeScene(SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT);
			}
		}

		else if ( mScene == SCENE_STATUS.PURCHASE_REQUEST_SETPAYSTAT_CHECK ){

			//接続完了か
			if ( NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_OK ) {

				//取得データを取り出す
				String json_data = NetManager.getTargetData();
				JSONParam jParam = new JSONParam( json_data );
				DebugLog.d("ichi_RECOVERY", "PURCHASE_REQUEST_SETORDERID_CHECK : jsonText "+json_data );

				//ちゃんとステータスをセットされたか
				if ( jParam.getResponseData("respondFlag").equals(ApiUrlString.RESPONSE_VALUE_RESPOND_FLAG_OK) ) {

					// A copy of workOrderID goes into recoveryPurchaseArray. Its statusId is still
					// null because notification orders never set it, and the original is then
					// removed from orderIDList by reference.
					recoveryPurchaseArray.add( new purchaseParam( workOrderID.paymentID,
							  									  workOrderID.orderID,
							  									  workOrderID.statusId,
							  									  workOrderID.productCode,
							  									  workOrderID.nonce ) );
					
					purchaseParam work = recoveryPurchaseArray.get( recoveryPurchaseArray.size()-1 );
					DebugLog.d("ichi_RECOVERY", "PURCHASE_REQUEST_SETORDERID_CHECK add purchaseParam");
					DebugLog.d("ichi_RECOVERY", " : recoveryPurchaseArray add -> " + work.paymentID);
					DebugLog.d("ichi_RECOVERY", "                         add -> " + work.orderID);
					DebugLog.d("ichi_RECOVERY", "                         add -> " + work.statusId);
					DebugLog.d("ichi_RECOVERY", "                         add -> " + work.productCode);
					DebugLog.d("ichi_RECOVERY", "                         add -> " + work.nonce);

					orderIDList.remove(workOrderID);
					changeScene(SCENE_STATUS.PURCHASE_START_ORDERID_CHECK );

		    		//実行が終わったら、すぐreleaseする
					NetManager.release();
				//エラー処理
				}else{
					DebugLog.d("ichi_RECOVERY", "PURCHASE_REQUEST_SETORDERID_CHECK network Data error");
					NetManager.release();
					changeScene(SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT);
				}
			}
			//エラー時の処理
			else if ( NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_ERR ) {
				DebugLog.d("ichi_RECOVERY", "PURCHASE_REQUEST_SETORDERID_CHECK network error");
				NetManager.release();
				changeScene(SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT);
			}
		}
		
		else if ( mScene == SCENE_STATUS.PURCHASE_CHECK_PURCHASE_LOG ){

			purchaseParam tp;
						
			DebugLog.d("ichi_RECOVERY", "PURCHASE_CHECK_PURCHASE_LOG num "+ recoveryPurchaseArray.size() );
			
			// Prunes the recovery list in place. i advances only when the entry at i is kept,
			// because removing it shifts the next entry into slot i. For a kept entry, the
			// iterator removes every other entry with the same orderID. Example: [A(o1), B(o2),
			// C(o1)] keeps A and removes C, then keeps B, leaving [A, B].
			for( int i = 0 ; i < recoveryPurchaseArray.size() ; ){
				tp = recoveryPurchaseArray.get(i);
				DebugLog.d("ichi_RECOVERY", "PURCHASE_CHECK_PURCHASE_LOG tp.orderID "+ tp.orderID );
				
				// orderIDが無いエントリーは削除
				if( (tp.orderID == null) || (tp.orderID.equals("")) ){
					recoveryPurchaseArray.remove( tp );
				}
				else {
					// 自分自身以外の項目の中に、orderIDが一致したらそのエントリーを削除
					for( Iterator<purchaseParam> it = recoveryPurchaseArray.iterator(); it.hasNext(); ){
						purchaseParam wp = it.next();
						DebugLog.d("ichi_RECOVERY", "PURCHASE_CHECK_PURCHASE_LOG self check "+ tp.equals(wp) + " orderID->" +tp.orderID+":"+wp.orderID);
						if( tp.equals(wp) == false ){
							if( tp.orderID.equals(wp.orderID) ){
								it.remove();
							}
						}
					}
					i++;
				}
			}
						
			// リカバリーポイント添加
			if (recoveryPurchaseArray.size() > 0 ){
				// The head entry gets an AddPoints request. After a success it is removed and this
				// scene runs again, so entries are recovered one at a time until the list is
				// empty.
				flagRecovery = true;
				workPurchasRecovery = recoveryPurchaseArray.get(0);

				// WLAPI コール
    			String url_str = ApiUrlString.getPrefixApiUrl();
    			url_str += "AddPoints";

    			HashMap<String,String> params = new HashMap<String,String>();

				params.put("paymentId",workPurchasRecovery.paymentID);
				params.put("connectSessionId", getConnectSessionId());
				String post_str = ApiUrlString.createRequestParam(params, "AddPoints");
				DebugLog.d("ichi_RECOVERY", "PURCHASE_CHECK_PURCHASE_LOG prm "+ post_str );

				try {
					NetManager.connect( url_str, 1, post_str.getBytes( NetManager.getSendParamEncode() ), 2);
				} catch (UnsupportedEncodingException e) {
					// TODO 自動生成された catch ブロック
					e.printStackTrace();
				}
				//次の状態へ遷移
				changeScene(SCENE_STATUS.PURCHASE_REQUEST_RECOVERY_POINT );
			}
			else if ( PtBillServ.getNotifyIdNum()  > 0 ){
				//通知の確認を送る
				DebugLog.d("ichi_RECOVERY", "PURCHASE_CHECK_PURCHASE_LOG go COMFIRM_NOTIFCATIONS ");

				// With no entries left but notifications pending, they are confirmed here. Success
				// leads to the success-dialog check and failure to the recovery error path, and
				// the service's stored notification data is cleared either way.
				if ( mBillingService.confirmNotifications()){
					mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CLEAR.ordinal());
					//次の状態へ遷移
					changeScene( SCENE_STATUS.PURCHASE_RECOVERY_SUCCESS_DIALOG_INIT );
				}
				//エラーの処理
				else {
					NetManager.release();
					changeScene( SCENE_STATUS.PURCHASE_ERROR_NETWORK_RECOVERY_POINT );
				}
				
				// 通知セットのクリア
				mBillingService.clearStaticData();
			
			}else{
				//次の状態へ遷移
				DebugLog.d("ichi_RECOVERY", "PURCHASE_CHECK_PURCHASE_LOG PURCHASE_SELLECT_WAIT_ITEMLIST ");
				// Nothing is left to recover, so the indicator is cleared and flagRecovery decides
				// which screen follows.
				mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CLEAR.ordinal());
				changeScene( SCENE_STATUS.PURCHASE_RECOVERY_SUCCESS_DIALOG_INIT );
			}

		}
		
		else if ( mScene == SCENE_STATUS.PURCHASE_REQUEST_RECOVERY_POINT ){
			//接続完了か
			if ( NetManager.getStatus() == 4 ) {

				//取得データを取り出す
				String json_data = NetManager.getTargetData();
				// respondFlag "1" removes the recovered entry and returns to the check. Any other
				// flag or a transport failure goes to the recovery error path.
				JSONParam jParam = new JSONParam( json_data );
				DebugLog.d("ichi_RECOVERY", " PURCHASE_REQUEST_RECOVERY_POINT : jsonText "+json_data );

				//ちゃんとポイント追加されたか
				if ( jParam.getResponseData("respondFlag").equals("1") ) {
					DebugLog.d("ichi_RECOVERY", " PURCHASE_REQUEST_RECOVERY_POINT : Add Point Success!!");
					//完了したアイテムを削除
					recoveryPurchaseArray.remove( workPurchasRecovery );
					//残りのリカバリーチェックを行う
					changeScene(SCENE_STATUS.PURCHASE_CHECK_PURCHASE_LOG );
					
				// エラーの処理
				} else {
					changeScene( SCENE_STATUS.PURCHASE_ERROR_NETWORK_RECOVERY_POINT );
				}

				NetManager.release();

			} else if ( NetManager.getStatus() == 5 ) {
				NetManager.release();
				changeScene(SCENE_STATUS.PURCHASE_ERROR_NETWORK_RECOVERY_POINT);
			}
		}
		else if ( mScene == SCENE_STATUS.PURCHASE_ERROR_NETWORK_RECOVERY_POINT ){
			// Clears the indicator; the wait scene then shows the recovery-failed dialog once no
			// dialog is showing.
			mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CLEAR.ordinal());
			changeScene(SCENE_STATUS.PURCHASE_ERROR_RECOVERY_POINT_WAIT);
		}
		else if ( mScene == SCENE_STATUS.PURCHASE_ERROR_NETWORK_RECOVERY_POINT ){
			mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CLEAR.ordinal());
			changeScene(SCENE_STATUS.PURCHASE_ERROR_RECOVERY_POINT_WAIT);
		}
		else if( mScene == SCENE_STATUS.PURCHASE_ERROR_DATA_RECOVERY_POINT ){
			mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CLEAR.ordinal());
		}
		else if( mScene == SCENE_STATUS.PURCHASE_ERROR_RECOVERY_POINT_WAIT ){
			if ( !mDialogEx.isShowing( false ) ) {
				changeScene(SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT);
			}
		}
		
        else if( mScene == SCENE_STATUS.PURCHASE_RECOVERY_SUCCESS_DIALOG ){
			DebugLog.d("run","SCENE_STATUS.PURCHASE_RECOVERY_SUCCESS_DIALOG");

			if ( !mDialogEx.isShowing( false ) ) {
		
				//戻り値による処理
				if ( mDialogEx.getState() == DialogEx.DIALOG_ID.STATE_POSITIVE ){
					// OK refreshes the history, which runs another recovery pass; any other state
					// keeps waiting.
					changeScene(SCENE_STATUS.PURCHASE_HISTORY);
				}
			}
        }
       	else if( mScene == SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT ){
			DebugLog.d("run","SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG_INIT");

			// リカバリー中の通信中インジケータを消す（出たままだと失敗ダイアログが出ない）
			mDialogEx.indicatorDialogClose();
        	//ダイアログを掴む
			mDialogEx.useDialog();
    		
    		//ダイアログにメッセージ表示とコールバック設定
    		mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.SHOW_RECOVERY_FAILED.ordinal());

           	//次の状態へ遷移
           	changeScene(SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG);
        }
        else if( mScene == SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG ){
			DebugLog.d("run","SCENE_STATUS.PURCHASE_RECOVERY_FAILED_DIALOG");
        	//ダイアログの終了待ち
			if ( !mDialogEx.isShowing( false ) ) {
		
				//戻り値による処理
				if ( mDialogEx.getState() == DialogEx.DIALOG_ID.STATE_POSITIVE ){
					_PPActivityfinish();
				}
			}
       	}
		else if( mScene == SCENE_STATUS.ALL_END ){
			
			// finish() is called on each tick spent here. The loop itself keeps running until
			// onDestroy clears mFlagThreadLoop, or pauses when onStop sets the stop flag.
			_PPActivityfinish();
       	}
       	else if (mScene == SCENE_STATUS.CONNECTION_ERROR){
    		//リトライダイアログを表示
			DebugLog.d("run","SCENE_STATUS.CONNECTION_ERROR");
			// Shows the retry-or-end dialog. The wait scene then moves to
			// m_connection_error_retry_scene or m_connection_error_cancel_scene, which the failing
			// scene set before coming here.
			mDialogEx.useDialog();
    		mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.SHOW_CONNECTION_ERROR.ordinal());
       	 
    		//次の状態へ遷移
    		changeScene(SCENE_STATUS.CONNECTION_ERROR_DIALOG_WAIT);
    		
         }else if( mScene == SCENE_STATUS.CONNECTION_ERROR_DIALOG_WAIT){
    		//ダイアログが閉じるまで待つ
     		if ( !mDialogEx.isShowing( false ) ) {

     			//戻り値による処理
         		if ( mDialogEx.getState() == DialogEx.DIALOG_ID.STATE_POSITIVE ){
         			//リトライの場合
         			changeScene(m_connection_error_retry_scene);
         		}else if ( mDialogEx.getState() == DialogEx.DIALOG_ID.STATE_NEGATIVE ){
         			//キャンセルの場合
         			changeScene(m_connection_error_cancel_scene);
         		} else {
         			// Any result other than retry is treated like cancel.
         			changeScene(m_connection_error_cancel_scene);
         		}
         	}
        }else if( mScene == SCENE_STATUS.SHOW_LICENSE ){
        	
        }
        // 購入ステータスをエラーとして送信
        else if ( mScene == SCENE_STATUS.ERROR_SEND_STATUSID_PARAM ){
        	
			DebugLog.d("run","SCENE_STATUS.ERROR_SEND_STATUSID_PARAM");
			// Reports mErrorSendStatusIdParam for m_payment_id with ChangeBuyHistory. Whether the
			// report succeeds or fails, the next step is the same: the retry dialog pointing at
			// mRetryScene, or mRetryScene directly when mNoMoveConnectionErrorScene is set.
			// Without a network that decision is made at once, without sending.
			mDialogExHandler.sendEmptyMessage(DIALOGEX_HANDLER_EVENTID.CLEAR.ordinal()); //一度通信インジケータを消す
            
        	//接続可能か
    		if ( NetManager.isStart() ) {

        		//postURLの構築
        		String url_str = ApiUrlString.getPrefixApiUrl();
        		url_str += "ChangeBuyHistory";

        		//postパラメータの構築
        		HashMap<String, String> params = new HashMap<String, String>();
        		params.put("paymentId", m_payment_id);
        		params.put("statusId", mErrorSendStatusIdParam );
        		String post_str = ApiUrlString.createRequestParam(params, "ChangeBuyHistory");

        		//webサーバーへの接続
        		try {
					NetManager.connect( url_str, NetManager.METHOD_POST, post_str.getBytes( NetManager.getSendParamEncode() ), NetManager.RECEIVETYPE_JSON);
				} catch (UnsupportedEncodingException e) {
					// TODO 自動生成された catch ブロック
					e.printStackTrace();
				}

    			//次の状態へ遷移
        		changeScene( SCENE_STATUS.ERROR_SEND_STATUSID_PARAM_WAIT );

    		}
    		else {
       			if ( mNoMoveConnectionErrorScene == false ){
	       			//リトライダイアログを表示
	    			m_connection_error_retry_scene = mRetryScene;
	    			m_connection_error_cancel_scene = SCENE_STATUS.ALL_END;
	       			changeScene( SCENE_STATUS.CONNECTION_ERROR );
       			}
       			else {
   		    		// The flag is reset after use, so later errors show the retry dialog again.
   		    		changeScene( mRetryScene );
   		    		mNoMoveConnectionErrorScene = false;
       			}
        	}
        }
		else if ( mScene == SCENE_STATUS.ERROR_SEND_STATUSID_PARAM_WAIT ){
			DebugLog.d("run","SCENE_STATUS.ERROR_SEND_STATUSID_PARAM_WAIT");
        	//接続完了か
    		if ( (NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_OK) || (NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_ERR) ) {

				if ( mNoMoveConnectionErrorScene == false ){
	       			//リトライダイアログを表示
	    			m_connection_error_retry_scene = mRetryScene;
	    			m_connection_error_cancel_scene = SCENE_STATUS.ALL_END;
	       			changeScene( SCENE_STATUS.CONNECTION_ERROR );
       			}
       			else {
   		    		changeScene( mRetryScene );
   		    		mNoMoveConnectionErrorScene = false;
       			}

    			//実行が終わったら、すぐreleaseする
        		NetManager.release();
        	}
        }
		// test
		else if (mScene == SCENE_STATUS.DEBUG_RECOVERY_INIT ){
			DebugLog.d("ichi_RECOVERY_DEBUG","DEBUG_RECOVERY_INIT : num "+ debugRecList.size());
			
			if ( debugRecList.size() > 0 ){
				
				debugWorkRecPrm = debugRecList.get(0);
				
				//postURLの構築
        		String url_str = ApiUrlString.getPrefixApiUrl();
        		url_str += "InitBuyHistory";
        		//postパラメータの構築
        		HashMap<String, String> params = new HashMap<String, String>();
        		params.put("connectSessionId", getConnectSessionId());
        		params.put("connectAppId", getConnectAppId());
        		params.put("productTypeId", ApiUrlString.REQUEST_PARAM_PRODUCT_TYPE_ID_POINT );
        		params.put("locale", Locale.getDefault().toString() );
        		params.put("productCode", debugWorkRecPrm.productCode );
        		String post_str = ApiUrlString.createRequestParam(params, null);
        		//webサーバーへの接続
        		try {
					NetManager.connect( url_str, NetManager.METHOD_POST, post_str.getBytes( NetManager.getSendParamEncode() ), NetManager.RECEIVETYPE_JSON);
				} catch (UnsupportedEncodingException e) {
					// TODO 自動生成された catch ブロック
					e.printStackTrace();
				}
        		changeScene(SCENE_STATUS.DEBUG_RECOVERY_START);
				
			}
			else {
				//次の状態へ遷移
				changeScene( SCENE_STATUS.DEBUG_RECOVERY_END );
			}
		}
		else if ( mScene == SCENE_STATUS.DEBUG_RECOVERY_START ){
			//接続完了か
			if ( NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_OK ) {

				DebugLog.d("ichi_RECOVERY_DEBUG","DEBUG_RECOVERY_START :");
				
				//取得データを取り出す
				String json_data = NetManager.getTargetData();
				JSONParam jParam = new JSONParam( json_data );
				
				//ちゃんと決済IDが取得できたか
				if ( jParam.getResponseData("respondFlag").equals(ApiUrlString.RESPONSE_VALUE_RESPOND_FLAG_OK) ) {
					
					debugWorkRecPrm.paymentID = jParam.getResponseData("paymentId");
        			NetManager.release();
        			
					DebugLog.d("ichi_RECOVERY_DEBUG","DEBUG_RECOVERY_START : paymentID "+debugWorkRecPrm.paymentID +" status"+debugWorkRecPrm.status);
					//postURLの構築
	        		String url_str = ApiUrlString.getPrefixApiUrl();
	        		url_str += "ChangeBuyHistory";
	        		//postパラメータの構築
	        		HashMap<String, String> params = new HashMap<String, String>();
	        		params.put("paymentId", debugWorkRecPrm.paymentID);
	        		params.put("statusId", debugWorkRecPrm.status);
	        		String post_str = ApiUrlString.createRequestParam(params, null);
	        		//webサーバーへの接続
	        		try {
						NetManager.connect( url_str, NetManager.METHOD_POST, post_str.getBytes( NetManager.getSendParamEncode() ), NetManager.RECEIVETYPE_JSON);
					} catch (UnsupportedEncodingException e) {
						// TODO 自動生成された catch ブロック
						e.printStackTrace();
					}
					//次の状態へ遷移
					changeScene( SCENE_STATUS.DEBUG_RECOVERY_WAIT );
				}
			}
		}
		else if ( mScene == SCENE_STATUS.DEBUG_RECOVERY_WAIT ){
			//接続完了か
			if ( NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_OK ) {
				DebugLog.d("ichi_RECOVERY_DEBUG","DEBUG_RECOVERY_WAIT : COMMUNICATE_OK");

				NetManager.release();
				// remove(0) drops the finished head, and DEBUG_RECOVERY_INIT then starts on the
				// next entry.
				debugRecList.remove(0);
				changeScene( SCENE_STATUS.DEBUG_RECOVERY_INIT );
				
			}
		}
		else if ( mScene == SCENE_STATUS.DEBUG_RECOVERY_END ){

			DebugLog.d("ichi_RECOVERY_DEBUG","DEBUG_RECOVERY_WAIT : DEBUG_RECOVERY_END");
			changeScene( SCENE_STATUS.ANDROID_VERSION_CHECK );
		}
		
		// The status log is stepped once per tick, after the scene logic, whenever isRun() reports
		// it active.
		if ( mPurchaseStatusLog.isRun() ){
			mPurchaseStatusLog.update();
		}

		return true;
	}
	
	//スレッド用Runnable実装
	public void run() {
		
		//時計の初期化
		mNowTime = SystemClock.uptimeMillis();
		// Both clocks start equal, so the first frame waits a full FPS_WAIT. While mFlagThreadStop
		// is set, short-circuit evaluation skips update(), but the thread keeps sleeping each
		// frame. The loop ends when mFlagThreadLoop turns false or update() returns false.
		mOldTime = mNowTime;
		
		//メインループ
		while (mFlagThreadLoop && (mFlagThreadStop || update())) {

			//次の状態へ遷移
			if ( mScene != mNextScene){
				// A scene chosen with changeScene takes effect here, after update returned, so a
				// scene's branch never sees mScene change mid-tick.
				mScene = mNextScene;
			}
			
			//フレーム間待ち
			adJustWait();
		}
		DebugLog.d("PointPurchaseActivity_run","run終了");
	}
	 
	/**
	 * Sleeps for what remains of FPS_WAIT, judged from two stamps. mNowTime is taken at the end of
	 * the previous call, and mOldTime is the stamp before that plus any sleep; a difference of 2
	 * ms, for example, gives a 60 ms sleep. An interrupted sleep is swallowed, and the full wait
	 * is still added to mNowTime.
	 */
	private void adJustWait()
	{
	        //elapsed time
		if ( mNowTime - mOldTime < FPS_WAIT ) {	
			long wait = FPS_WAIT - (mNowTime - mOldTime);
			try {
				Thread.sleep( wait );
			} catch ( Exception e ) {
				
			}
			mNowTime += wait;
		}
		
		mOldTime = mNowTime;
		mNowTime = SystemClock.uptimeMillis();
	}
	
	/**
	 * Product count from the last GetPointList reply. It is 0 until then, which makes the rebuild
	 * use a single empty placeholder entry.
	 */
	private static int mPointListRespArrayLen=0;
	/**
	 * Runs on the main thread. Message 0 builds CATALOG from the flat table, one UNMANAGED entry
	 * per product, or a single empty entry when no product is known so the spinner still has a
	 * row. It then rebuilds the widgets, history, points and owned items in that order.
	 */
	private void pointUIHandlerProc(Message msg){
		switch (msg.what){
		case 0: //全てのダイアログ表示
			//********************************************************************
			//ポイント購入アイテムリスト
			//********************************************************************
			// カタログを生成
			if ( mPointListRespArrayLen > 0 ){
				CATALOG = new CatalogEntry[ mPointListRespArrayLen ];
				for ( int i = 0; i < mPointListRespArrayLen; i++ ) {
					CATALOG[ i ] = new CatalogEntry(mGetPointList[ i * 3 + 1 ], mGetPointList[ i * 3 + 2 ], Managed.UNMANAGED);
				}
			}
			// 商品名が取得できなかった場合
			else {
				CATALOG = new CatalogEntry[] {
						new CatalogEntry("", "", Managed.UNMANAGED),
				};
			}
			// setupWidgets must run before initializeOwnedItems, whose posted task calls
			// setOwnedItems on the adapter created here.
			setupWidgets();

			setup_purchase_history();   //ポイント購入履歴画面設置を表示　購入履歴を取得した後のシーンで呼ぶこと
			setup_player_points();      //プレイヤーのポイント画面設置を表示
			
			initializeOwnedItems();
			
			break;
		}
	}
	
	/**
	 * Only records the request; run() copies mNextScene into mScene after update() returns.
	 */
	private void changeScene( SCENE_STATUS scene ){
		DebugLog.d(TAG_PURCHASE_SEQUENSE, "pre[" +mNextScene);
		DebugLog.d(TAG_PURCHASE_SEQUENSE, "aft[    ->"+scene+"]");

        mNextScene = scene;
	}

	/**
	 * Returns the scene currently executing, not one just requested with changeScene.
	 */
	public SCENE_STATUS getScene(){
		return mScene;
	}
	
	/***************************************************************************
	 *
	 * アクティブイベント
	 *
	 ***************************************************************************/
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the status log, billing service, database and connection extras, registers the
        // observer, records billing support and starts NetManager. All of this happens before
        // onStart launches the loop thread that uses them.
        DebugLog.d(TAG+"_onCreate", "start");
    	super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.point_purchase);

        // initialize ..................................
        mPurchaseStatusLog = PurchaseStatusLog.getIntance();
        mPurchaseStatusLog.register(this);
        
        mHandler = new Handler();
        mPointPurchaseObserver = new PointPurchaseObserver(mHandler);
        mBillingService = new PtBillServ();
        mBillingService.setContext(this);
        mBillingService.setPointPurchaseActivty(this);
        mPurchaseDatabase = new PurchaseDatabase(this);
        
	 // 接続用パラメータの取得
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
        	mPointPurchaseJumpNo = extras.getString ("connectBtoPJumpNo");
        	mConnectSessionId = extras.getString("connectBtoASessionId");
        }
        DebugLog.d(TAG+"_onCreate", "mPointPurchaseJumpNo="+mPointPurchaseJumpNo);
        DebugLog.d(TAG+"_onCreate", "mConnectSessionId="+mConnectSessionId);
        
        ResponseHandler.register(mPointPurchaseObserver);

        if (!mBillingService.checkBillingSupported()) {
            //対応していない場合の処理
            isBillingSupport = false;
        }
        
        //ネットマネージャーの初期化
        NetManager.init();
        NetManager.start();
  
        //Activity 生成フラグ
        mOnCreatedFlag = true;
        
        DebugLog.d(TAG+"_onCreate", "end");
    }
    
    @Override
    protected void onStart() {
    	DebugLog.d(TAG+"_onStart", "start");
    	DebugLog.d("ichi_DEBUG",TAG+"_onStart : start");
        super.onStart();
        // Registered on every start; onCreate registers it once as well.
        ResponseHandler.register(mPointPurchaseObserver);
        
		//スレッドの稼動開始
       	mFlagThreadStop = false;
       	// Clearing the stop flag resumes update() calls on an existing loop thread after onStop
       	// paused it.
       	mFlagThreadLoop = true;
        
       	// On the first start after onCreate, the loop thread, DialogEx and handlers are created
       	// here. Handlers made with new Handler() attach to the main thread's looper because
       	// onStart runs there.
       	if ( mOnCreatedFlag ){
       		DebugLog.d(TAG+"_onStart", "mOnCreatedFlag true");

	        mThread = new Thread( this );
			mThread.start();
		       
		    mDialogEx = new DialogEx(this);
	    	mDialogExHandler = new Handler(){
	    		@Override
	        	public void handleMessage(Message msg){
	        		dialogExHandlerProc(msg);
	        	}
	        };
           
	        mBuyButton = (Button) findViewById(R.id.buy_button);
	        mBuyButton.setOnClickListener(this);
	        // Both controls start disabled and are enabled only by setupWidgets, according to
	        // enableBilling.
	        mBuyButton.setEnabled(false);

	        mSelectItemSpinner = (Spinner) findViewById(R.id.item_choices);
            mSelectItemSpinner.setEnabled(false); //初期化中は無効
            
	        mPointUIHandler = new Handler() {
	        	@Override
	        	public void handleMessage(Message msg) {
	        		pointUIHandlerProc(msg);
	        	}
	        };
	        
	        mOnCreatedFlag = false;
       	}

       	//Activity復帰時用処理同期的に初期状態を更新
        if ( mReStartActivity ){
        	DebugLog.d(TAG+"_onStart", "mReStartActivity true");
			
	        if ( mScene != SCENE_STATUS.SEND_KPI_START &&
	    		 mScene != SCENE_STATUS.SEND_KPI_WAIT &&
		         mScene != SCENE_STATUS.ANDROID_VERSION_CHECK &&
		         mScene != SCENE_STATUS.BILLING_SUPPORT_CHECK &&
		         mScene != SCENE_STATUS.AGREEMENT_FOR_USE_SHOW_DIALOG_INIT &&
		         mScene != SCENE_STATUS.AGREEMENT_FOR_USE_SHOW_DIALOG ) {
				
				mBuyButton.setEnabled(true);
	        	mSelectItemSpinner.setEnabled( true );
	        }
	 	    mReStartActivity = false;
        }
         //　GOOGLE SETTLEMENT待ち中に復帰した場合のリカバリ処理
        DebugLog.d(TAG+"_onStart", "mScene => SCENE_STATUS.PURCHASE_CONNECT_WAIT_GOOGLESETTLE : "+mScene );
        // Coming back while the checkout result is awaited, and not after a cancel, asks the wait
        // scene to show its indicator and starts the timeout count.
        if ( mScene == SCENE_STATUS.PURCHASE_CONNECT_WAIT_GOOGLESETTLE ){
            DebugLog.d(TAG+"_onStart", "mScene => SCENE_STATUS.PURCHASE_CONNECT_WAIT_GOOGLESETTLE restart flag->");
        	if ( mGoogleCheckOutBackKey == false ){
        		turnBackGooglePurchase = true;
				purchacedTimeOut.Start();
        	}
        }
        
        DebugLog.d(TAG+"_onStart", "end");
    }
    
    @Override
    protected void onRestart() {
    	DebugLog.d(TAG+"_onRestart", "start");
        super.onRestart();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    private void _PPActivityfinish(){
    	DebugLog.d("_PPActivityfinish", "_PPActivityfinish()" );
    	finish();
    }
    
    @Override
    protected void onStop() {
    	DebugLog.d(TAG+"_onStop", "start");
        // Pausing is done by flag only; the thread keeps its scene and resumes from it after
        // onStart.
        super.onStop();
		//スレッドの稼動停止
		mFlagThreadStop = true;
		DebugLog.d(TAG+"_onStop", "end");
    }
    
    @Override
    protected void onDestroy() {
    	DebugLog.d("ichi_DEBUG","onDestroy");
        super.onDestroy();
        NetManager.dispose();
        mPurchaseDatabase.close();
        mBillingService.unbind();
		// The loop thread sees this flag at its next condition check and leaves run().
		mFlagThreadLoop = false;
    }
 
    @Override
    protected void onUserLeaveHint() {
    	DebugLog.d(TAG+"_onUserLeaveHint", "start");
    	super.onUserLeaveHint();
    	DebugLog.d(TAG+"_onUserLeaveHint", "end");
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            _PPActivityfinish();
            // Back finishes the activity and returns false, so the key is reported as not handled.
            return false;
        default:
            return super.onKeyDown(keyCode, msg);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(0, MENU_ID_PPA_BACK, 0, getString(R.string.menu_back));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret;
        switch (item.getItemId()) {
        case MENU_ID_PPA_BACK:
            // 戻るオプションメニューで終了
        	_PPActivityfinish();
            ret = true;
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /***************************************************************************
     *
     * アクティブイベント ここまで
     *
     ***************************************************************************/
	private boolean mReStartActivity = false;
	/**
	 * Placeholder that is replaced with the app name in the consent text. replaceAll reads it as a
	 * regular expression, and it has no special characters. The app name is read as a replacement
	 * string, where $ or \ would be treated specially.
	 */
	private static final String REPLACE_APP_NAME = "%app_name";
	@Override
    protected Dialog onCreateDialog(int id) {
		// Dialogs go through DialogEx, so no managed dialog is created for any id.
		return null;
	}
    
    //初期設定
    private void setupWidgets() {
        // Each rebuild runs this again, creating a new adapter from the current CATALOG and
        // resetting the enabled state of the button and spinner from enableBilling.
        mBuyButton.setEnabled(enableBilling);

        mCatalogAdapter = new CatalogAdapter(this, CATALOG);
        mSelectItemSpinner.setAdapter(mCatalogAdapter);
        mSelectItemSpinner.setOnItemSelectedListener(this);
        mSelectItemSpinner.setEnabled(enableBilling);

        // startManagingCursor ties the cursor's lifecycle to the activity; onPurchaseStateChange
        // requeries it.
        mOwnedItemsCursor = mPurchaseDatabase.queryAllPurchasedItems();
        startManagingCursor(mOwnedItemsCursor);
        String[] from = new String[] { "_id", "quantity" };
        int[] to = new int[] { R.id.item_name, R.id.item_quantity };
    }
    
	/** ポイント購入履歴画面を設置する **/
    private void setup_purchase_history() {
        DebugLog.d("PointPurchaseActivity", "setup_purchase_history() start");

        m_purchase_history = (TextView)findViewById(R.id.purchase_history);

        SpannableStringBuilder contents = new SpannableStringBuilder();
		// Html.fromHtml turns the <br> separators built in PURCHASE_HISTORY_WAIT into line breaks.
		contents.append(Html.fromHtml(m_purchase_history_html));

		m_purchase_history.setText(contents);

        DebugLog.d("PointPurchaseActivity", "setup_purchase_history() end");
    }
    
    /** プレイヤーの現在連携ポイントを設置する **/
    private void setup_player_points() {
        DebugLog.d("PointPurchaseActivity", "setup_player_points() start");

        // Leaves the view untouched while the count is the -1 marker.
        if (m_now_point != -1) {
            m_player_points = (TextView)findViewById(R.id.points);
            SpannableStringBuilder contents = new SpannableStringBuilder();
			contents.append(Html.fromHtml("" + m_now_point));
            m_player_points.setText(contents);
        } else {
            DebugLog.d("PointPurchaseActivity", "player point is not known yet");
        }       

        DebugLog.d("PointPurchaseActivity", "setup_player_points() end");
    }
    
    private void prependLogEntry(CharSequence cs) {
    }

    /**
     * Builds a styled "<b>product</b>: activity" line and hands it to prependLogEntry.
     */
    private void logProductActivity(String product, String activity) {
        SpannableStringBuilder contents = new SpannableStringBuilder();
        contents.append(Html.fromHtml("<b>" + product + "</b>: "));
        contents.append(activity);
        prependLogEntry(contents);
    }


    /**
     * Reads whether the database has been initialized.
     */
    private void restoreDatabase() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        prefs.getBoolean(DB_INITIALIZED, false);
    }
    
    private void initializeOwnedItems() {
        // Reads the database off the main thread; doInitializeOwnedItems posts the result back
        // through mHandler.
        new Thread(new Runnable() {
            public void run() {
                doInitializeOwnedItems();
            }
        }).start();
    }
    
    private void doInitializeOwnedItems() {
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        if (cursor == null) {
            return;
        } 
        
        // All ids are collected first and merged in one posted task. The cursor is closed in
        // finally even if the column lookup throws.
        final Set<String> ownedItems = new HashSet<String>();
        try {
            int productIdCol = cursor.getColumnIndexOrThrow("_id");
            while (cursor.moveToNext()) {
                String productId = cursor.getString(productIdCol);
                ownedItems.add(productId);
            }
        } finally {
            cursor.close();
        }

        // We will add the set of owned items in a single task to avoid
        // inundating the UI thread with many tasks.
        mHandler.post(new Runnable() {
            public void run() {
                mOwnedItems.addAll(ownedItems);
                mCatalogAdapter.setOwnedItems(mOwnedItems);
            }
        });
    }
    
    /***************************************************************************
     *
     * 購入処理
     *
     ***************************************************************************/
	@Override
    public void onClick(View v) {
        DebugLog.d("PointPurchaseActivity", "onClick is called");
		// Only the buy button is handled. It and the spinner stay disabled until the next widget
		// rebuild, so the selection is fixed for this purchase.
		if (v == mBuyButton) {
            DebugLog.d("PointPurchaseActivity", "buying: " + mItemName + " sku: " + mSku);
            pushOnBuyButton = true;
            mBuyButton.setEnabled(false);
            mSelectItemSpinner.setEnabled( false );
		}
    }
	
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        DebugLog.d("PointPurchaseActivity", "onItemSelected() is called");
        // position indexes CATALOG directly because CatalogAdapter adds names in catalog order.
        // m_selected_item_pos later picks the productCode from mGetPointList.
        mItemName = CATALOG[position].name;
        mSku = CATALOG[position].sku;
        m_selected_item_pos = position;
        DebugLog.d("PointPurchaseActivity", "spinner position="+m_selected_item_pos);
    }
    
    public void onNothingSelected(AdapterView<?> arg0) {}

    //URL接続（対象JSONFILE）
    private boolean connect_json( String command_str, String post_str ){
    	// command_str is appended to the API prefix to form the URL, and post_str is the already
    	// built parameter string sent as the POST body.
    	boolean success_f=false;
    	String url_str = ApiUrlString.getPrefixApiUrl();
    	
    	url_str += command_str;
    	// Both encodings are set to UTF-8 before every call. false means the connection was not
    	// started or the body could not be encoded.
    	NetManager.setSendParamEncode( NetManager.ENCODE_ID_UTF8 );
    	NetManager.setResponseParamEncode( NetManager.ENCODE_ID_UTF8 );
		try {
			if ( NetManager.connect(url_str, NetManager.METHOD_POST, post_str.getBytes( NetManager.getSendParamEncode() ), NetManager.RECEIVETYPE_JSON) ){
				success_f = true;
			}
		} catch (UnsupportedEncodingException e) {
			// TODO 自動生成された catch ブロック
			e.printStackTrace();
		}
    	return( success_f );
    }
    
	/**
	 * 文字列を数字に変換
	 * @param str 文字列
 	 * @return 数字
	 */
	private static int atoi( String str )
	{
		// Any Integer.parseInt failure, including null input, gives 0; for example "12" gives 12
		// and "12a" gives 0.
		int ret = 0;
		try {
			ret = Integer.parseInt ( str );
		} catch ( Exception e ) {
			
		}
		return ret;
	}
	
    private void dialogExHandlerProc(Message msg){
		
    	String setMsg="";
    	String translateDeviceUnsupported;
    	
    	// Runs on the main thread. It maps the message number back to an event with getEventID and
    	// shows the matching dialog through DialogEx, passing false as the last argument to every
    	// show call.
    	DebugLog.d("ichi_DEBUG","what=[" + msg.what + "] "+DIALOGEX_HANDLER_EVENTID.getEventID( msg.what ) );

    	Resources res = getResources();
    	
		switch(DIALOGEX_HANDLER_EVENTID.getEventID( msg.what )){

		case CLEAR:
			mDialogEx.clear();
			
			break;
		case BILLING_NOT_SUPPORTED:
			//ダイアログ表示：課金サービスをサポートしていません・終了（OKのみ）
			translateDeviceUnsupported = res.getString(R.string.billing_not_supported_message);
			mDialogEx.okDialogShow( translateDeviceUnsupported,res.getString(R.string.PointPurchase_dialog_button_end), false );
			
			break;
		case CANNOT_USE_BILLING:
			//ダイアログ表示：お使いの端末は、本サービスがご利用できません（OKのみ）
			setMsg = res.getString(R.string.PointPurchase_dialog_not_use_billing_appli);
			// The invite text is appended only while the static mIsInviteMsg is true.
			if ( mIsInviteMsg ){
				setMsg += res.getString(R.string.PointPurchase_dialog_not_use_billing_appli2);
			}
			
			mDialogEx.okDialogShow( setMsg, res.getString(R.string.PointPurchase_dialog_button_ret),false);
			
			break;
		case AGREEMENT_FOR_USE:
			//ダイアログ表示：サービス利用開始の同意確認・はい・いいえ
			String preAgreementForUse = res.getString(R.string.PointPurchase_dialog_agreement_for_use);
			DebugLog.d("PointPurchaseActivity_dialogExHandlerProc", "preAgreementForUse="+preAgreementForUse );
			DebugLog.d("PointPurchaseActivity_dialogExHandlerProc", "app_name="+res.getString(R.string.app_name) );
			String agreementForUse = preAgreementForUse.replaceAll(REPLACE_APP_NAME, res.getString(R.string.app_name));
			mDialogEx.yesNoDialogShow( agreementForUse, res.getString(R.string.dialog_button_Agree), res.getString(R.string.dialog_button_Disagree), false );
			
			break;
		case POINTADD_CONNECT_ANNOUNCE:
			setMsg = res.getString(R.string.PointPurchase_dialog_start_WLpointAdd);
			mDialogEx.okDialogShow( setMsg, res.getString(R.string.PointPurchase_dialog_button_Go), false );
			
			break;
		case POINTADD_CONNECT_INDICATOR:
			//ダイアログ表示：通信中インジケータ
			setMsg = res.getString(R.string.PointPurchase_dialog_indicator_connecting);
			// SHOW_CONNECTING uses the same text and indicator call as this case.
			mDialogEx.indicatorDialogShow( setMsg, false );
			
			break;
		case POINTADD_CONNECT_INDICATOR_DEBUG:
			//ダイアログ表示：通信中インジケータ（デバッグ用）
			setMsg = res.getString(R.string.PointPurchase_dialog_indicator_connecting);
			mDialogEx.indicatorDebugDialogShow( setMsg, false );
			
			break;
		case POINTADD_CONNECT_RESULT:
			//ダイアログ表示：追加ポイントと現在ポイント
			setMsg = res.getString(R.string.PointPurchase_dialog_end_WLpointAdd_msg01);
			// The numbers are pasted between the four message parts. With buyPoint "100" and
			// totalPoint "1500", the text is msg01 + "100" + msg02 + msg03 + "1500" + msg04.
			setMsg += buyPoint;
			setMsg += res.getString(R.string.PointPurchase_dialog_end_WLpointAdd_msg02);
			setMsg += res.getString(R.string.PointPurchase_dialog_end_WLpointAdd_msg03);
			setMsg += totalPoint;
			setMsg += res.getString(R.string.PointPurchase_dialog_end_WLpointAdd_msg04);
			mDialogEx.okDialogShow( setMsg, res.getString(R.string.PointPurchase_dialog_end_WLpointAdd_button_OK), false );
			
			break;
		case POINTADD_ERROR_DATA:
			setMsg = res.getString(R.string.PointPurchase_dialog_dataError_WLpointAdd);
			mDialogEx.okDialogShow( setMsg, res.getString(R.string.PointPurchase_dialog_button_Reference), false );
			
			break;
		case POINTADD_ERROR_NETWORK:
			//ダイアログ表示：ポイントの追加に失敗・やり直し・あとで
			setMsg = res.getString(R.string.PointPurchase_dialog_netError_WLpointAdd);
			// Positive is retry and negative is later; PURCHASE_CONNECT_FAILURE_WLAPIPOINTADD
			// reads the pressed button through getState.
			mDialogEx.yesNoDialogShow( setMsg, res.getString(R.string.PointPurchase_dialog_button_Retry), res.getString(R.string.PointPurchase_dialog_button_Later), false );
			
			break;
		case POINTADD_ERROR_NETWORK2:
			//ダイアログ表示：通信エラー・やり直し・あとで
			setMsg = res.getString(R.string.PointPurchase_dialog_netError_CommonMessage);
			mDialogEx.yesNoDialogShow( setMsg, res.getString(R.string.PointPurchase_dialog_button_Retry), res.getString(R.string.PointPurchase_dialog_button_Later), false );
			
			break;
		case SHOW_CONNECTING:
			setMsg = res.getString(R.string.PointPurchase_dialog_indicator_connecting);
			mDialogEx.indicatorDialogShow( setMsg, false );
			
			break;
		case SHOW_CONNECTION_ERROR:
			setMsg = res.getString(R.string.PointPurchase_dialog_netError_CommonMessage);
			// The negative button here is labelled as end, matching the cancel scene ALL_END that
			// the callers set.
			mDialogEx.yesNoDialogShow( setMsg, res.getString(R.string.PointPurchase_dialog_button_Retry), res.getString(R.string.PointPurchase_dialog_button_end), false );
			
			break;
		case FAIL_RUN_PURCHASE_SCREEN:
			setMsg = res.getString(R.string.PointPurchase_dialog_fail_run_purchase_screen);
			mDialogEx.okDialogShow( setMsg, res.getString(R.string.PointPurchase_dialog_button_end), false );
			
			break;
		case SHOW_RECOVERY_SUCCESS:
			setMsg = res.getString(R.string.PointPurchase_dialog_point_gift);
			mDialogEx.okDialogShow( setMsg, res.getString( R.string.PointPurchase_dialog_end_WLpointAdd_button_OK), false );
			
			break;
		case SHOW_RECOVERY_FAILED:
			setMsg = res.getString(R.string.PointPurchase_dialog_recovery_failed);
			mDialogEx.okDialogShow( setMsg, res.getString(R.string.PointPurchase_dialog_button_end), false );
			
			break;
		case TIMEOUT_GOOGLE_PURCHASE:
			setMsg = res.getString(R.string.pointpurchaseTimeOut);
			mDialogEx.okDialogShow( setMsg, res.getString( R.string.PointPurchase_dialog_button_Reference), false );
			
			break;
		case WAIT_GOOGLE_PURCHASE:
			setMsg = res.getString(R.string.waitGooglePurchase);
			mDialogEx.indicatorDialogShow( setMsg, false );
			
			break;
		}
    }
	
	/**
	 * Base64-encodes the UTF-8 bytes when encBase64 is set, then URL-encodes the result as UTF-8
	 * when encURL is set; with both flags "ab" gives "YWI=" and then "YWI%3D". An encoding
	 * exception returns the value from the last step that succeeded.
	 */
	private String encodeBase64andURL( String src, boolean encBase64, boolean encURL ){
        String ret = src;
        try{
			if ( encBase64 ) {
				byte[] strBytes = src.getBytes("utf-8");
				ret = Base64.encodeBytes(strBytes);
			}
			if ( encURL ){
				ret = URLEncoder.encode( ret, "utf-8");
			}
		}catch ( UnsupportedEncodingException e ){
		}
	    return( ret );
	}

	/**
	 * Undoes encodeBase64andURL in the opposite order: URL decoding first, then Base64 decoding.
	 * The decoded bytes become a String in the platform default charset, and an IOException from
	 * decoding returns null.
	 */
	private String checkBase64andURL( String src, boolean decBase64, boolean decURL ){
	    String ret = src;
	    try{
			if ( decURL ){
				ret = URLDecoder.decode( ret );
			}
			if ( decBase64 ){
				ret = new String( Base64.decode( ret ));
			}
	    }catch ( IOException e ){
	    	return( null );
	    }
	    return( ret );
	}
}
