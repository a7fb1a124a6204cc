/*
 * Static file helpers for writing, copying, emptying and measuring cache folders, and for
 * formatting sizes for display. Writers create missing parent folders first. copyFile and
 * deleteDirectory report failure through their boolean result, while writeBytes throws.
 */
package com.fennozo.ematchbiz.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * 文件工具
 */
public final class FileUtil {

	private FileUtil() {
	}

	/**
	 * 写文件（覆盖），父目录不存在时创建
	 */
	public static void writeBytes(String path, byte[] data) throws IOException {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// The stream is opened before try, so finally closes only a stream that was actually
		// opened. A write error still closes the file and then propagates.
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * 复制文件，目标目录不存在时创建
	 * @return 是否成功
	 */
	public static boolean copyFile(File from, File to) {
		File parent = to.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			// Copies in 8 KB blocks, so a large file never has to fit in memory.
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// true is returned before finally closes the streams. An error while closing is
			// ignored and does not change the result.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 清空目录：递归删除其中的文件，目录本身及子目录保留（之后可直接在其中创建文件）
	 * @param filter 要删除的文件，为null时删除全部
	 * @return 是否全部删除成功
	 */
	public static boolean deleteDirectory(File dir, FilenameFilter filter) {
		boolean ok = true;
		File[] files = dir.listFiles();
		if (files == null) {
			// listFiles returns null for a missing path or a plain file. A missing path counts as
			// success; an existing plain file counts as failure.
			return !dir.exists();
		}
		for (File f : files) {
			if (f.isDirectory()) {
				// Subfolders are emptied but never removed. &= keeps the loop going after a
				// failure, so every remaining file is still tried.
				ok &= deleteDirectory(f, filter);
			} else if (filter == null || filter.accept(dir, f.getName())) {
				// The filter receives the folder being scanned and the bare file name, as
				// FilenameFilter specifies.
				ok &= f.delete();
			}
		}
		return ok;
	}

	/**
	 * 文件或目录的总大小（字节）
	 */
	public static long getFileSizes(File file) {
		if (file.isDirectory()) {
			long size = 0;
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					size += getFileSizes(f);
				}
			}
			return size;
		}
		return file.length();
	}

	/**
	 * 大小显示为B、KB、MB、GB
	 */
	public static String FormetFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		// Example: 1536 bytes is below 1048576, so it shows as 1.50KB. 1023 bytes shows as 1023B,
		// with no decimals.
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024L * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024L * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}
}
