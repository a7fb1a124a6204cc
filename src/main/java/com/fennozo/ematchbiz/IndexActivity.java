/*
 * Opens the guide screen on first use and the logo screen otherwise, then closes itself.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class IndexActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 根据sharedsPreferences判断是否第一次使用，是，则进入引导页，否则，进入登录页
		SharedPreferences shared = super.getSharedPreferences("ematch_shared",
				Activity.MODE_PRIVATE);
		// firstUsed defaults to true, so the guide opens whenever no flag is stored; nothing here
		// writes it.
		boolean isFirstUsed = shared.getBoolean("firstUsed", true);
		if (isFirstUsed) {
			startActivity(new Intent(this, GuideActivity.class));
		} else {
			startActivity(new Intent(this, LogoActivity.class));
		}
		finish();
	}
}
