/*
 * Process-wide singleton, with all state in static fields, that runs a license check and reports
 * the outcome through a caller-supplied Handler. init stores the context and sets status INIT.
 * start sets status CHECK and launches the external account check when a context exists and the
 * matching ProjectConfig flag is on. With no check enabled it marks the result DONE and licensed
 * at once. The account check's reply is judged by an inner handler, which sets DONE and sends an
 * empty message to the registered handler; isLicensed reports true only after DONE.
 */
package jp.co.bririnix.android.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import jp.co.bririnix.android.connect.account.AUSmartPassAccount;

public class LicenseManager {
	/**
	 * Created lazily on the first getInstance() call; all other fields are static, so every caller
	 * shares one state.
	 */
	private static LicenseManager _instance = null;

	private static Context _context = null;
	private static Handler _handler = null;
	private static Handler auspHandler = null;
	
	private static String mLicenseErrorTitle = null;			// やらずライセンスエラータイトル
	private static String mLicenseErrorMessage = null;			// やらずライセンスエラーメッセージ
	private static String mLicenseProgressMessage = null;		// 処理中メッセージ

	/**
	 * _license holds the last result; _retry asks the caller to run start() again.
	 */
	private static boolean _license = false;
	private static boolean _retry = false;

	/**
	 * Status moves NONE, INIT on init(), CHECK on start(), DONE once a result is decided.
	 */
	private static int LICENSE_MANAGER_STATUS_NONE = 0;
	private static int LICENSE_MANAGER_STATUS_INIT = 1;
	private static int LICENSE_MANAGER_STATUS_CHECK = 2;
	private static int LICENSE_MANAGER_STATUS_DONE = 3;
	private static int _status = LICENSE_MANAGER_STATUS_NONE;

	private LicenseManager() {
		// do nothing;
	}
	
	public static LicenseManager getInstance() {
		if (_instance == null) {
			_instance = new LicenseManager();
		}
		
		return _instance;
	}
	
	public void init(Context context) {
		_context = context;
		_status = LICENSE_MANAGER_STATUS_INIT;
	}
	
	public void setHandler(Handler handler) {
		_handler = handler;
	}

	public void clearHandler() {
		_handler = null;
	}
	
	public String getErrorTitle() {
		return mLicenseErrorTitle;
	}

	public String getErrorMessage() {
		return mLicenseErrorMessage;
	}
	
	public String getProgressMessage() {
		return mLicenseProgressMessage;
	}
	
	public void start() {

		// Counts the checks launched; zero means none is enabled and the result is decided right
		// away.
		int count = 0;
        _status = LICENSE_MANAGER_STATUS_CHECK;
        _retry = false;
		
		if (_context != null && ProjectConfig.ENABLE_AU_SMART_PASS) {
			count++;
			mLicenseProgressMessage = "au one Market\nライセンス認証を行っています。";
			AUSmartPassAccount ausp = AUSmartPassAccount.getInstance();
			// A no-argument Handler binds to the looper of the thread calling start(), so replies
			// run on that thread.
			auspHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					DebugLog.d("AU Smart Pass", "LicenseManager->ハンドラ駆動");
					boolean checkFinish = true;
					
					// Starts as licensed and is cleared only when the account reports the
					// completed status without a license; any other status leaves the caller
					// unnotified.
					_license = true;
					AUSmartPassAccount ausp = AUSmartPassAccount.getInstance();
					// ライセンス確認が完了している場合のみ結果を判定する
					if (ausp.getLicensingStatus() == 3) {
						if (!ausp.isLicense()) {
							_license = false;
							DebugLog.d("AU Smart Pass", "LicenseManager->auspライセンスチェック");
							
							// 通信エラー
							if (msg.what == -1) {
								mLicenseProgressMessage = "au one Market\n通信エラーが発生しました。\n再度ライセンス認証を行います。";
								_retry = true;
							}
								
							// Code -4 only requests a retry. Any other code records an error title
							// from arg1 and arg2, for example arg1=2 and arg2=5 give "認証エラー(2:5)".
							if (msg.what == -4) {
								DebugLog.d("AU Smart Pass", "LicenseManager->もう一度承認処理");
								_retry = true;
							}
							else {
								DebugLog.d("AU Smart Pass", "LicenseManager->認証エラー");
								mLicenseErrorTitle = "認証エラー(" + msg.arg1 + ":" + msg.arg2 + ")";
								mLicenseErrorMessage = "AUスマートパスのライセンス認証に失敗しました\n";
							}
						}
					}
					else {
						checkFinish = false;
						_license = false;
					}
					
					if (checkFinish) {
						_status = LICENSE_MANAGER_STATUS_DONE;
						if (_handler != null) {
							_handler.sendEmptyMessage(0);
						}
					}
				}
			};

			// If initialisation fails the reply handler is triggered at once with what 0, so the
			// result is judged from the account's current state.
			if (!ausp.init(_context)) {
				auspHandler.sendEmptyMessage(0);
			}
			// ハンドラの通知先をAUSmartPassAccountに設定
			ausp.setHandler(auspHandler);
		}

		if (count == 0) {
			_status = LICENSE_MANAGER_STATUS_DONE;
			_license = true;
			
			// ハンドラが登録されていればハンドラ内でのチェックとする
			if (_handler != null) {
				_handler.sendEmptyMessage(0);
			}
		}
	}
	
	public void end() {
		
		AUSmartPassAccount ausp = AUSmartPassAccount.getInstance();
		ausp.end();
	}

	/**
	 * Returns false until status is DONE, even if _license is already true.
	 */
	public boolean isLicensed() {
		boolean ret = false;
		if (_status == LICENSE_MANAGER_STATUS_DONE) {
			ret = _license;
		}
		return ret;
	}
	
	public boolean isRetry() {
		return _retry;
	}
}
