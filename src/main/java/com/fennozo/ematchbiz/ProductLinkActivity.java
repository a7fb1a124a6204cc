/*
 * Lets the user pick one product name, either by typing into an auto-complete field or by tapping
 * the full list, and returns it to the caller as the "proName" extra with RESULT_OK.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fennozo.ematchbiz.bean.SearchTextView;

/**
 * 选择所属商品页面
 */
public class ProductLinkActivity extends Activity {

	private ArrayAdapter<String> nameAdapter;
	private String[] productNames;
	private SearchTextView auto;
	private ListView lvProductList;
	private String proName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product_link);
		// The names come from the "productNames" extra, and one ArrayAdapter feeds both the
		// suggestions and the list.
		productNames = this.getIntent().getStringArrayExtra("productNames");
		nameAdapter = new ArrayAdapter<String>(ProductLinkActivity.this,
				android.R.layout.simple_dropdown_item_1line, productNames);
		setUpView();
	}

	/**
	 * 页面控件设置
	 */
	private void setUpView() {
		auto = (SearchTextView) findViewById(R.id.autoComplete);
		auto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// After a suggestion is chosen the field holds its text, so the name is read from
				// the field rather than by position.
				proName = auto.getText().toString();
				sendValue();
			}
		});
		auto.setAdapter(nameAdapter);

		lvProductList = (ListView) findViewById(R.id.lvProductList);
		lvProductList.setAdapter(nameAdapter);
		lvProductList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping a row reads the name straight from the shared adapter.
				proName = nameAdapter.getItem(position);
				sendValue();
			}
		});
	}

	/**
	 * Closing without setResult leaves the caller with RESULT_CANCELED.
	 */
	public void back(View v) {
		finish();
	}

	public void sendValue() {
		Intent i = new Intent();
		i.putExtra("proName", proName);
		setResult(RESULT_OK, i);
		finish();
	}
}
