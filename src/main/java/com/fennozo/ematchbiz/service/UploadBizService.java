/*
 * Uploads locally stored business photos to the server in a background thread, one row at a time,
 * then stops itself. Progress and completion go to SystemConfig.handler when one is set, and the
 * shared flag uploadImageFlag is false while the upload runs and true once it ends.
 */
package com.fennozo.ematchbiz.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.util.Log;

import com.fennozo.ematchbiz.db.DatabaseHelper;
import com.fennozo.ematchbiz.db.DbUtil;
import com.fennozo.ematchbiz.model.BizPhoto;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.ConstantUtil;
import com.fennozo.ematchbiz.util.SystemConfig;

import java.util.ArrayList;
import java.util.List;

public class UploadBizService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private int count;
	private SharedPreferences shared;

	@Override
	public void onCreate() {

		super.onCreate();

		shared = super.getSharedPreferences("ematch_shared", MODE_PRIVATE);

		SharedPreferences.Editor sharedEditor = shared.edit();
		// Cleared before the worker starts so code reading the flag sees an upload in progress.
		sharedEditor.putBoolean("uploadImageFlag", false);
		sharedEditor.commit();

		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("myDebug", "myFirstDebugMsg");
				// Starts from the row count of the whole table, not only rows with operaFlag A,
				// and drops by one per successful upload.
				count = DbUtil.getCount(UploadBizService.this.getApplicationContext(), ConstantUtil.LOCAL_BIZ_TABLE_NAME);
				DatabaseHelper dbHelper = new DatabaseHelper(UploadBizService.this, ConstantUtil.LOCAL_DATABASE_NAME);
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				Cursor cursor = db.query(ConstantUtil.LOCAL_BIZ_TABLE_NAME, new String[]{"operaFlag", "bpid", "bid", "id", "photoBuff", "_id"}, "operaFlag=?", new String[]{"A"}, null, null, null);

				while (cursor.moveToNext()) {
					// A one-item list per row makes each photo its own request, so one failure
					// leaves later rows untouched.
					List<BizPhoto> bizList = new ArrayList<BizPhoto>();
					BizPhoto bizPhoto = new BizPhoto();

					String bpid = cursor.getString(cursor.getColumnIndex("bpid"));
					bizPhoto.setBpid(bpid);
					String bid = cursor.getString(cursor.getColumnIndex("bid"));
					bizPhoto.setBid(bid);
					String id = cursor.getString(cursor.getColumnIndex("id"));
					// A non-numeric id throws NumberFormatException on this thread, which nothing
					// here catches.
					bizPhoto.setIndex(Integer.parseInt(id));
					bizPhoto.setPhotoBuff(cursor.getString(cursor.getColumnIndex("photoBuff")));
					bizPhoto.setOperaFlag("A");

					bizList.add(bizPhoto);

					String res = PhotoService.addPhotos("BPS", BizService.genAddBizPhotosXml(bizList));

					if ("fail".equals(res)) {
						AlertMsg.ToastShort(UploadBizService.this.getApplicationContext(), "上传失败");
						// Stops at the first fail reply; that row and all after it stay in the
						// table for a later run.
						break;
					} else {
						count--;
						// 62: remaining image count update
						if (SystemConfig.handler != null) {
							SystemConfig.handler.sendMessage(SystemConfig.handler.obtainMessage(62, count));
						}
						// Deleted only after the server accepted it, so a later run does not send
						// it again.
						dbHelper.getWritableDatabase().delete(ConstantUtil.LOCAL_BIZ_TABLE_NAME, "_id=?", new String[]{cursor.getString(cursor.getColumnIndex("_id"))});
					}
				}

				SharedPreferences.Editor sharedEditor = shared.edit();
				// Set true whether the loop ended normally or on a failure.
				sharedEditor.putBoolean("uploadImageFlag", true);
				sharedEditor.commit();

				// 61: upload finished
				if (SystemConfig.handler != null) {
					SystemConfig.handler.sendEmptyMessage(61);
				}

				UploadBizService.this.stopSelf();
			}

		}).start();

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
