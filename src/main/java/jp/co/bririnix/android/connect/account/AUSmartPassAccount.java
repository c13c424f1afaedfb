/*
 * Checks through ALMLClient whether the running app holds a valid license, using one lazily
 * created instance whose status lives in static fields. init loads a seed and a Base64 RSA public
 * key from string resources and binds the client; only a successful bind leads on to
 * authorizeLicense. The callback decrypts the returned data with that key and grants the license
 * only when the plaintext equals the returned signature string followed by the seed. It then posts
 * resultCode to any registered Handler, so setHandler should be called before the result arrives.
 */
package jp.co.bririnix.android.connect.account;

import android.content.Context;
import android.os.Handler;

import com.kddi.market.alml.lib.ALMLClient;
import com.kddi.market.alml.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.R;

public class AUSmartPassAccount {
	
	// AU Smart Pass lisence state
	public static final int AUSP_LISENCE_STATE_NONE	= 0;
	/**
	 * mLicensingState moves NONE to INIT when init starts, to CHECK when the request is sent, and
	 * to DONE on a known bind failure or when the callback runs.
	 */
	public static final int AUSP_LISENCE_STATE_INIT	= 1;
	public static final int AUSP_LISENCE_STATE_CHECK = 2;
	public static final int AUSP_LISENCE_STATE_DONE = 3;
	
	private ALMLClient mAlmlClient = new ALMLClient();
	
	/**
	 * These flags are static, so they are shared across instances and are reset by both the
	 * constructor and init.
	 */
	private static boolean mIsBind = false;
	private static boolean mIsLisence = false;
	private static String mStrBindErrorCode = "";
	private static String mStrLicenseErrorCode = "";
	private static int mLicensingState = AUSP_LISENCE_STATE_NONE;
	private Handler _handler = null;
	/**
	 * Filled by init; the same seed is sent with the request and appended when checking the
	 * decrypted result.
	 */
	private static String SEED;
	private static String ALML_PUBLIC_KEY;
	private final boolean fUseDebugPublicKey = false;
	private final String mDebugPublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCHBVA7m66ak/M9xGoG21pl4RMYCFO8DsuJAJp4gOHlZ+YIgEkNkYTb+r+llDUD1jjizWq1OLTYaQ1Yj04tQ71neQ1wdwvduSP+CJDPjtSpwJFtCxcQSleXMdMB5BJHeVtjtUnBYmKE34bP35NVEgs5LAFAIO9s6iuV/i7qkM+zTwIDAQAB";

	/**
	 * Passed unchanged as the cache argument of ALMLClient.authorizeLicense.
	 */
	private static final long CACHE_TIME = 3600;
	private PublicKey mPublicKey;
	
    static AUSmartPassAccount _instance = null;
    /**
     * The first call creates the instance and later calls return that same object.
     */
    public static AUSmartPassAccount getInstance() {
    	if (null == _instance) {
    		_instance = new AUSmartPassAccount();
    	}
        return _instance;
    }
    
    static Context _context = null;
    private AUSmartPassAccount() {
		DebugLog.d("AU Smart Pass", "AUSmartPassAccount コンストラクタ");
	 	mIsBind = false;
		mIsLisence = false;
		mStrBindErrorCode = "";
		mStrLicenseErrorCode = "";
	 	mLicensingState = AUSP_LISENCE_STATE_NONE;
    }

    public int getLicensingStatus() {
	 	return mLicensingState; 
    }
    
    public boolean isLicense() {
	 	return mIsLisence; 
    }
    
	/**
	 * Returns true only when bind returns 0. For example, a bind result of -2 returns false,
	 * stores its message in mStrBindErrorCode and sets the state to DONE without sending any
	 * license request.
	 */
	public boolean init(Context context) 
	{
		boolean bRet = false;
	 	mLicensingState = AUSP_LISENCE_STATE_INIT;
		
	 	_context = context;
		SEED = context.getString(R.string.auSmartPassSeed);
		ALML_PUBLIC_KEY = context.getString(R.string.auSmartPassPublicKey);
		// 設定した公開鍵を復号化
		byte[] binaryKey = Base64.decode(ALML_PUBLIC_KEY, 2);
		// Key errors are caught without logging, so mPublicKey keeps whatever value it held
		// before.
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			EncodedKeySpec keySpec = new X509EncodedKeySpec(binaryKey);
			mPublicKey = keyFactory.generatePublic(keySpec);
		}
		catch (NoSuchAlgorithmException e) {
			
		}
		catch (InvalidKeySpecException e) {
		}
	 	// Both flags are cleared before binding, so a failed bind reports no license.
	 	mIsBind = false;
		mIsLisence = false;
	 	int nRet = mAlmlClient.bind(context);
		// A bind code other than 0, -1, -2 or -99 leaves the state at INIT and records no error
		// text.
		if (0 == nRet) {
			bRet = true;
			DebugLog.d("AU Smart Pass", "バインド成功");
		 	mIsBind = true;
			// This runs after mIsBind is set because authorizeLicense does nothing while mIsBind
			// is false.
			authorizeLicense();
		} else if (-1 == nRet) {
			DebugLog.d("AU Smart Pass", "au one Marketアプリケーションが未インストール");
			mStrBindErrorCode = "au one Marketアプリケーションが未インストール";
		 	mLicensingState = AUSP_LISENCE_STATE_DONE;
		} else if (-2 == nRet) {
			DebugLog.d("AU Smart Pass", "パーミッションが未定義");
			mStrBindErrorCode = "パーミッションが未定義";
		 	mLicensingState = AUSP_LISENCE_STATE_DONE;
		} else if (-99 == nRet) {
			DebugLog.d("AU Smart Pass", "予期しないエラー");
			mStrBindErrorCode = "予期しないエラー";
		 	mLicensingState = AUSP_LISENCE_STATE_DONE;
		}
		return bRet;
	}

	/**
	 * Only the binding is released; mIsLisence and mLicensingState keep their last values.
	 */
	public void end() {
		mAlmlClient.unbind();
	 	mIsBind = false;
	}
	
	public void setHandler(Handler handler) {
		_handler = handler;
	}
	
	/**
	 * Event Handler for onAuthorizeLicenseResult
	 */
	private ALMLClient.IALMLClientCallback mAlmlCallback = new ALMLClient.IALMLClientCallback() {
		// Receives the license result from the client and decides mIsLisence from the decrypted
		// signed data.
		@Override
		public void onAuthorizeLicenseResult(int resultCode, String signedData, String signature, Map<String, Object> fixedStringParameterSet) {
			DebugLog.d("AU Smart Pass", "onAuthorizeLicenseResult---------------");
			DebugLog.d("AU Smart Pass", "resultCode:" + resultCode);
			DebugLog.d("AU Smart Pass", "license:" + signedData);
			DebugLog.d("AU Smart Pass", "createTime:" + signature);
			for (Map.Entry<String, Object> e : fixedStringParameterSet.entrySet()) {
				DebugLog.d("AU Smart Pass", "Map:" + e.getKey() + "->" + e.getValue());
			}
			DebugLog.d("AU Smart Pass", "---------------------------------------");
		 	// The state becomes DONE and the license is cleared first, so every path that does not
		 	// reach the final match leaves the license false.
		 	mLicensingState = AUSP_LISENCE_STATE_DONE;
			byte[] bKey = null;
			mIsLisence = false;
			if (0 == resultCode) {
				DebugLog.d("AU Smart Pass", "onAuthorizeLicenseResult:ライセンス認証成功");
				// A success code with null signedData still leaves the license false.
				if (null != signedData) {
					// default base64-decoding 
					byte[] binaryData = Base64.decode(signedData, 2);
					DebugLog.d("AU Smart Pass", "onAuthorizeLicenseResult:ライセンス復号開始");
					// 設定した公開鍵を利用して復号化
					Cipher cipher = null;
					try {
						// Decrypting with the public key checks that the data was produced with
						// the matching private key.
						cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
						DebugLog.d("AU Smart Pass", "onAuthorizeLicenseResult:ライセンス復号指定");
					}
					catch (NoSuchAlgorithmException e) {
						DebugLog.d("AU Smart Pass", "onAuthorizeLicenseResult:ライセンス復号指定失敗1");
					}
					catch (NoSuchPaddingException e) {
						DebugLog.d("AU Smart Pass", "onAuthorizeLicenseResult:ライセンス復号指定失敗2");
					}
					DebugLog.d("AU Smart Pass", "onAuthorizeLicenseResult:ライセンス復号化オブジェクトの初期化");
					try {
						cipher.init(Cipher.DECRYPT_MODE, mPublicKey);
						DebugLog.d("AU Smart Pass", "onAuthorizeLicenseResult:ライセンス公開鍵指定");
					} catch (InvalidKeyException e) {
						DebugLog.d("AU Smart Pass", "onAuthorizeLicenseResult:ライセンス公開鍵指定失敗1");
					}
					DebugLog.d("AU Smart Pass", "onAuthorizeLicenseResult:ライセンス復号化の実施");
					try {
						bKey = cipher.doFinal(binaryData);
						DebugLog.d("AU Smart Pass", "onAuthorizeLicenseResult:ライセンス復号");
					}
					catch (IllegalBlockSizeException e) {
						DebugLog.d("AU Smart Pass", "onAuthorizeLicenseResult:ライセンス復号失敗1");
					}
					catch (BadPaddingException e) {
						DebugLog.d("AU Smart Pass", "onAuthorizeLicenseResult:ライセンス復号失敗2");
					}
					catch (IllegalStateException e) {
						DebugLog.d("AU Smart Pass", "onAuthorizeLicenseResult:ライセンス復号失敗3");
					}
					String strData = null;
					if (bKey != null) 
						strData = new String(bKey);
					DebugLog.d("AU Smart Pass", "onAuthorizeLicenseResult:復号ライセンス認証情報を文字列に変換:" + strData);
					// 復号後のデータと、通信によりサーバから取得したcreateTimeとを判定する
					if (strData != null && strData.equals(signature + SEED)) {
						mIsLisence = true;
						DebugLog.d("AU Smart Pass", "onAuthorizeLicenseResult:ライセンス正規の利用者");
					}
					else {
						DebugLog.d("AU Smart Pass", "onAuthorizeLicenseResult:ライセンス不正な利用者");
					}
				}
			} 
			else {
				DebugLog.d("AU Smart Pass", "onAuthorizeLicenseResult:ライセンス認証失敗");
			}
			if (null != _handler) {
				DebugLog.d("AU Smart Pass", "ハンドラメッセージ送信");
				// The message's what field carries the raw resultCode, not the license decision;
				// receivers read isLicense() for that.
				_handler.sendEmptyMessage(resultCode);
			}
		}
	};
	
	/**
	 * Calls method ALMLClient.authorizeLicense
	 */
	public void authorizeLicense() {
		// When not bound, nothing is sent and the state is left unchanged.
		if (mIsBind) {
		 	mLicensingState = AUSP_LISENCE_STATE_CHECK;
			// _context is the one stored by init, so the request names that context's package.
			mAlmlClient.authorizeLicense(_context.getPackageName(), mAlmlCallback, CACHE_TIME, SEED);
		}
	}
}
