/*
 * Converts between strings and UTF-8 byte streams, and formats prices with two decimals.
 */
package com.fennozo.ematchbiz.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;

/**
 * 字符串工具
 */
public final class StringUtils {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private StringUtils() {
	}

	/**
	 * 字符串转为UTF-8输入流
	 */
	public static InputStream String2InputStream(String s) {
		return new ByteArrayInputStream(s.getBytes(UTF_8));
	}

	/**
	 * 读出整个输入流（UTF-8）
	 */
	public static String inputStream2String(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		try {
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			// The stream is always closed here, even on error, so callers must not read it again
			// afterwards.
			in.close();
		}
		// Bytes are collected first and decoded once, so a multi-byte character split across two
		// reads still decodes correctly.
		return new String(out.toByteArray(), UTF_8);
	}

	/**
	 * 价格显示，保留两位小数
	 */
	public static String getStringFromFloat(float f) {
		// Example: 3.456f becomes "3.46". DecimalFormat rounds half-even by default.
		return new DecimalFormat("0.00").format(f);
	}
}
