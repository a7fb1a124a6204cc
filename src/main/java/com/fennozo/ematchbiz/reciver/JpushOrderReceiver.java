/*
 * Reacts to JPush broadcasts by reading the JSON in the push's extra field and, for order pushes,
 * starting the order-consume screen with the order id.
 */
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
		// This prints on every broadcast, before any check of the contents.
		System.out.println("11111");
		Bundle extras = intent.getExtras();
		// 推送附加字段
		String message = extras == null ? null : extras.getString(JPushInterface.EXTRA_EXTRA);
		// Both a missing Bundle and a missing extra field end up here, so the receiver returns
		// without doing anything.
		if (message == null) {
			return;// 没有附加字段，不是订单推送
		}
		Log.i("JpushOrderReceiver", message);
		try {
			JSONObject json = new JSONObject(message);
			// getInt throws JSONException when "type" is absent or not a number; the catch below
			// then only prints the trace.
			int type = json.getInt("type");
			switch (type) {
			case 9:
				Intent consumeIntent = new Intent(context, OrderConsumeActivity.class);
				// If "id" is missing, getString throws before startActivity, so no screen opens.
				consumeIntent.putExtra("oid", json.getString("id"));
				// A receiver's Context is not an Activity, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				consumeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(consumeIntent);
				break;
			case 11:
				Intent orderIn = new Intent(context, OrderConsumeActivity.class);
				orderIn.putExtra("oid", json.getString("id"));
				orderIn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(orderIn);
				break;
			default:
				break;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
