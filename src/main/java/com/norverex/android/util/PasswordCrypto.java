package com.norverex.android.util;

import android.util.Base64;

import com.norverex.core.Log;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric obfuscation of the password kept in the preferences: AES under a key fixed in the
 * app, Base64 text. decrypt(encrypt(p)) gives p back. Either method returns null on failure.
 */
public class PasswordCrypto {

	private static final String TAG = PasswordCrypto.class.getSimpleName();

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	/**
	 * 16 bytes, an AES-128 key. Changing it makes every stored password unreadable.
	 */
	private static final byte[] KEY = { 0x4e, 0x6f, 0x72, 0x76, 0x65, 0x72, 0x65, 0x78,
										0x2d, 0x70, 0x61, 0x73, 0x73, 0x77, 0x6f, 0x72 };

	public static String encrypt(String clear) {
		try {
			final byte[] enc = cipher(Cipher.ENCRYPT_MODE).doFinal(clear.getBytes("UTF-8"));
			return Base64.encodeToString(enc, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			Log.e(TAG, "encrypt", e);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "encrypt", e);
		}
		return null;
	}

	/**
	 * Text that is not valid Base64 or was not made by encrypt gives null.
	 */
	public static String decrypt(String enc) {
		try {
			final byte[] clear = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(enc, Base64.NO_WRAP));
			return new String(clear, "UTF-8");
		} catch (GeneralSecurityException e) {
			Log.e(TAG, "decrypt", e);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "decrypt", e);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "decrypt", e);
		}
		return null;
	}

	private static Cipher cipher(int mode) throws GeneralSecurityException {
		final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(KEY, "AES"));
		return cipher;
	}
}
