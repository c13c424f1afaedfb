package jp.co.bririnix.android.connect.licensing;

import com.android.vending.licensing.ResponseData;

/**
 * Google Play LVL サービスをアプリケーションが制御するためのインターフェース
 */
public interface Policy
{
	/**
	 * ライセンス状態
	 */
	enum LicenseResponse {LICENSED, NOT_LICENSED, RETRY}

	/**
	 * アプリケーションがライセンスを保持しているかチェックします。
	 * @return	true = ライセンスあり、false = ライセンスなし
	 */
	boolean allowAccess();

	/**
	 * null 以外の引数を元に最後に判定した結果を保持します。
	 * 結果はアプリ側から要求があった場合に参照されます。
	 * @param response アプリケーションに対するレスポンス
	 * @param rawData サーバレスポンス
	 */
	void processServerResponse(LicenseResponse response, ResponseData rawData);
}
