/*
 * Bitmap helpers for encoding, scaling, loading from a Uri or a resource, and converting dp to
 * pixels. None of them recycles its input bitmap, so the caller keeps ownership of it.
 */
package com.fennozo.ematchbiz.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片工具
 */
public final class ImageTool {

	private ImageTool() {
	}

	/**
	 * 图片转为PNG字节
	 */
	public static byte[] convertBitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * 缩放到指定大小
	 */
	public static Bitmap createBitmapBySize(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * 读取Uri（file://或content://）指向的图片
	 */
	public static Bitmap convertUri2Bitmap(Context context, Uri uri) throws IOException {
		// openInputStream throws FileNotFoundException, an IOException, when the Uri cannot be
		// opened, and that reaches the caller.
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			// decodeStream returns null when the data is not an image; the stream is closed in
			// either case.
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 以省内存的方式读取资源图片
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of 4 and drops transparency.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream in = context.getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(in, null, opt);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
