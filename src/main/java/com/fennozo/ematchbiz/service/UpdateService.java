/*
 * Runs as a started Android service that downloads the newest APK of the app into the cache
 * folder, checks it and opens the system installer. onStart prepares the target file and the
 * notification, then a worker thread fetches the file while updating the notification with a
 * percentage. The worker reports success or failure through a Handler whose handleMessage updates
 * the notification, launches the install and stops the service. The notification must exist before
 * the thread starts, because both the download loop and the handler write to it.
 */
package com.fennozo.ematchbiz.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.fennozo.ematchbiz.MainActivity;
import com.fennozo.ematchbiz.R;
import com.fennozo.ematchbiz.util.DownUtil;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class UpdateService extends Service {

	private NotificationManager notificationManager;
	private Notification notification;

	private RemoteViews contentView;

	private PendingIntent pendingIntent;
	
	private String username;
	private SharedPreferences sp;
	
	/**
	 * Static, so the last built address outlives one service instance; it is rebuilt on every run.
	 */
	private static String down_url = null;

	private Intent updateIntent;

	private final static int DOWN_OK = 1;

	private final static int DOWN_ERROR = 0;

	private int mDownStatus;

	private File updateFile;

	private String app_name = "微惠宝商家";

	private int notification_id = 4385;

	private DownUtil downUtil;

	private static final int TIMEOUT = 10 * 1000;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onStart(Intent intent, int startId) {
		sp = super.getSharedPreferences("ematch_shared", Context.MODE_PRIVATE);
		username = sp.getString("loginUsername", null);
		// Always the same file name, and the download opens it without append, so each run
		// overwrites the previous APK.
		updateFile =new File(EmatchBizUtil.baseCache,"EmatchBiz.apk");
		if(!EmatchBizUtil.baseCache.exists())
			EmatchBizUtil.baseCache.mkdirs();
		if(!updateFile.exists())
			try {
				updateFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		createNotification();
		createThread();
		super.onStart(intent, startId);
	}

	/**
	 * True only for a non-empty username that exactly matches an entry in
	 * EmatchBizUtil.checkUsers; the loop stops at the first match.
	 */
	private boolean checkTestUser(String username) {
		boolean flag = false;
		if(!ValidateUtil.isEmpty(username))
			for(String name : EmatchBizUtil.checkUsers) {
				if(username.equals(name)) {
					flag = true;
					break;
				}
			}
		return flag;
	}

	private void createThread() {
		// Created on the thread running onStart, so handleMessage runs there and not on the
		// download thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case DOWN_OK: {
						Uri uri = Uri.fromFile(updateFile);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, "application/vnd.android.package-archive");
						// Replaces the pendingIntent from createNotification, so tapping the
						// finished notification opens the installer instead of MainActivity.
						pendingIntent = PendingIntent.getActivity(UpdateService.this, 0, intent, 0);
						notification.setLatestEventInfo(UpdateService.this, app_name, "下载成功，点击安装", pendingIntent);
						notificationManager.notify(notification_id, notification);
						System.out.println("开始安装...");
						openFile(updateFile);
						UpdateService.this.stopSelf();

						break;
					}
					case DOWN_ERROR: {
						// The failure notification keeps the MainActivity pendingIntent, since
						// pendingIntent is replaced only on success.
						notification.setLatestEventInfo(UpdateService.this, app_name, "下载失败", pendingIntent);
						notificationManager.notify(notification_id, notification);
						UpdateService.this.stopSelf();
						break;
					}
					default:
						UpdateService.this.stopService(updateIntent);
				}
			}
		};
		// One Message serves both outcomes; only one sendMessage runs per download.
		final Message message = new Message();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					down_url = EmatchBizUtil.HOST + "EmatchVersion/VersionServlet";
					
					if(checkTestUser(username))
						down_url = down_url + "?method=" + "APK" + "&type=" + "AD_BIZ";
					else
						down_url = down_url + "?method=" + "APK" + "&type=" + "AD_BIZ";
					Log.i("VERSION_UPDATE_DOWN_URL", down_url);
					if(downloadUpdateFile(down_url,updateFile.getPath()) > 0) {
						// A file that downloaded but is not this app's package signed with the
						// same certificates is reported as a failure and not installed.
						if (!hasSameSignature(updateFile)) {
							throw new Exception("fail!");
						}
						message.what = DOWN_OK;
						handler.sendMessage(message);		
					}
				} catch (Exception e) {
					e.printStackTrace();
					message.what = DOWN_ERROR;
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	private void createNotification() {
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = R.drawable.ematch2;
		notification.tickerText = "开始下载";
		updateIntent = new Intent(this, MainActivity.class);
		pendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(this, app_name, "下载：0%", pendingIntent);
		notificationManager.notify(notification_id, notification);
	}

	private long downloadUpdateFile(String down_url, String file) throws Exception {
		int down_step = 1;
		int downloadCount = 0;
		int updateCount = 0;
		URL url = new URL(down_url);
		HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
		httpURLConnection.setConnectTimeout(TIMEOUT);
		httpURLConnection.setReadTimeout(TIMEOUT);
		int totalSize = httpURLConnection.getContentLength();
		// A known length under 100 bytes counts as failure; -1, the unknown-length value, passes
		// this check.
		if (totalSize < 100 && totalSize >=0) {
			throw new Exception("fail!");
		}
		if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
			throw new Exception("fail!");
		}
		InputStream inputStream = httpURLConnection.getInputStream();
		OutputStream outputStream = new FileOutputStream(file, false);
		byte[] buffer = new byte[1024];
		int readsize = 0;
		while ((readsize = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, readsize);
			downloadCount += readsize;
			// Raises the shown percent by one step per chunk once the real percent passes it. With
			// totalSize 10240, the first 1024-byte chunk shows 1%; after 2048 bytes the real value
			// is 20, and 20-1 >= 1, so it shows 2%, climbing one per chunk until it catches up.
			if (updateCount == 0 || (downloadCount * 100 / totalSize - down_step) >= updateCount) {
				updateCount += down_step;
				notification.setLatestEventInfo(this, "正在下载...", updateCount + "%", pendingIntent);
				notificationManager.notify(notification_id, notification);
			}
		}
		if (httpURLConnection != null)
			httpURLConnection.disconnect();
		inputStream.close();
		outputStream.close();
		return downloadCount;
	}
	
	/**
	 * Allows the install only when the archive declares this app's package name and its signature
	 * array equals the installed one element by element; an unreadable archive or missing
	 * signatures returns false.
	 */
	private boolean hasSameSignature(File apk) {
		PackageManager pm = getPackageManager();
		try {
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null) {
				return false;
			}
			return getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void openFile(File f) {
        System.out.println("安装路径:"+f.getPath());
        Intent intent = new Intent();
        // A Service has no activity task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
        startActivity(intent);
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
