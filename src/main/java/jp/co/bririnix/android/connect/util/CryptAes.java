/*
 * Wraps the JCA Cipher API for AES. converKey turns a Base64 string into a SecretKeySpec, and each
 * encode or decode call builds a fresh Cipher and runs the whole array through one doFinal, so
 * calls share no state.
 */
package jp.co.bririnix.android.connect.util;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptAes {

	/**
	 * The decoded byte count becomes the key length; a length AES cannot use shows up later as
	 * InvalidKeyException from Cipher.init, not here.
	 */
	public static Key converKey(String encodedKey) throws IOException {
		byte[] keybytes= Base64.decode(encodedKey);
		
		return new SecretKeySpec(keybytes,"AES");
		}

	//暗号化
	public static byte[] encode(byte[] src, Key skey) throws NoSuchPaddingException, 
		NoSuchAlgorithmException, IllegalBlockSizeException,BadPaddingException,
		InvalidKeyException {
		Cipher aescipher=Cipher.getInstance("AES"); //暗号アルゴリズムとしてAES使用
		aescipher.init(Cipher.ENCRYPT_MODE, skey); //ENCRYPT_MODE 暗号化
		return aescipher.doFinal(src);
		}

	//復号化
	public static byte[] decode(byte[] src, Key skey) throws NoSuchPaddingException, 
		NoSuchAlgorithmException, IllegalBlockSizeException,BadPaddingException,
		InvalidKeyException{
		Cipher aescipher=Cipher.getInstance("AES"); 
		aescipher.init(Cipher.DECRYPT_MODE, skey); //DECRYPT_MODE 復号化
		return aescipher.doFinal(src);
		}

	//復号化(暗号方式指定対応)
	public static byte[] decode(byte[] src, Key skey, String dec) throws NoSuchPaddingException, 
		NoSuchAlgorithmException, IllegalBlockSizeException,BadPaddingException,
		InvalidKeyException {
		// The caller's transformation string must match how the data was encrypted; an unknown
		// name fails with NoSuchAlgorithmException or NoSuchPaddingException.
		Cipher aescipher=Cipher.getInstance(dec);
		aescipher.init(Cipher.DECRYPT_MODE, skey); //DECRYPT_MODE 復号化
		return aescipher.doFinal(src);
	}

}
