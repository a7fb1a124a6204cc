/*
 * Shows the shipping details and tracking messages of an order handed over by the previous screen.
 * onCreate binds the views, reads the order from the intent extras, then setValues shows the order
 * id and calls getShipperInfo. A worker thread loads the shipper and posts message 11; the
 * handler, on the main thread, then shows the loading header and calls getExpressInfo. That method
 * queries tracking data on another thread and posts 1 with the message list, or 3 on failure. The
 * order and shipper fields are shared between these threads and the handler, and the refresh
 * button restarts the same chain from the shipper lookup.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennozo.ematchbiz.adapter.ExpressMsgAdapter;
import com.fennozo.ematchbiz.adapter.MyListView;
import com.fennozo.ematchbiz.model.KuaiDiAiCha;
import com.fennozo.ematchbiz.model.KuaiDiMessage;
import com.fennozo.ematchbiz.model.Order;
import com.fennozo.ematchbiz.model.Shipper;
import com.fennozo.ematchbiz.service.ExpressService;
import com.fennozo.ematchbiz.service.ShoppingService;
import com.fennozo.ematchbiz.util.AlertMsg;

import java.util.List;

public class ExpressDetailActivity extends Activity{
	/**
	 * Static, so it holds the view of whichever instance ran initView last; handler case 1 sets
	 * its text for the empty and failure panels.
	 */
	public static TextView tvLoadFail;
	private TextView orderNo;
	private TextView tvShipperName;
	private TextView tvShipno;
	private SharedPreferences shared;
	private MyListView expressList;
	private ProgressBar progressBar;
	private LinearLayout headLoading;// 加载数据头
	private LinearLayout loadingFail; // 加载失败
	private Order order;
	private Shipper shipper;
	private ExpressMsgAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.express_detail);
		initView();
		requstParameter();
		shared = super.getSharedPreferences("ematch_shared", Activity.MODE_PRIVATE);
		setValues();
	}
	private void setValues(){
		// With no extras, or no "order" extra, order stays null, so only a toast appears and
		// nothing is loaded.
		if(null==order){
			AlertMsg.ToastLong(this,getString(R.string.para_is_error));
		}else{
			System.out.println("o=" + order);
			orderNo.setText(order.getOid());
			
			getShipperInfo();
		}
	}
	private void initView() {
		expressList=(MyListView)findViewById(R.id.expressList);
		headLoading = (LinearLayout)findViewById(R.id.headLoading);
		tvLoadFail=(TextView)findViewById(R.id.tvLoadFail);
		tvShipno=(TextView)findViewById(R.id.tvShipno);
		orderNo=(TextView)findViewById(R.id.orderNo);
		tvShipperName=(TextView)findViewById(R.id.tvShipperName);
		loadingFail=(LinearLayout)findViewById(R.id.loadingFail);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
	}
	//从上一个画面传来的订单
	private void requstParameter(){
		Bundle bundle=this.getIntent().getExtras();
		if(bundle!=null){
			// Expects an Order stored under "order"; toModifyShipInfo passes it on under the same
			// key.
			order=(Order)bundle.getSerializable("order");
			System.out.println(order);
		}
	}
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Codes: 11 means the shipper lookup finished, 1 carries the tracking list in obj, and
			// 3 means the shipper or the tracking query gave nothing.
			switch (msg.what) {
			// 快递信息加载完成
			case 1:
				@SuppressWarnings("unchecked")
				List<KuaiDiMessage> kuaiDiMessages = (List<KuaiDiMessage>) msg.obj;
				// shipper is non-null here, because getExpressInfo sends 1 only after finding a
				// shipper.
				tvShipperName.setText(shipper.getShipperName());
				tvShipno.setText(order.getShipno());
				// An empty list shows the failure panel with the empty-data text instead of the
				// list.
				if (kuaiDiMessages.size()<1) {
					tvLoadFail.setText(getString(R.string.data_load_empty));
					expressList.setVisibility(View.GONE);//控制显示
					headLoading.setVisibility(View.GONE);
					loadingFail.setVisibility(View.VISIBLE);
				}else{
					// Presets the failure text, because case 3 shows the same panel without
					// setting any text.
					tvLoadFail.setText(getString(R.string.data_load_fail));
					expressList.setVisibility(View.VISIBLE);//控制显示
					headLoading.setVisibility(View.GONE);
					loadingFail.setVisibility(View.GONE);
					adapter = new ExpressMsgAdapter(ExpressDetailActivity.this, kuaiDiMessages,R.layout.express_detail_item);
					expressList.setAdapter(adapter);
				}
				expressList.onRefreshComplete();
				break;
			case 3:
				expressList.onRefreshComplete();
				loadingFail.setVisibility(View.VISIBLE);
				headLoading.setVisibility(View.GONE);
				expressList.setVisibility(View.GONE);//控制显示
				AlertMsg.ToastLong(ExpressDetailActivity.this,getString(R.string.conn_server_timed_out));
				break;
			case 11:
				progressBar.setVisibility(View.GONE);
				headLoading.setVisibility(View.VISIBLE);
				loadingFail.setVisibility(View.GONE);
				expressList.setVisibility(View.GONE);//控制显示
				getExpressInfo();
				break;
			}
		}
	};
	
	private void getShipperInfo(){
		// A shipper id of 0 or below starts nothing, so the loading views stay as they were set,
		// for example the visible header after toRefresh.
		if(order.getShipperid()>0){
			new Thread(new Runnable() {
				@Override
				public void run() {
					// shipper may end up null here; getExpressInfo turns that into message 3
					// rather than querying.
					shipper=ShoppingService.getShipperById(order.getShipperid());
					handler.sendEmptyMessage(11);
				}
			}).start();
		}
	}
	
	private void getExpressInfo(){
		if(order.getShipperid()>0){
			new Thread(new Runnable() {
				@Override
				public void run() {
					KuaiDiAiCha kuaiDi=null;
					if(null!=shipper){
						kuaiDi=ExpressService.getKuaiDiService(
								shipper.getShipperCode(), 
								order.getShipno(), 
								KuaiDiAiCha.ORDER_DESC);
					}
					// Either a missing shipper or a null tracking reply is reported as message 3.
					if((null==kuaiDi)||(null==shipper)){
						handler.sendMessage(handler.obtainMessage(3, null));
					}else{
						// Case 1 casts obj to a list and calls size(), so getData() must return a
						// non-null list.
						handler.sendMessage(handler.obtainMessage
								(1, kuaiDi.getData()));
					}
				}
			}).start();
		}
	}
    /**
     * 跳转到修改快递记录信息
     */
    public void toModifyShipInfo(View v){
    	// shipper may still be null if the lookup failed or has not finished; finish() keeps this
    	// screen out of the back stack.
    	Intent intent = new Intent(this,ShipGoodsActivity.class);
    	intent.putExtra("order", order);
    	intent.putExtra("shipper", shipper);
    	startActivity(intent);
    	finish();
    }
    
    /**
     * 跳转到刷新快递信息
     */
    public void toRefresh(View v) {
    	// Shows only the loading header, then reloads starting from the shipper lookup, which in
    	// turn triggers the tracking query.
    	headLoading.setVisibility(View.VISIBLE);
    	loadingFail.setVisibility(View.GONE);
    	expressList.setVisibility(View.GONE);
    	getShipperInfo();
    }
    /**
     * Activity跳转
     */
    public void back(View v) {
    	finish();
    }
}
