package jp.co.bririnix.android.connect.util;

import java.io.IOException;

/**
 * Base64の変換 (標準アルファベット、パディングあり、改行なし)
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) throws IOException {
		try {
			return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new IOException(e.toString());
		}
	}
}
