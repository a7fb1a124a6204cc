package com.fennozo.ematchbiz.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.fennozo.ematchbiz.OrderConsumeActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * For push types 9 and 11, opens OrderConsumeActivity with the pushed "id" passed as "oid". Every
 * other type, and a push without extra fields, is ignored.
 */
public class JpushOrderReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("11111");
		Bundle bu = intent.getExtras();
		// 推送附加字段
		String message = bu == null ? null : bu.getString(JPushInterface.EXTRA_EXTRA);
		if (message == null) {
			return;// 没有附加字段，不是订单推送
		}
		Log.i("JpushOrderReceiver", message);
		try {
			JSONObject jsonOb = new JSONObject(message);
			int type = jsonOb.getInt("type");
			switch (type) {
			case 9:
				Intent in1 = new Intent(context, OrderConsumeActivity.class);
				in1.putExtra("oid", jsonOb.getString("id"));
				// A receiver's context is not an Activity, so starting an activity from it needs
				// NEW_TASK.
				in1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(in1);
				break;
			case 11:
				Intent orderIn = new Intent(context, OrderConsumeActivity.class);
				orderIn.putExtra("oid", jsonOb.getString("id"));
				orderIn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(orderIn);
				break;
			default:
				break;
			}
			
		} catch (JSONException e) {
			// If the extra is malformed or lacks "type" or "id", the error is only logged and no
			// screen opens.
			e.printStackTrace();
		}

	}
}
