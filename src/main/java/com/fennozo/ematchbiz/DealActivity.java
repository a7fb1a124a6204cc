/*
 * Shows the agreement layout without a title bar. back is public and takes a View so it can serve
 * as a click handler, and it only closes the screen.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * 注册协议
 */
public class DealActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deal);
	}

	public void back(View v) {
		finish();
	}

}
