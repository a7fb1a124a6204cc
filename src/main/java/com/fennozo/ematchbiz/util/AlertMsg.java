/*
 * Static helpers for toasts and a one-button dialog. Toasts may be requested from any thread:
 * showToast compares loopers and posts to the main looper when needed. ShowDialog makes no such
 * switch, so it must be called on the main thread with a context that can show windows.
 */
package com.fennozo.ematchbiz.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fennozo.ematchbiz.R;

/**
 * 提示信息
 */
public final class AlertMsg {

	private AlertMsg() {
	}

	public static void ToastLong(Context context, String msg) {
		showToast(context, msg, Toast.LENGTH_LONG);
	}

	public static void ToastShort(Context context, String msg) {
		showToast(context, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * 带标题和确定按钮的对话框
	 */
	public static void ShowDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create().show();
	}

	// 工作线程中调用时，转到主线程显示
	private static void showToast(final Context context, final String msg, final int duration) {
		// Comparing against the main Looper also covers worker threads that have no Looper, where
		// myLooper returns null.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, msg, duration).show();
		} else {
			// A new main-thread Handler is made on each call; context and msg are captured, so the
			// context stays referenced until the post runs.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, msg, duration).show();
				}
			});
		}
	}
}
