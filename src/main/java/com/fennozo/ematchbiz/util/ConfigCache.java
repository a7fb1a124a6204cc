/*
 * File cache for service responses, stored as UTF-8 text. Callers write with setUrlCache and read
 * back with getUrlCache. The two-argument read takes the file's modification time as its age and
 * discards stale files only while a network is connected, so offline reads get the last copy
 * whatever its age.
 */
package com.fennozo.ematchbiz.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * 接口返回内容的本地文件缓存
 */
public final class ConfigCache {

	// 有网络时缓存的有效期：5分钟；无网络时一直使用缓存
	private static final long CACHE_TIMEOUT = 5 * 60 * 1000L;

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private ConfigCache() {
	}

	/**
	 * 读取缓存，文件不存在或读取失败时返回null
	 */
	public static String getUrlCache(File file) {
		if (!file.isFile()) {
			return null;
		}
		try {
			// inputStream2String closes the stream itself, including on error.
			return StringUtils.inputStream2String(new FileInputStream(file));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 读取缓存，有网络且缓存已过期时返回null
	 */
	public static String getUrlCache(File file, Context context) {
		if (!file.isFile()) {
			return null;
		}
		// Example: a file written 6 minutes ago has age 360000 ms, which is above 300000, so the
		// result is null when online. A negative age, from a clock set back, is also treated as
		// stale.
		long age = System.currentTimeMillis() - file.lastModified();
		if (NetworkUtil.isNetworkConnected(context) && (age < 0 || age > CACHE_TIMEOUT)) {
			return null;
		}
		return getUrlCache(file);
	}

	/**
	 * 写入缓存（覆盖），目录不存在时创建
	 */
	public static void setUrlCache(String data, File file) {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Failures are only logged, so callers are never told whether the write succeeded.
			out.write(data.getBytes(UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
