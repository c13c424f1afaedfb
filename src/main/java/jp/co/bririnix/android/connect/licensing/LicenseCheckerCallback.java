package jp.co.bririnix.android.connect.licensing;

/**
 * ライセンスチェッカーコールバックインターフェース
 *
 */
public interface LicenseCheckerCallback
{
	/**
	 * エラーコード
	 *
	 */
	public enum ApplicationErrorCode
	{
		/** パッケージ名が異なる */
		INVALID_PACKAGE_NAME,
		/** 無効なアプリケーションUID */
		NON_MATCHING_UID,
		/** アプリケーションがマネージドされていない */
		NOT_MARKET_MANAGED,
		/** 処理中 */
		CHECK_IN_PROGRESS,
		/** 無効な公開鍵 */
		INVALID_PUBLIC_KEY,
		/** 許可が無い */
		MISSING_PERMISSION
	}
	
	/**
	 * アクセスのアロー時
	 */
	void allow();
	
	/**
	 * ライセンスの無いバージョンへのアクセスが行われた時
	 */
	void dontAllow();

	/**
	 * アプリケーションエラー発生時
	 *
	 * @param errorCode エラーコード
	 */
	void applicationError(ApplicationErrorCode errorCode);
}
