/*
 * Returns a fixed client token and encodes ids as URL-safe Base64 of their UTF-8 bytes.
 */
package com.fennozo.ematchbiz.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * 接口认证
 */
public final class AuthManager {

	// 客户端令牌，每次调用WebService时作为token发送（登录前也发送）
	private static final String CLIENT_TOKEN = "EMATCHBIZ_ANDROID";

	private AuthManager() {
	}

	public static String getUserAuthToken() {
		return CLIENT_TOKEN;
	}

	/**
	 * 加密ID：UTF-8字节的URL安全Base64（无换行、无填充）
	 */
	public static String getEncrypt(String plain) {
		if (plain == null) {
			return null;
		}
		// Example: "ab" is bytes 61 62, which encode to "YWI" with the trailing "=" removed by
		// NO_PADDING.
		return Base64.encodeToString(plain.getBytes(Charset.forName("UTF-8")),
				Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}
}
