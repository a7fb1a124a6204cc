/*
 * Decrypts Base64 text with DES, using a key built from the UTF-8 bytes of a string.
 */
package com.fennozo.ematchbiz.util;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES解密（二维码内容）：DES/ECB/PKCS5Padding，密文为Base64文本，明文为UTF-8
 */
public final class Des {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private Des() {
	}

	/**
	 * @param decryptString Base64密文
	 * @param decryptKey 8字节密钥
	 * @return 明文（不为null），无法解密时抛出异常
	 */
	public static String decryptDES(String decryptString, String decryptKey) throws Exception {
		byte[] cipherBytes = Base64.decode(decryptString, Base64.DEFAULT);
		// DESKeySpec uses the first 8 key bytes and throws InvalidKeyException when fewer than 8
		// are given.
		DESKeySpec keySpec = new DESKeySpec(decryptKey.getBytes(UTF_8));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
		// doFinal throws, for example BadPaddingException on a wrong key or damaged text. Nothing
		// is caught here, so the caller handles every failure.
		return new String(cipher.doFinal(cipherBytes), UTF_8);
	}
}
