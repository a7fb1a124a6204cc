/*
 * Hosts five tabs. Each tab has an inflated indicator view labelled from string resources and its
 * own activity as content, and the label text doubles as the tab tag. The starting tab comes from
 * the "index" extra, which LoginActivity sets to 0. With no extras the first tab is shown. The
 * logged-in id is read from the shared preferences at the end.
 */
package com.fennozo.ematchbiz;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

public class MainActivity extends TabActivity {
	private TabHost tabHost;
	private SharedPreferences shared;
	private String bid;
	/**
	 * A global flag shared with LoginActivity, which resets it to 0 after every successful login.
	 */
	public static int choseServerFrist = 0;
	
	static final String regularEx="|";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabhost);
		shared = super.getSharedPreferences("ematch_shared", Context.MODE_PRIVATE);
		tabHost = getTabHost();
		
		final String PRODUCT = getString(R.string.product);
		final String COUPON = getString(R.string.coupon);
		final String SERVICE = getString(R.string.service);
		final String ACCOUNT = getString(R.string.account);
		final String MORE = getString(R.string.more);
		
		View tab1 = View.inflate(this, R.layout.tab1, null);
		((TextView) tab1.findViewById(R.id.tab_text11)).setText(PRODUCT);
		TabSpec spec1 = tabHost.newTabSpec(PRODUCT).setIndicator(tab1)
				.setContent(new Intent(this,Product1Activity.class));
		tabHost.addTab(spec1);
		
		View tab2 = View.inflate(this, R.layout.tab2, null);
		((TextView)tab2.findViewById(R.id.tab_text2)).setText(COUPON);
		TabSpec spec2 = tabHost.newTabSpec(COUPON).setIndicator(tab2)
				.setContent(new Intent(this,Coupon1Activity.class));
		tabHost.addTab(spec2);
		
		View tab3 = View.inflate(this, R.layout.tab3, null);
		((TextView) tab3.findViewById(R.id.tab_text3)).setText(SERVICE);
		TabSpec spec3 = tabHost.newTabSpec(SERVICE).setIndicator(tab3)
				.setContent(new Intent(this,ServiceActivity.class));
		tabHost.addTab(spec3);
		
		View tab4 = View.inflate(this, R.layout.tab4, null);
		((TextView) tab4.findViewById(R.id.tab_text4)).setText(ACCOUNT);
		TabSpec spec4 = tabHost.newTabSpec(ACCOUNT).setIndicator(tab4)
				.setContent(new Intent(this,AccountActivity.class));
		tabHost.addTab(spec4);
		
		View tab5 = View.inflate(this, R.layout.tab5, null);
		((TextView) tab5.findViewById(R.id.tab_text5)).setText(MORE);
		TabSpec spec5 = tabHost.newTabSpec(MORE).setIndicator(tab5)
				.setContent(new Intent(this,MoreActivity.class));
		tabHost.addTab(spec5);

		Bundle b = this.getIntent().getExtras();
		if(b != null){
			// getInt gives 0 when extras exist but lack "index", so the first tab is the default
			// here too.
			int index = b.getInt("index");
			tabHost.setCurrentTab(index);
		}else{
			tabHost.setCurrentTab(0);
		}
		
		// Stays null when no login id is stored.
		bid = shared.getString("loginUserId", null);
	}
}
