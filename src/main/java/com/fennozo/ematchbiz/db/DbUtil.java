/*
 * Static helpers that each build a new DatabaseHelper on the app's local database name and open it
 * for a single operation.
 */
package com.fennozo.ematchbiz.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fennozo.ematchbiz.util.ConstantUtil;

/**
 * 本地数据库操作工具类
 */
public class DbUtil {
    
    // 创建数据库
    public static void createLocalDb(Context context) {
        DatabaseHelper helper = new DatabaseHelper(context, ConstantUtil.LOCAL_DATABASE_NAME);
        // Only opens the database; the result is discarded, so the call is made for the effect of
        // opening it.
        helper.getReadableDatabase();
    }
    
    /**
     * 获取表的记录总条数
     */
    public static int getCount(Context context, String tableName) {
        int count = 0;
        DatabaseHelper helper = new DatabaseHelper(context, ConstantUtil.LOCAL_DATABASE_NAME);
        //打开数据库
        SQLiteDatabase sdb = helper.getReadableDatabase();
        // tableName is pasted into the SQL text, so it must be an existing table name; count(*)
        // always yields one row, so moveToFirst has a row to move to.
        Cursor cursor = sdb.rawQuery("select count(*)from " + tableName, null);
        cursor.moveToFirst();
        long cnt = cursor.getLong(0);
        // Narrows the long by way of a string; a count above Integer.MAX_VALUE throws
        // NumberFormatException.
        count = Integer.parseInt(cnt + "");
        cursor.close();
        return count;
    }
    
    /**
     * 根据operaFlag和表名删除记录
     */
    public static void deleteData(Context context, String operaFlag, String tableName) {
        DatabaseHelper helper = new DatabaseHelper(context, ConstantUtil.LOCAL_DATABASE_NAME);
        //打开数据库
        SQLiteDatabase sdb = helper.getWritableDatabase();
        // operaFlag is bound as a parameter, so only rows with exactly that value are deleted.
        sdb.delete(tableName, "operaFlag=?", new String[] {
            operaFlag
        });
    }
}
