/*
 * Creates three photo tables named in ConstantUtil, each with an autoincrement _id, owner ids as
 * text, an integer id, and photoBuff and operaFlag as text. onCreate runs when the database file
 * is first created. Opening it with a higher version runs onUpgrade, which drops and recreates all
 * three tables.
 */
package com.fennozo.ematchbiz.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennozo.ematchbiz.util.ConstantUtil;

/**
 * 本地数据库帮助类：保存待上传的商家、商品、优惠券照片
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Opens the database at ConstantUtil.LOCAL_DATABASE_VERSION, the same version the photo screens
	 * pass to the other constructor.
	 */
	public DatabaseHelper(Context context, String name) {
		this(context, name, ConstantUtil.LOCAL_DATABASE_VERSION);
	}

	public DatabaseHelper(Context context, String name, int version) {
		// A null factory means the default cursors are used.
		super(context, name, null, version);
	}

	// 创建照片表；id 是照片的序号，不是行主键
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + ConstantUtil.LOCAL_BIZ_TABLE_NAME
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, bpid TEXT, bid TEXT, id INTEGER,"
				+ " photoBuff TEXT, operaFlag TEXT)");
		db.execSQL("CREATE TABLE " + ConstantUtil.LOCAL_PRODUCT_TABLE_NAME
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ppid TEXT, bid TEXT, pid TEXT, id INTEGER,"
				+ " photoBuff TEXT, operaFlag TEXT)");
		db.execSQL("CREATE TABLE " + ConstantUtil.LOCAL_COUPON_TABLE_NAME
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, cpid TEXT, bid TEXT, cid TEXT, id INTEGER,"
				+ " photoBuff TEXT, operaFlag TEXT)");
	}

	// 升级时删除旧表后重建，未上传的照片随之丢弃
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// IF EXISTS lets the upgrade run even when a table is absent. A lower version is not
		// handled here, and SQLiteOpenHelper's default downgrade throws.
		db.execSQL("DROP TABLE IF EXISTS " + ConstantUtil.LOCAL_BIZ_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + ConstantUtil.LOCAL_PRODUCT_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + ConstantUtil.LOCAL_COUPON_TABLE_NAME);
		onCreate(db);
	}
}
