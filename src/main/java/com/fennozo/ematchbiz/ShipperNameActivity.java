/*
 * Fetches the list of shipping companies from the server and returns the one the user taps to the
 * calling screen. onCreate starts a worker thread that fills shippers and then posts what 11. The
 * handler builds shipNames from it and, if any names exist, creates one adapter and wires it to
 * both the search box and the list through setUpView. A tap in either view maps the chosen name
 * back to its Shipper, and sendValue returns that Shipper's code, name and id with RESULT_OK.
 * Without a network connection, only a toast appears and no list is loaded.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fennozo.ematchbiz.bean.SearchTextView;
import com.fennozo.ematchbiz.model.Shipper;
import com.fennozo.ematchbiz.service.ShoppingService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

public class ShipperNameActivity extends Activity {

	private SearchTextView autoComplete;
	private String shipperCode, shipperName;
	private int shipperid;
	private ArrayAdapter<String> nameAdapter;
	private ProgressDialog pd;
	private List<Shipper> shippers;
	private List<String> shipNames;
	private ListView lvShipperName;

	/**
	 * what 11 is posted whether the fetch succeeded or not. A null or empty shippers list leads to
	 * the "no companies" toast, and no adapter is set.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 连接服务器超时
			case 3:
				if (pd != null) {
					pd.dismiss();
				}
				AlertMsg.ToastLong(ShipperNameActivity.this,
						getString(R.string.link_server_timeout));
				finish();
				break;

			// 物流公司列表加载完成
			case 11:
				if (pd != null) {
					pd.dismiss();
				}
				// shipNames follows shippers index by index, so a picked name's index in shipNames
				// maps back to the same Shipper.
				shipNames = new ArrayList<String>();
				if (shippers != null && shippers.size() > 0) {
					for (int i = 0; i < shippers.size(); i++) {
						shipNames.add(shippers.get(i).getShipperName());
					}
				}
				if (shipNames == null || shipNames.size() == 0) {
					AlertMsg.ToastLong(ShipperNameActivity.this, "没有可选的物流公司");
				} else {
					// Both views share this one adapter, so text typed into the search box also
					// filters the list below it.
					nameAdapter = new ArrayAdapter<String>(
							ShipperNameActivity.this,
							android.R.layout.simple_dropdown_item_1line,
							shipNames);
					setUpView();
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shipper_name);

		if (!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		} else {
			// The last argument makes the dialog cancelable; cancelling it does not stop the fetch
			// thread, whose message still arrives.
			pd = ProgressDialog.show(ShipperNameActivity.this, null,
					"正在加载物流公司列表...", true, true);
			new Thread(new Runnable() {

				@Override
				public void run() {
					// shippers is written on this thread and read by the handler only after
					// message 11 is posted.
					shippers = ShoppingService.getAllShipper();
					handler.sendEmptyMessage(11);
				}
			}).start();
		}
	}

	private void setUpView() {
		autoComplete = (SearchTextView) findViewById(R.id.autoComplete);
		autoComplete.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 输入过滤后列表只剩匹配项，按名称找回在全部物流公司中的位置
				position = shipNames.indexOf(parent.getItemAtPosition(position));
				shipperCode = shippers.get(position).getShipperCode();
				shipperName = shippers.get(position).getShipperName();
				shipperid = shippers.get(position).getShipperid();
				sendValue();
			}
		});
		autoComplete.setAdapter(nameAdapter);
		lvShipperName = (ListView) findViewById(R.id.lvShipperName);
		lvShipperName.setAdapter(nameAdapter);
		lvShipperName.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 输入过滤后列表只剩匹配项，按名称找回在全部物流公司中的位置
				position = shipNames.indexOf(parent.getItemAtPosition(position));
				shipperCode = shippers.get(position).getShipperCode();
				shipperName = shippers.get(position).getShipperName();
				shipperid = shippers.get(position).getShipperid();
				sendValue();
			}
		});
	}

	/**
	 * 返回键的单击事件
	 * 
	 * @param v
	 */
	public void back(View v) {
		finish();
	}

	/**
	 * ShipGoodsActivity reads the "shipperid" and "shipperName" extras, so those keys must stay in
	 * step with it.
	 */
	public void sendValue() {
		System.out.println("shipperid=" + shipperid + "shipperCode="
				+ shipperCode);
		Intent intent = new Intent();
		intent.putExtra("shipperCode", shipperCode);
		intent.putExtra("shipperName", shipperName);
		intent.putExtra("shipperid", shipperid);
		setResult(RESULT_OK, intent);
		finish();
	}
}
