/*
 * Lets the user pick one of the device's accounts of type "com.google", asks AccountManager for an
 * auth token for it, posts that token to a server and finishes with a result Intent that carries
 * the token, the id and password from the server reply, and an "AAFinished" flag. onCreate builds
 * a hidden layout, and onStart runs init and then firstProcess once. firstProcess resolves the
 * account from the saved name or the static index, shows a selectable list when there are several
 * accounts, or finishes at once when there are none. entryTokenCallBack starts the token request
 * and a 10-second timeout. GetAuthTokenCallback then either opens the access screen or passes the
 * token to startSendTokenConnect, whose HttpHandler saves the account and finishes, or retries
 * once. UI work is driven by Handler messages whose what codes are defined inside initHandler.
 */
package jp.co.bririnix.android.connect.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import jp.co.bririnix.android.connect.AppliActivity;
import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.DialogEx;
import jp.co.bririnix.android.connect.R;
import jp.co.bririnix.android.connect.UrlString;
import jp.co.bririnix.android.connect.net.HttpHandler;
import jp.co.bririnix.android.connect.net.HttpTask;
import jp.co.bririnix.android.connect.net.JSONParam;
import jp.co.bririnix.android.connect.util.Strage;

/**
 * <p>Googleアカウントの選択を行うアクティビティです。</p>
 */
public class AccountActivity extends AppliActivity {
	
	/*
	 * 定数定義
	 */
	// アクセス許可画面の呼び出し回数
	private static final int CALL_ACCESS_REQUEST_ACTIVITY_COUNT  = 1;
	// アクセス許可画面を識別するrequestCode
	private static final int ACCESS_REQUEST_ACTIVITY_CODE = 0;
	// 自動処理でのトークン取得失敗許容回数
	private static final int MAX_RETRY_GET_TOKEN = 1;
	// getToken成功の時間制限
	private static final int GET_TOKEN_TIMEOUT = 1000 * 10;
	
	/*
	 * フィールド変数定義
	 */
	// public static
	public static int mSelectedAccountIdx = -1;
	
	// private
	private static AccountActivity mInstance = null;
	
	// アクセス許可画面の呼び出し中フラグ
	private static boolean afterAccessRequestExecute = false;	
	/**
	 * Static, so it counts launches of the access screen across every instance. Only
	 * GetAuthTokenCallback increments it and nothing here resets it, so while the process lives
	 * the screen opens at most CALL_ACCESS_REQUEST_ACTIVITY_COUNT (1) times.
	 */
	private static int callAccessRequestActivityCount = 0;
	
	
	private AccountManager mAccountManager = null;
	public Account[] mAccounts = null;
	/**
	 * Name read from storage by loadAccount; it is matched against mAccounts in isSavedAccount.
	 */
	private String mAccountName = "";
	/**
	 * Token from the last successful callback. It is sent in the POST and put in the result. It is
	 * reset to null before a retry so the invalidated value is not reused.
	 */
	private String mGetToken = null;
	/**
	 * Reset to 0 by init. With MAX_RETRY_GET_TOKEN = 1 the first empty or failed reply retries,
	 * and the second one finishes.
	 */
	private int mRetryGetToken = 0;
	/**
	 * Both of these stay "" unless the server reply has responseFlag "OK", and finishProcess
	 * returns them either way.
	 */
	private String mEncodedAccountId = "";
	private String mEncodedPassword = "";
	private boolean mReturnAccessRequest = false;
	
	// UI
	private LinearLayout mMainView = null;
	private ListView mListView = null;
	private Handler mUIHandler;
	/**
	 * Set only by an onCreate that built the view, so onStart runs init and firstProcess once per
	 * such creation and not on later restarts.
	 */
	private boolean mOnCreatedFlag = false;
	
	/**
	 * Built by createAccountListView and attached to the list by mUIHandler message 0.
	 */
	private ListItemAdapter adapter = null;
	
	private DialogEx mDialogEx;
	private Handler mDialogExHandler;
	
	private HttpHandler mSendTokenHandler = null;
	/**
	 * Delivers the delayed what=0 message. It finishes the activity only while mNeedTimeOut is
	 * true. GetAuthTokenCallback clears the flag when a token arrives or when the access screen
	 * opens.
	 */
	private Handler mCheckTimeOutHandler = null;
	private boolean mNeedTimeOut = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.d("AccountActivity", "onCreate()");
		// The flag is set by the first instance created after the access screen has been launched.
		// Any further instance created before finishProcess clears it skips building its view, so
		// its onStart does nothing and onDestroy sees a null mMainView.
		if(!afterAccessRequestExecute) {
			if(callAccessRequestActivityCount > 0) {
				afterAccessRequestExecute = true;
			}
			// Static reference used by GetAuthTokenCallback and showConfirmDialog.
			mInstance = this;
			createView();
			// Kept hidden until mUIHandler message 0, so the single-account and saved-account
			// paths never show the list.
			mMainView.setVisibility(View.INVISIBLE);
			mOnCreatedFlag = true;
		}
	}
	
	
	/**
	 * <p>アクティビティ画面のUI構築_2</p>
	 */
	private void createView() {
		mMainView = new AccountActivityLayout(this);
		// The id is the ordinal that AccountActivityLayout assigned to its ListView.
		mListView = (ListView)mMainView.findViewById(AccountActivityLayout.ID.ACCOUNT_LIST.ordinal());
		
		// Base Setting
		setContentView(mMainView);
	}

	@Override
	public void onStart() {
		super.onStart();
		DebugLog.d("AccountActivity", "onStart()");
		
		if(mOnCreatedFlag) {
			mOnCreatedFlag = false;
		
			// Must come first: firstProcess and the methods it calls send messages to handlers
			// that initHandler creates, and those handlers would otherwise still be null.
			init();
			firstProcess();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Set by onActivityResult for ACCESS_REQUEST_ACTIVITY_CODE, whatever the resultCode. The
		// result arrives after onStart and before onResume, so the token request is repeated here,
		// once per return. The access screen is not launched again because
		// callAccessRequestActivityCount has already reached its limit of 1.
		if(mReturnAccessRequest) {
			mReturnAccessRequest = false;
			DebugLog.d("AccountActivity", "mReturnAccessRequest");
			// アクセス許可画面ダイアログを排除する
			mDialogEx.indicatorDialogClose();
			// 2 : ダイアログのクリア
			mDialogExHandler.sendEmptyMessage(2);
			entryTokenCallBack();
		}
	}
	
	
	// processing flow
	private void firstProcess() {
		if(mAccountManager == null) {
			mAccountManager = AccountManager.get(this);
		}
		// Every stored index, static or saved, refers to positions in this array. The saved name
		// is mapped back to a position on each run because the device's account list can change.
		mAccounts = mAccountManager.getAccountsByType("com.google");
		for(Account account : mAccounts) {
			DebugLog.d("AccountActivity:", account.toString());
		}
		// S : アカウント選択
		if(!isSavedAccount() && !isSelectedAccount()) {
			DebugLog.d("AccountActivity", "まだ一度もアカウントを選択していない場合");
			// ManageAccount情報がないので、アカウントを選択しに行く
			if(mAccounts.length > 1) {
				createAccountListView();
			} else if(mAccounts.length == 1) {
				mSelectedAccountIdx = 0;
				entryTokenCallBack();
			} else {
				// google アカウントが無いので、終了処理へ
				finishProcess();
			}
		} else {
			DebugLog.d("AccountActivity", "既にアカウントを選択している場合");
			entryTokenCallBack();
		}
	}
	
	// アカウントを選択後、tokenを取得する
	private void showConfirmDialog() {
		// Callers reach this through mDialogExHandler message 3, which checks the index range
		// first.
		final Dialog dialog = new Dialog(mInstance, R.style.nolineDialog);
		String accountName = mAccounts[mSelectedAccountIdx].name;
		DialogInnerLayout innerLayout = new DialogInnerLayout(mInstance, accountName);
		Button yesButton = (Button) innerLayout.findViewById(DialogInnerLayout.ID.BUTTON_POSITIVE.ordinal());
		yesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DebugLog.d("AccountActivity", "ConfirmDialog yes");
				// Yes選択肢
				dialog.dismiss();
				mDialogExHandler.sendEmptyMessage(2);
				entryTokenCallBack();
			}
        });
		Button noButton = (Button) innerLayout.findViewById(DialogInnerLayout.ID.BUTTON_NEGATIVE.ordinal());
		noButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DebugLog.d("AccountActivity", "ConfirmDialog no");
				// No選択肢
				dialog.dismiss();
				mDialogExHandler.sendEmptyMessage(2);
				// Message 1 clears the check marks and resets the index to -1, so the user must
				// pick again from the list.
				mUIHandler.sendEmptyMessage(1);
			}
        });
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				DebugLog.d("AccountActivity", "ConfirmDialog cancel");
				// backkey選択
				mDialogExHandler.sendEmptyMessage(2);
				mUIHandler.sendEmptyMessage(1);
				return;
			}
		});
		dialog.setContentView(
				innerLayout);
		dialog.show();
	}
	
	private void entryTokenCallBack() {
		DebugLog.d("AccountActivity", "entry TokenCallBack");		
		mAccountManager
				.getAuthToken(
						mAccounts[mSelectedAccountIdx], 
						"cp", 
						false, 
						new GetAuthTokenCallback(), 
						null);
		// Prepares mDialogEx before the indicator message is handled.
		mDialogEx.useDialog();
		// 1 : インジケータ表示
		mDialogExHandler.sendEmptyMessage(1);
		// Fires after 10 s (1000 * 10 ms) and finishes only if mNeedTimeOut is still true by then.
		// A timeout posted by an earlier attempt is removed, so it cannot end this one.
		mCheckTimeOutHandler.removeMessages(0);
		Message ms = new Message();
		ms.what = 0;
		mCheckTimeOutHandler.sendMessageDelayed(ms, GET_TOKEN_TIMEOUT);
		mNeedTimeOut = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		DebugLog.d("AccountActivity", "onStop()");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugLog.d("AccountActivity", "onDestroy()");
		if(mMainView != null) {
			DebugLog.d("AccountActivity", "cleanupView : start");
			// Walks the whole view tree and drops its drawables.
			cleanupView(mMainView);
			DebugLog.d("AccountActivity", "cleanupView : end");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		DebugLog.d("AccountActivity", "onActivityResult() requestCode : "+requestCode);
        DebugLog.d("AccountActivity", "onActivityResult() resultCode  : "+resultCode);
        DebugLog.d("AccountActivity", "onActivityResult() intent : "+intent);
        
        // The result code and intent are ignored. Whether access was allowed or refused, onResume
        // requests the token again.
        switch(requestCode) {
	        case ACCESS_REQUEST_ACTIVITY_CODE:
	        	mReturnAccessRequest = true;
	        	break;
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// The back key is consumed by returning true without calling super, so it does not close
		// this screen. Other keys get the default handling.
		boolean isBackKey = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DebugLog.d("AccountActivity", "KEYCODE_BACK");
			isBackKey = true;
		} else {
			isBackKey = super.onKeyDown(keyCode, event);
		}
		return isBackKey;
	}
	
	//============================================================
	// ヘルパーメソッド
	//============================================================
	// 初期化
	private void init() {
		// Runs before each firstProcess, so every new run starts with no token and no retries
		// used.
		mGetToken = null;
		mRetryGetToken = 0;
		initHandler();
	}
	
	private void initHandler() {
		// Message 0 attaches the adapter and shows the screen. Message 1 resets the row images and
		// the selection.
		mUIHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				final int INIT_ACCOUNT_LIST = 0;
				final int CLEAR_ACCOUNT_CHECK = 1;
				if(msg.what == INIT_ACCOUNT_LIST) {
					mListView.setAdapter(adapter);
					mMainView.setVisibility(View.VISIBLE);
				} else if(msg.what == CLEAR_ACCOUNT_CHECK) {
					// getChildCount counts only the row views currently attached, so only visible
					// rows are reset. Each row must contain R.id.row_imageview1.
					int accountMax = mListView.getChildCount();
					for(int i = 0; i < accountMax; i++) {
						ImageView imageview = (ImageView)mListView.getChildAt(i).findViewById(R.id.row_imageview1);
						imageview.setBackgroundResource(R.drawable.checkbox);
					}
					mSelectedAccountIdx = -1;
					return;
				}
			}
		};
		mDialogEx = new DialogEx(this);
		mDialogExHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				//DefaultProgressDialog
				final int DEFAULT = 0;
				final int INDICATOR_SHOW = 1;
				final int INDICATOR_CLOSE = 2;
				final int CONFIRM_DISPLOY = 3;
				
				if(msg.what == DEFAULT) {
				} else if(msg.what == INDICATOR_SHOW) {
					mDialogEx.indicatorDialogShow(getResources().getString(R.string.loading_dialog_indicator), false);
				} else if(msg.what == INDICATOR_CLOSE) {
					mDialogEx.clear();
				} else if(msg.what == CONFIRM_DISPLOY) {
					// The index can be -1 after a message 1 clear, so the range is checked before
					// showConfirmDialog indexes mAccounts.
					if(mSelectedAccountIdx >= 0 && mSelectedAccountIdx < mAccounts.length) {
						showConfirmDialog();
					} else {
						DebugLog.e("AccountActivity", "putConfirmDialog_err "
								+ "mSelectedAccountIdx=" + mSelectedAccountIdx);
					}
				}
			}
		};
		
		mSendTokenHandler = createSendTokenHandler();
		
		mCheckTimeOutHandler = new Handler() {
			public void handleMessage(Message msg) {
				// After GET_TOKEN_TIMEOUT the activity finishes with whatever values have been
				// collected, which may include a null token.
				if(msg.what == 0) {
					if(mNeedTimeOut) {
						// GET_TOKEN_TIMEOUT経過してもトークンが取得できない場合は、終了処理へ
						finishProcess();
					}
				}
			}
		};
	}
	
	private HttpHandler createSendTokenHandler() {
		return new HttpHandler() {			
			@Override
			public void onPostCompleted(String responseStr) {
				DebugLog.d("AccountActivity", "postCompleted response received : "
						+ (responseStr != null && !responseStr.equals("")));
				// Any non-empty reply ends the flow and saves the chosen account, even when
				// responseFlag is not "OK". In that case the id and password stay "".
				if(responseStr != null && !responseStr.equals("")) {
					JSONParam param = new JSONParam(responseStr);
					String status = param.getResponseData("responseFlag");
					if(status != null && status.equals("OK")) {
						// 認証に成功した場合			
						mEncodedAccountId = param.getResponseData("account_id");
						mEncodedPassword = param.getResponseData("password");
					}
					saveAccount();
					finishProcess();
				} else if(mRetryGetToken < MAX_RETRY_GET_TOKEN) {
					// responseのステータスが無効な場合&&リトライ回数が上限に達してない場合は、
					// 無効なトークンを無効にし、再度トークン取得処理からやり直す。
					mAccountManager.invalidateAuthToken("com.google", mGetToken);
					mGetToken = null;
					mRetryGetToken++;
					entryTokenCallBack();
				} else {
					finishProcess();
				}
			}
			
			@Override
			public void onPostFailed(String responseStr) {
				DebugLog.d("AccountActivity", "postFailed response : " + responseStr);
				
				// A failed POST follows the same single-retry rule as an empty reply.
				if(mRetryGetToken < MAX_RETRY_GET_TOKEN) {
					// responseのステータスが無効な場合&&リトライ回数が上限に達してない場合は、
					// 無効なトークンを無効にし、再度トークン取得処理からやり直す。
					mAccountManager.invalidateAuthToken("com.google", mGetToken);
					mGetToken = null;
					mRetryGetToken++;
					entryTokenCallBack();
				} else {
					finishProcess();
				}
			}
		};
	}
	//============================================================
	// セーブファイル読み書き
	//============================================================
	private boolean isSavedAccount() {
		// Returns true only when a non-empty stored name still matches a current account. If that
		// account has been removed, getAccountNumber gives -1 and the static index is left
		// unchanged.
		boolean isInitialized = false;
		if(loadAccount()) {
			// accountName loaded
			int accountIdx = getAccountNumber(mAccountName);
			if(accountIdx > -1) {
				mSelectedAccountIdx = accountIdx;
				isInitialized = true;
			}
		}
		return isInitialized;
	}
	
	private boolean isSelectedAccount() {
		// The static index may be left from an earlier run, so one past the current accounts is no choice.
		if(mSelectedAccountIdx > -1 && mSelectedAccountIdx < mAccounts.length) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean saveAccount() {
		// Writes the selected account's name to "useAccount.bin". It returns false when storage is
		// not ready or the save fails, and release runs in both cases.
		Strage mStrage = new Strage();
		mStrage.init("useAccount.bin");
		mStrage.setContext(this);
		boolean isSuccess = false;
		if(mStrage.getState() == Strage.WLSTRAGE_STATE_READY) {
			mStrage.pushString(mAccounts[mSelectedAccountIdx].name);
			if(mStrage.save()) {
				isSuccess = true;
			} else {
				DebugLog.e("AccountActivity", "strage_save_err");
			}
		}
		mStrage.release();
		return isSuccess;
	}
	
	private boolean loadAccount() {
		Strage mStrage = new Strage();
		mStrage.init("useAccount.bin");
		mStrage.setContext(this);
		boolean isLoaded = false;
		// A successful load that yields "" means no account has been chosen yet.
		if(mStrage.load()) {
			// Load SUCCESS
			mAccountName = mStrage.popString();
			if(!mAccountName.equals("")) {
				// AccountName loaded
				isLoaded = true;
			}
		} else {
			// Load FAILED
			if(mStrage.getState() == Strage.WLSTRAGE_STATE_READY) {
				// FirstRun
				mStrage.pushString("");
				if(!mStrage.save()) {
					DebugLog.e("AccountActivity", "strage_save_err");
				}
			}
		}
		mStrage.release();
		return isLoaded;
	}
	//============================================================
	// アカウント選択
	//============================================================
	private int getAccountNumber(String accountName) {
		if(mAccounts != null) {
			int accountNum = -1;
			for(int i = 0; i < mAccounts.length; i++) {
				Account ac = mAccounts[i];
				if(ac.name.equals(accountName)) {
					// 一致したアカウントを発見
					accountNum = i;
					DebugLog.d("AccountActivity", "accountNum="+accountNum);
					break;
				}
			}
			return accountNum;
		} else {
			DebugLog.e("AccountActivity", "accounts_init_err");
			return -1;
		}
	}
	
	private void finishProcess() {
		DebugLog.d("AccountActivity", "finishProcess()");
		// The indicator is closed directly and also cleared through message 2.
		mDialogEx.indicatorDialogClose();
		mDialogExHandler.sendEmptyMessage(2);
		Intent resultData = new Intent();
		resultData.putExtra("id", mEncodedAccountId);
		resultData.putExtra("pass", mEncodedPassword);
		resultData.putExtra("token", mGetToken);
		resultData.putExtra("AAFinished", true);
		// The result is always RESULT_OK. The caller must check the extras: the token may be null
		// and the id and password may be "".
		setResult(Activity.RESULT_OK, resultData);
		// Cleared so that the next creation of this activity builds its view again.
		afterAccessRequestExecute = false;
		finish();
	}
	
	private void createAccountListView() {
		List<ListItem> items = new ArrayList<ListItem>();
		// One item per account in array order, so a list position is also an index into mAccounts.
		for(int i = 0; i < mAccounts.length; i++) {
			ListItem item = new ListItem();
			item.address = mAccounts[i].name;
			items.add(item);
		}
		adapter = new ListItemAdapter(
				this, 
				0,
				items);
		mUIHandler.sendEmptyMessage(0);
		mListView.setOnItemClickListener( new ListView.OnItemClickListener() {
			// Marks the tapped row and asks for confirmation through message 3. The token request
			// starts only after Yes.
			public void onItemClick(AdapterView<?> list, View v, int pos, long id) {
				// 選択したアカウント番号を保存する
				mSelectedAccountIdx = pos;
				// set CheckBox sign.
				ImageView imageview = (ImageView)v.findViewById(R.id.row_imageview1);
				imageview.setBackgroundResource(R.drawable.checkbox_on);
				mDialogEx.useDialog();
				// 3 : 確認ダイアログ表示
				mDialogExHandler.sendEmptyMessage(3);
				DebugLog.d("AccountActivity", "createAccountListView() selectedAccountIdx : "+mSelectedAccountIdx);
			}
		} );
	}
	
	private void startSendTokenConnect() {
		// The URL is chosen from the table by UrlString.urlBase. The reply goes to
		// mSendTokenHandler.
		String postUrl = UrlString.URL_GOOGLE_AUTH_API[UrlString.urlBase];
		DebugLog.d("AccountActivity", "postUrl : " + postUrl);
		HttpTask task = new HttpTask(this, postUrl, mSendTokenHandler);
		task.addPostParam("token", mGetToken);
		task.addPostParam("connect_app_id", getConnectAppId());
		task.execute();
	}
	
	// アクティビティ終了時にDrawableを開放する
	public static final void cleanupView(View view) {
		if(view instanceof ImageButton) {
			ImageButton ib = (ImageButton)view;
			ib.setImageDrawable(null);
		} else if(view instanceof ImageView) {
			ImageView iv = (ImageView)view;
			iv.setImageDrawable(null);
		} else if(view instanceof SeekBar) {
			SeekBar sb = (SeekBar)view;
			sb.setProgressDrawable(null);
			sb.setThumb(null);
		}
		
		view.setBackgroundDrawable(null);
		
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)view;
			int size = vg.getChildCount();
			for (int i = 0; i < size; i++) {
				cleanupView(vg.getChildAt(i));
			}
		}
	}
	
	//============================================================
	// インナークラス
	//============================================================
	private class GetAuthTokenCallback implements AccountManagerCallback<Bundle> {
		@Override
		public void run(AccountManagerFuture<Bundle> result) {
			try {
				// getResult throws when the request fails or is cancelled. The catch below only
				// logs it, so mNeedTimeOut stays true and the timeout finishes the activity.
				Bundle bundle = result.getResult();
				Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
				// A non-null KEY_INTENT means the user must grant access. Once the count has
				// reached 1, such a bundle falls to the else branch: it has no KEY_AUTHTOKEN and
				// mGetToken is null, so nothing runs until the timeout finishes.
				if(intent != null && (callAccessRequestActivityCount < CALL_ACCESS_REQUEST_ACTIVITY_COUNT)) {
					// User input required
					DebugLog.d("AccountActivity", "GetAuthTokenCallback User Input required");
					callAccessRequestActivityCount++;
					mInstance.startActivityForResult(intent, ACCESS_REQUEST_ACTIVITY_CODE);
					// アクセス許可画面の表示中はタイムアウト判定を行わない
					mNeedTimeOut = false;
				} else {
					// get Token
					String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
					if(token != null) {
						DebugLog.d("AccountActivity",
								"GetAuthTokenCallback Token received");
						mInstance.mGetToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
					}
					// A null or empty token leaves the timeout armed.
					if(mInstance.mGetToken == null || mInstance.mGetToken.equals("")) {
						// token null
					} else {
						mNeedTimeOut = false;
						startSendTokenConnect();
					}
				}
			} catch (Exception e) {
				DebugLog.d("AccountActivity", "GetAuthTokenCallback error : " + e);
			}
		}
	}
}
