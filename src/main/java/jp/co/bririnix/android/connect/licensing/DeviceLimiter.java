package jp.co.bririnix.android.connect.licensing;

/**
 * 端末識別の為のインターフェース
 *
 */
public interface DeviceLimiter
{
	/**
	 * 与えられた端末識別IDからライセンスレスポンスを生成します。
	 * @param userId 端末識別ID
	 * @return 生成されたライセンスレスポンス
	 */
	Policy.LicenseResponse isDeviceAllowed(String userId);
}
