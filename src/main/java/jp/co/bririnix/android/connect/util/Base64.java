/*
 * Wraps android.util.Base64: encoding yields one unbroken line, and decoding turns the platform's
 * IllegalArgumentException for malformed input into an IOException that carries its text.
 */
package jp.co.bririnix.android.connect.util;

import java.io.IOException;

/**
 * Base64の変換 (標準アルファベット、パディングあり、改行なし)。android.util.Base64 (API 8) に渡します
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) throws IOException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.toString());
		}
	}
}
