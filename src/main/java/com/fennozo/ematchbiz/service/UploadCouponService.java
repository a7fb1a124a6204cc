/*
 * Uploads locally queued coupon photos to the server in the background and removes each row from
 * the local coupon table once the server accepts it. onCreate first sets the shared
 * "uploadImageFlag" preference to false. It then starts a worker thread that reads every row whose
 * operaFlag is "A", wraps it in a one-item list, builds XML with CouponService and posts it
 * through PhotoService under "CPS". After each upload the worker sends the remaining count to
 * SystemConfig.handler. When the loop ends it sets the flag back to true, sends message 61 and
 * stops the service.
 */
package com.fennozo.ematchbiz.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.util.Log;

import com.fennozo.ematchbiz.db.DatabaseHelper;
import com.fennozo.ematchbiz.db.DbUtil;
import com.fennozo.ematchbiz.model.CouponPhoto;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.ConstantUtil;
import com.fennozo.ematchbiz.util.SystemConfig;

import java.util.ArrayList;
import java.util.List;

public class UploadCouponService extends Service {

	/**
	 * Assigned in onCreate before the worker starts, and used again by the worker when it
	 * finishes.
	 */
	private SharedPreferences shared;
	/**
	 * Starts at what DbUtil.getCount gives for the coupon table and drops by one after each
	 * accepted upload. Only the worker thread writes it.
	 */
	private int count;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void onCreate() {
		super.onCreate();
		
		shared = super.getSharedPreferences("ematch_shared", Context.MODE_PRIVATE);
		Editor editor = shared.edit();
		// Stays false while the pass runs; the worker sets it back to true at the end, even if the
		// loop stopped on a failure.
		editor.putBoolean("uploadImageFlag", false);
		editor.commit();

		// The database and network work run here, so onCreate returns at once.
		new Thread(new Runnable() {
			public void run() {
				Log.d("myDebug","myFirstDebugMsg");
				count = DbUtil.getCount(getApplicationContext(), ConstantUtil.LOCAL_COUPON_TABLE_NAME);
				DatabaseHelper databaseHelper = new DatabaseHelper(UploadCouponService.this, ConstantUtil.LOCAL_DATABASE_NAME);
				SQLiteDatabase db = databaseHelper.getReadableDatabase();
				Cursor cursor = db.query(ConstantUtil.LOCAL_COUPON_TABLE_NAME, new String[]{"operaFlag", "cpid", "bid", "cid", "id", "photoBuff", "_id"}, "operaFlag=?", new String[]{"A"}, null, null, null);
				while (cursor.moveToNext()) {
					List<CouponPhoto> photoList = new ArrayList<CouponPhoto>();
					CouponPhoto photo = new CouponPhoto();
					String cpid = cursor.getString(cursor.getColumnIndex("cpid"));
					photo.setCpid(cpid);
					String bid = cursor.getString(cursor.getColumnIndex("bid"));
					photo.setCid(cursor.getString(cursor.getColumnIndex("cid")));
					String id = cursor.getString(cursor.getColumnIndex("id"));
					// Integer.parseInt needs id to be a decimal integer string; any other value
					// throws NumberFormatException out of run.
					photo.setIndex(Integer.parseInt(id));
					photo.setPhotoBuff(cursor.getString(cursor.getColumnIndex("photoBuff")));
					photo.setOperaFlag("A");
					photoList.add(photo);
					String photoxml = CouponService.genAddCouponPhotosXml(bid,
							photoList);
					String msg = PhotoService.addPhotos("CPS", photoxml);
					// A "fail" reply ends the loop at this row, so this row and all later ones
					// stay in the table for a later pass.
					if ("fail".equals(msg)) {
						AlertMsg.ToastShort(getApplicationContext(), "上传失败");
						break;
					}
					count--;
					if (SystemConfig.handler != null) {
						// Message 62 carries the new count, so a table count of 3 gives 2, 1, 0
						// across three successful uploads.
						SystemConfig.handler.sendMessage(SystemConfig.handler.obtainMessage(62, count));
					}
					// The row is deleted by _id only after its upload succeeds, which keeps unsent
					// rows queued.
					databaseHelper.getWritableDatabase().delete(ConstantUtil.LOCAL_COUPON_TABLE_NAME, "_id=?", new String[]{cursor.getString(cursor.getColumnIndex("_id"))});
				}
				Editor editor = shared.edit();
				editor.putBoolean("uploadImageFlag", true);
				editor.commit();
				if (SystemConfig.handler != null) {
					SystemConfig.handler.sendEmptyMessage(61);
				}
				UploadCouponService.this.stopSelf();
			}
		}).start();
	}

	/**
	 * Uploading starts only from onCreate, so startService calls made while this instance is alive
	 * do not start another pass.
	 */
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	public void onDestroy() {
		super.onDestroy();
	}
	
}
