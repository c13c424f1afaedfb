/*
 * Reads the JVM default Locale: getNativeLanguage returns only its language code, while
 * getNativeLocale returns the full toString form, such as "ja" versus "ja_JP".
 */
package jp.co.bririnix.android.connect.util;

import java.util.Locale;

public class PhoneInfo {

	/**
	 * 端末の言語を取得します。
	 * @return String
	 */
	public static String getNativeLanguage() {
		Locale loc = Locale.getDefault();
		return loc.getLanguage();
	}

	/**
	 * 端末のロケール情報を取得します。
	 * @return String
	 */
	public static String getNativeLocale() {
		Locale loc = Locale.getDefault();
		return loc.toString();
	}

}
