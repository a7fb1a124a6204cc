/*
 * Shows the merchant's coupon templates and, depending on the int "type" extra, either hands the
 * tapped template back to the calling screen or opens a creation screen with it. onCreate reads
 * the type and the "loginUserId" preference, then getTemplateList fetches on a worker thread and
 * posts message 1 (list) or 3 (null) to handler, which runs on the main thread and swaps between
 * the loading, failure and list views. Pull-to-refresh and a "refreshFlag" preference checked in
 * onResume both start the same fetch. The chosen template travels through the static
 * CouponCreate1Activity.templateCoupon field, not through the intent.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennozo.ematchbiz.adapter.MyListView;
import com.fennozo.ematchbiz.adapter.TemplateListAdapter;
import com.fennozo.ematchbiz.model.TemplateCoupon;
import com.fennozo.ematchbiz.service.TemplateCouponService;
import com.fennozo.ematchbiz.util.AlertMsg;

import java.util.List;

/**
 * 选择优惠券模板
 */
public class SelectTemplateActivity extends Activity {
	
	private TextView select_template;
	private SharedPreferences shared;
	private MyListView templateListView;
	private TemplateListAdapter adapter;
	private List<TemplateCoupon> templateCoupons;
	private String bid;
	private LinearLayout headLoading;
	private LinearLayout loadingFail;
	private View footer;
	private int type;
	private Button create_template;
	private boolean refresh = false;//是否需要刷新
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.template_list);
		Intent intent = getIntent();
		Bundle myBundle = intent.getExtras();
		if(myBundle != null) {
			// With no extras, type stays 0, so the create button stays visible and item clicks do
			// nothing.
			type = myBundle.getInt("type");
		}
		// type must already be read here because initView hides the create button when type is
		// 10000.
		initView();
		shared = super.getSharedPreferences("ematch_shared", Activity.MODE_PRIVATE);
		// bid may be null when no login id is stored; it is passed to the service unchanged.
		bid = shared.getString("loginUserId", null);
		//点击刷新时，重新抓数据
		templateListView.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh = true;
				getTemplateList();
			}
		});
		
		// Only the loading view shows until the first handler message arrives.
		headLoading.setVisibility(View.VISIBLE);
		loadingFail.setVisibility(View.GONE);
		templateListView.setVisibility(View.GONE);
		//得到初始化数据
		getTemplateList();
	}
	
	private void initView() {
		templateListView = (MyListView)findViewById(R.id.templateList);
		headLoading = (LinearLayout)findViewById(R.id.headLoading);
		loadingFail = (LinearLayout)findViewById(R.id.loadingFail);
		select_template = (TextView)findViewById(R.id.select_template);
		create_template = (Button)findViewById(R.id.create_template);
		if(type == 10000) {
			create_template.setVisibility(View.GONE);
		}
		//为ListView添加点击事件
		templateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int posi,
					long id) {
				if(type == 10000) {
					//返回选中的模板
					Intent data = new Intent();
					// The clicked position is one past the list index, so position 1 maps to
					// templateCoupons.get(0).
					CouponCreate1Activity.templateCoupon = templateCoupons.get(posi-1);
					data.putExtra("returned", true);
					// Result code 18 with "returned" marks a selection; back() uses 100 for
					// leaving without one.
					setResult(18, data);
					finish();
				} else if(type == 10001) {
					//跳转到模板优惠券的创建页面去
					Intent intent = new Intent(SelectTemplateActivity.this, CouponCreate1Activity.class);
					CouponCreate1Activity.templateCoupon = templateCoupons.get(posi-1);
					intent.putExtra("isMorC", 80001);
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * 获取优惠券的列表
	 */
	private void getTemplateList() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The service call runs off the main thread, and a null result is the only failure
				// signal.
				List<TemplateCoupon> templates = TemplateCouponService.getTempCoupDetailListByBid(bid);
				if(templates == null) {
					handler.sendEmptyMessage(3);
				} else {
					handler.sendMessage(handler.obtainMessage(1, templates));
				}
			}
		});
		thread.start();
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 1:
					//成功连接上服务器
					templateCoupons = (List<TemplateCoupon>)msg.obj;
					// Each successful load builds a new adapter over the new list instead of
					// changing the old one.
					adapter = new TemplateListAdapter(SelectTemplateActivity.this, templateCoupons);
					templateListView.setAdapter(adapter);
					// Both branches end the pull-to-refresh state so the list can be refreshed
					// again.
					templateListView.onRefreshComplete();
					templateListView.setVisibility(View.VISIBLE);
					headLoading.setVisibility(View.GONE);
					loadingFail.setVisibility(View.GONE);
					break;
				case 3:
					templateListView.onRefreshComplete();
					loadingFail.setVisibility(View.VISIBLE);//加载失败的显示
					headLoading.setVisibility(View.GONE);
					templateListView.setVisibility(View.GONE);
					AlertMsg.ToastLong(SelectTemplateActivity.this, getString(R.string.conn_server_timed_out));
					if(templateListView.getFooterViewsCount()>0) {
						templateListView.removeFooterView(footer);
					}
					break;
			}
		}
	};
	
	public void back(View v) {
		if(type == 10000) {
			setResult(100);
		}
		finish();
	}
	
	/**
	 * 跳转到新建模板界面上
	 * @param v
	 */
	public void createTemplate(View v) {
		Intent intent = new Intent(SelectTemplateActivity.this, CouponCreate1Activity.class);
		intent.putExtra("isMorC", 80000);
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// adapter is null until the first load answers, so the onResume that follows onCreate does
		// not start a second fetch.
		if(adapter != null) {
			int freshFlag = shared.getInt("refreshFlag", 0);
			if(freshFlag == 1) {
				refresh = true;
				getTemplateList();
				// This notifies the old adapter right away; the fresh list shows when message 1
				// installs a new adapter.
				adapter.notifyDataSetChanged();
				// Resetting the flag to 0 stops every later resume from reloading again.
				setNoFrash();
			}
		}
	}
	
	private void setNoFrash() {
		SharedPreferences.Editor editor = shared.edit();
		editor.putInt("refreshFlag", 0);
		editor.commit();
	}
}
