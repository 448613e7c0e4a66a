package app.auth.session;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the access token out of plain sight in the app's preferences: AES with a key made from
 * the package name and a random IV kept in front of the text, Base64 coded.
 */
class Crypto {

	private static Cipher cipher(Context context, int mode, byte[] iv) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(context.getPackageName().getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	static String encrypt(Context context, byte[] plain) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			byte[] sealed = cipher(context, Cipher.ENCRYPT_MODE, iv).doFinal(plain);
			byte[] out = new byte[iv.length + sealed.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(sealed, 0, out, iv.length, sealed.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	/** Gives null for an empty or unreadable value, so no session is loaded from it. */
	static String decrypt(Context context, String sealed) {
		try {
			byte[] in = Base64.decode(sealed, Base64.NO_WRAP);
			if (in.length <= 16) {
				return null;
			}
			byte[] iv = new byte[16];
			System.arraycopy(in, 0, iv, 0, 16);
			return new String(cipher(context, Cipher.DECRYPT_MODE, iv).doFinal(in, 16, in.length - 16), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
