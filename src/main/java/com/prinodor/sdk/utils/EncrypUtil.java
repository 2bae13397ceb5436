package com.prinodor.sdk.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) over UTF-8 text; the cipher text is Base64.
 */
public class EncrypUtil {

	private static final byte[] KEY = "prinodor.sdk.key".getBytes();
	private static final byte[] IV = "prinodor.sdk.ivs".getBytes();

	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		return cipher;
	}

	public static String encryptString(String plaintext) throws Exception {
		return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plaintext.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	/** Throws on text that is not Base64 or not this cipher's output. */
	public static String decryptString(String ciphertext) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(ciphertext, Base64.NO_WRAP)), "UTF-8");
	}
}
