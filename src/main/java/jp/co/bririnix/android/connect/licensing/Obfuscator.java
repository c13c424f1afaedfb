package jp.co.bririnix.android.connect.licensing;

/**
 * 文字列の難読化インターフェース
 *
 */
public interface Obfuscator
{
	/**
	 * 与えられた文字列を難読化(変換)します。
	 * @param original 変換する文字列
	 * @return 変換済文字列
	 */
	String obfuscate(String original);

	/**
	 * 与えられた文字列を元に戻す(デコード)します。
	 * @param obfuscated 変換済文字列
	 * @return 元の文字列(変換する文字列)
	 * @throws ValidationException 変換済文字列は無効です。
	 */
	String unobfuscate(String obfuscated) throws ValidationException;
}
