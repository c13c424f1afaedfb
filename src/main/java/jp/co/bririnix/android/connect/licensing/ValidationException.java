package jp.co.bririnix.android.connect.licensing;

/**
 * LicenseChecker検証エラー定義
 *
 */
public class ValidationException extends Exception
{
	/**
	 * Fixed serial version so serialized instances stay compatible across rebuilds.
	 */
	private static final long serialVersionUID = 1L;

	public ValidationException()
	{
		super();
	}

	public ValidationException(String s)
	{
		super(s);
	}
}
