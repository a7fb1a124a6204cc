/*
 * Shows the installed version and cache size, clears the cache, checks a server for a newer build,
 * and logs the user out. The version check runs in two stages. updateVision shows a progress
 * dialog and calls getServerVersion, whose background thread fetches JSON through getVerContent,
 * stores newVerCode and newVerName in fields, then posts message 21 or 3 to checkHandler. On the
 * main thread the handler dismisses the dialog, and for 21 calls checkVersion, which compares
 * against the versionCode read in onCreate. Logout wipes the stored login keys and resets the push
 * alias and tags before opening the login screen.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.fennozo.ematchbiz.service.UpdateService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.FileUtil;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.StringUtils;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreActivity extends Activity {
	private TextView tvCacheSize;
	private TextView tvUpdateVersion;
	private String versionName;
	/**
	 * Installed versionCode, or -1 when the package lookup fails; checkVersion compares newVerCode
	 * against it.
	 */
	private int versionCode;
	private String newVerName;
	/**
	 * Written by the background thread in getServerVersion and read on the main thread after
	 * message 21; it is -1 when the server entry has no parsable verCode.
	 */
	private int newVerCode;
	private ProgressDialog pd;
	/**
	 * Opens the same "ematch_shared" file as sp; sp is read in onCreate for the username, while
	 * this one is written by clearLoginInfo.
	 */
	private SharedPreferences shared;
	private String username;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.more);

		sp = super.getSharedPreferences("ematch_shared", Activity.MODE_PRIVATE);
		// Null when no user is logged in; checkTestUser treats that as not a test user.
		username = sp.getString("loginUsername", null);
		// Must run before the version label is set below, because tvUpdateVersion stays null until
		// setUpView assigns it.
		setUpView();
		versionName = getVersionName();
		versionCode = getVerCode();
		// versionName is empty when the package lookup failed, so the label keeps its layout text.
		if (ValidateUtil.isNotEmpty(versionName)) {
			tvUpdateVersion.setText(""
					+ getString(R.string.current_version) + "v" + versionName);
		}
	}

	private void setUpView() {
		tvCacheSize = (TextView) findViewById(R.id.tvCacheSize);
		tvUpdateVersion = (TextView) findViewById(R.id.tvUpdateVersion);
		shared = super.getSharedPreferences("ematch_shared",
				Activity.MODE_PRIVATE);
	}

	private String getVersionName() {
		PackageManager packageManager = this.getPackageManager();
		String version = "";
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					this.getPackageName(), 0);
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AlertMsg.ToastLong(this, getString(R.string.get_version_error));
		}
		return version;
	}

	private int getVerCode() {
		int verCode = -1;
		PackageManager packageManager = this.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					this.getPackageName(), 0);
			verCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			AlertMsg.ToastLong(this, getString(R.string.get_version_error));
		}
		return verCode;
	}

	/**
	 * Scans EmatchBizUtil.checkUsers for an exact, case-sensitive match; a null or empty username
	 * returns false without scanning.
	 */
	private boolean checkTestUser(String username) {
		boolean isTestUser = false;
		if (!ValidateUtil.isEmpty(username))
			for (String name : EmatchBizUtil.checkUsers) {
				if (username.equals(name)) {
					isTestUser = true;
					break;
				}
			}
		return isTestUser;
	}

	/**
	 * Performs a blocking GET, so it must be called off the main thread, as getServerVersion does.
	 * It returns the whole body as a string only on HTTP 200; any other status, a malformed URL or
	 * an I/O error yields null.
	 */
	private String getVerContent() {
		try {
			String urlstr = EmatchBizUtil.HOST + "EmatchVersion/VersionServlet";
			if (checkTestUser(username)) {
				urlstr += "?method=" + "JSON" + "&type=" + "AD_BIZ";
			}else{
				urlstr += "?method=" + "JSON" + "&type=" + "AD_BIZ";
			}
			// read from server
			URL url = new URL(urlstr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// A connect that takes longer than 10 seconds surfaces as an IOException, caught
			// below, and the method returns null.
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("GET");

			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {

				InputStream is = conn.getInputStream();

				return StringUtils.inputStream2String(is);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();
		}
		return null;
	}

	/**
	 * get Server Version
	 */
	private void getServerVersion() {
		// Expects a JSON array whose first element has string fields verCode and verName; for
		// example [{"verCode":"12","verName":"1.3"}] sets newVerCode to 12 and posts 21. A null
		// body, invalid JSON or an empty array posts 3 instead.
		new Thread() {

			public void run() {
				try {
					String verjson = getVerContent();
					Log.i("ServerJsonString", verjson);
					JSONArray array = new JSONArray(verjson);

					if (array.length() > 0) {

						JSONObject versionInfo = array.getJSONObject(0);

						try {

							newVerCode = Integer.parseInt(versionInfo
									.getString("verCode"));
							newVerName = versionInfo.getString("verName");

						} catch (Exception e) {
							// After a bad entry both 3 and 21 are posted; because newVerCode is
							// -1, the 21 handling then reports the installed build as current.
							newVerCode = -1;
							newVerName = "";
							checkHandler.sendEmptyMessage(3);
						}
						System.out.println("VersionCode:"+newVerCode);
						checkHandler.sendEmptyMessage(21);
					} else {
						checkHandler.sendEmptyMessage(3);
					}
				} catch (Exception e) {
					checkHandler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	/**
	 * 清除本地缓存
	 * 
	 * @param v
	 */
	public void clearCache(View v) {
		boolean deleted;
		// A missing cache directory counts as already cleared, and the label is reset to 0B in
		// every branch, including a failed deletion.
		if (EmatchBizUtil.baseCache != null && EmatchBizUtil.baseCache.exists()) {
			deleted = FileUtil.deleteDirectory(EmatchBizUtil.baseCache, null);
			if (deleted) {
				AlertMsg.ToastLong(this, getString(R.string.cache_cleared));
			} else {
				AlertMsg.ToastLong(this, getString(R.string.cache_cle_fail));
			}
		} else {
			AlertMsg.ToastLong(this, getString(R.string.cache_cleared));
		}
		tvCacheSize.setText("0B");
	}

	/**
	 * When offline, only a toast is shown and no request starts. The progress dialog is
	 * cancelable, and pd is kept so that checkHandler can dismiss it.
	 */
	public void updateVision(View v) {
		if (!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		} else {
			pd = ProgressDialog.show(this, null,
					getString(R.string.version_checking), true, true);
			getServerVersion();
		}

	}

	/**
	 * Created on the main thread, so handleMessage runs there and may touch dialogs. Message 21
	 * means the server version was read and 3 means the check failed; both dismiss the progress
	 * dialog.
	 */
	Handler checkHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {

			// server version received
			case 21:

				if (pd != null) {
					pd.dismiss();
				}
				checkVersion();

				break;

			// server error
			case 3:
				if (pd != null) {
					pd.dismiss();
				}

				break;

			default:

				break;

			}
		}
	};

	/**
	 * Current Version && Server Version
	 */
	private void checkVersion() {
		// Only a strictly higher server code offers an update: server 12 against installed 11
		// shows the update dialog, while 11 against 11 shows the up-to-date one.
		if (newVerCode > versionCode) {
			doNewVersionUpdate();
		} else {
			notNewVersionShow();
		}
	}

	/**
	 * 已是最新版本
	 * 
	 */
	private void notNewVersionShow() {
		String verName = versionName;
		StringBuffer sb = new StringBuffer();
		sb.append(this.getString(R.string.cur_version));
		sb.append(verName);
		sb.append(this.getString(R.string.is_new_version));
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(this.getString(R.string.version_update))
				.setMessage(sb.toString())
				// 设置内容
				.setPositiveButton(this.getString(R.string.ok),

				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();// 创建
		// 显示对话框
		dialog.show();
	}

	/**
	 * 有最新版本
	 * 
	 */
	private void doNewVersionUpdate() {
		String verName = versionName;
		StringBuffer sb = new StringBuffer();
		sb.append(this.getString(R.string.cur_version));
		sb.append(verName);
		sb.append(this.getString(R.string.find_new_version));
		sb.append(newVerName);
		sb.append(this.getString(R.string.is_update));
		Dialog dialog = new AlertDialog.Builder(MoreActivity.this)
				.setTitle(this.getString(R.string.version_update))
				.setMessage(sb.toString())
				.setPositiveButton(this.getString(R.string.update),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								Intent updateIntent = new Intent(
										MoreActivity.this, UpdateService.class);
								// The download is left to UpdateService; this screen only starts
								// it.
								startService(updateIntent);

							}
						})

				.setNegativeButton(this.getString(R.string.not_update),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create();// 创建

		// 显示对话框
		dialog.show();

	}

	/**
	 * Starts the login screen without finishing this one.
	 */
	public void exitApp(View v) {
		clearLoginInfo();
		AlertMsg.ToastShort(this, getString(R.string.cancel_login));
		startActivity(new Intent(this, LoginActivity.class));
	}

	/**
	 * Setting an empty alias and an empty tag set detaches the device from the logged-in user.
	 * When the result code is 6002 and both alias and tags are present, the callback resubmits
	 * them with itself as the callback, so it can repeat. On code 0 it only logs, and any other
	 * code is ignored.
	 */
	private void clearJPshInfo() {
		TagAliasCallback callback = new TagAliasCallback() {
			@Override
			public void gotResult(int code, String alias, Set<String> tags) {

				if (code == 0) {
					Log.i("JPushInfo:", "alias:" + alias + "tags:" + tags);
					System.out.println("JPushInfo:"+"alias:" + alias + "tags:" + tags);
				} else if (code == 6002) {// 超时时重试
					if (alias == null || tags == null) {
						return;
					}
					JPushInterface.setAliasAndTags(getApplicationContext(),
							alias, tags, this);
				}

			}
		};
		Set<String> set = new HashSet<String>();
		JPushInterface.setAliasAndTags(getApplicationContext(), "", set,
				callback);
	}

	private void clearLoginInfo() {
		// commit writes synchronously, so the login keys are gone before the push reset runs and
		// the login screen opens.
		SharedPreferences.Editor editor = shared.edit();
		editor.putString("loginUserId", null);
		editor.putString("loginUsername", null);
		editor.commit();
		clearJPshInfo();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens a confirm dialog and consumes the event, and only OK finishes the activity.
		// Every other key returns false without calling super.
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:

			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle(getString(R.string.notice))
					.setMessage(this.getString(R.string.isok_exit))
					.setPositiveButton(getString(R.string.ok),

					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							finish();

						}
					}).setNegativeButton(getString(R.string.cancel),

					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();

			return true;
		}

		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The cache size is recomputed on each resume, so the label reflects changes made while
		// away. Any exception leaves the label as it was.
		try {
			tvCacheSize.setText(FileUtil.FormetFileSize(FileUtil
					.getFileSizes(EmatchBizUtil.baseCache)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
