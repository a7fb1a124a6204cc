/*
 * Confirms consumption of one order. It loads the order named by the oid extra, shows its product
 * and coupon, lets the merchant edit the original price, and recomputes the discounted price while
 * they type. Loading and submitting run on background threads that report to handler with message
 * 63 (loaded), 3 (error) or 64 (submit reply). GoBack always returns ORDER_REFRESH together with a
 * canChange flag, which becomes true only after a submit reply that contains success.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennozo.ematchbiz.model.Order;
import com.fennozo.ematchbiz.model.OrderItem;
import com.fennozo.ematchbiz.service.ShoppingService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.util.ArrayList;
import java.util.List;

public class OrderConsumeActivity extends Activity{
	private TextView txtOrderId;
	private TextView txtOrderName;
	private TextView txtOrderCouponName;
	private TextView txtOrderCouponType;
	private TextView txtOrderCouponValue;
	private EditText edOrderOldPrice;
	private TextView txtOrderNewPrice;
	private TextView txtOrderComment;
	private ProgressBar loadingBar;
	private TextView txtOrderQty;
	
	private String oid = "";
	private Order order;
	
	private String couponType = "";
	/**
	 * For D coupons this is a multiplier and for V coupons an amount subtracted; other types leave
	 * the price unchanged.
	 */
	private float couponValue = 0.0f;
	
	/**
	 * Written on the main thread by getNewPrice and read by the submit thread.
	 */
	float newPrice = 0.0f;
	float proPrice = 0.0f;
	
	/**
	 * Tells the caller whether the order changed; it is set only after a successful submit.
	 */
	private boolean canChange = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_consume);
		
		SetUpView();
		SetValue();
	}
	
	public void back(View v){
		GoBack();
	}
	
	private void GoBack(){
		Intent intent = getIntent();
		intent.putExtra("canChange", canChange);
		// The same result code is sent whether or not anything changed, so the caller has to read
		// canChange.
		setResult(OrderManagerActivity.ORDER_REFRESH,intent);
		finish();
	}

	protected void SetOrderValue() {
		txtOrderId.setText(order.getOid());
		txtOrderComment.setText(order.getMessage());
		// Items without a coupon id fill the product fields, while items with one fill the coupon
		// fields and set couponType and couponValue. If several items are of one kind, the last
		// one wins.
		for(OrderItem item : order.getOrderItems()){
			if(item.getCid()==null || ValidateUtil.isEmpty(item.getCid())){
				txtOrderName.setText(item.getProName());
				// Setting this text fires the watcher, so getNewPrice runs here possibly before a
				// later coupon item sets couponType. The explicit call after the loop recomputes
				// with the final coupon.
				edOrderOldPrice.setText(item.getProPrice()+"");
				
				txtOrderQty.setText(item.getQty()+"");
			}
			else{
				txtOrderCouponName.setText(item.getCouponName());
				couponType = item.getCouponType();
				couponValue = item.getCouponValue();
				txtOrderCouponType.setText(getCouponTypeStr(item.getCouponType()));
				txtOrderCouponValue.setText(item.getCouponValue()+"");
			}
		}
		
		getNewPrice();
	}
	
	private String getCouponTypeStr(String type){
		String str = "";
		// Throws if type is null; any code other than D, V or F gets the last label.
		if(type.equals("D")){
			str = "折扣券";
		}else if(type.equals("V")){
			str = "代金券";
		}else if(type.equals("F")){
			str = "免费券";
		}else{
			str = "换购券";
		}
		
		return str;
	}
	
	private void SetValue(){
		oid = this.getIntent().getStringExtra("oid");
    	new Thread(new Runnable() {
			@Override
			public void run() {
				// An empty oid is reported with the same message 3 as a failed load.
				if(ValidateUtil.isEmpty(oid)){
		    		handler.sendEmptyMessage(3);
		    		return;
		    	}
				
				order = ShoppingService.getUserOrderListByOid(oid);
				if(order == null){
					handler.sendEmptyMessage(3);
					return;
				}
				
		    	handler.sendEmptyMessage(63);
			}
		}).start();
	}
	
	private Handler handler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		
			// order loaded
			case 63:
				loadingBar.setVisibility(View.GONE);
				SetOrderValue();
				
				break;

			// server error
			case 3:
				loadingBar.setVisibility(View.GONE);
				Toast.makeText(OrderConsumeActivity.this, getResources().getString(R.string.conn_server_timed_out), Toast.LENGTH_SHORT).show();
				break;
				
			// submit result
			case 64:
				String res = (String)msg.obj;
				// res is never null here, because a null reply is posted as 3. success is matched
				// anywhere in the reply, but fail only as the whole string.
				if(res.contains("success")){
					AlertMsg.ToastLong(OrderConsumeActivity.this,
							getString(R.string.order_success));
				
					canChange = true;
					
					GoBack();
				}else if("fail".equals(res)){
					AlertMsg.ToastLong(OrderConsumeActivity.this,
							getString(R.string.order_fail));
				}else{
					AlertMsg.ToastLong(OrderConsumeActivity.this,
							getString(R.string.system_error));
				}
				
				break;
				
			default:
				break;
    		}
    	}
    };
	
    private void SetUpView(){
    	txtOrderId = (TextView)findViewById(R.id.order_id);
    	txtOrderName = (TextView)findViewById(R.id.order_name);
    	txtOrderCouponName = (TextView)findViewById(R.id.order_coupon_name);
    	txtOrderCouponType = (TextView)findViewById(R.id.order_coupon_type);
    	txtOrderCouponValue = (TextView)findViewById(R.id.order_coupon_value);
    	edOrderOldPrice = (EditText)findViewById(R.id.order_price_ed);
    	txtOrderNewPrice = (TextView)findViewById(R.id.order_price_txt);
    	txtOrderComment = (TextView)findViewById(R.id.order_comment);
    	loadingBar = (ProgressBar)findViewById(R.id.progressBar);
    	txtOrderQty = (TextView)findViewById(R.id.order_qty);
    	
    	// The watcher field is initialised during construction, so it is already non-null when
    	// onCreate reaches this line.
    	edOrderOldPrice.addTextChangedListener(watcher);
    }
    
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			getNewPrice();
		}
	};
	
	/**
	 * Price 100 with a D coupon of 0.8 gives 80.0, and with a V coupon of 30 gives 70.0. A V
	 * coupon of 120 gives -20, which is shown as 0.0 but stays negative in newPrice until submit
	 * clamps it. Text that does not parse, such as a lone decimal point, counts as empty and
	 * zeroes both prices.
	 */
	private void getNewPrice(){
		String value = edOrderOldPrice.getText().toString();
		try{
			proPrice = Float.valueOf(value);
		}catch(NumberFormatException e){
			value = "";//空的或不完整的数字（如只有小数点）都按没有输入
		}
		if(ValidateUtil.isEmpty(value)){
			proPrice = 0.0f;
			newPrice = 0.0f;
			txtOrderNewPrice.setText("0.0");
		}else{
			System.out.println("+++++++couponType+++++"+couponType);
			// couponType starts as "", so until a coupon item is read the price passes through
			// unchanged.
			if(couponType.equals("D")){
				newPrice = proPrice*couponValue;
			}else if(couponType.equals("V")){
				newPrice = proPrice-couponValue;
			}else{
				newPrice = proPrice;
			}
			
			if(newPrice<0){
				txtOrderNewPrice.setText("0.0");
			}else{
				txtOrderNewPrice.setText(newPrice+"");
			}
		}
	}
	
	/**
	 * Ignored until the order has loaded. The thread writes both prices into the loaded order,
	 * wraps it in a one-element list, serialises it with genOrderListXml and sends it. A null
	 * reply is posted as 3, and any other reply as 64 with its text.
	 */
	public void submit(View v){
		if(order == null)//订单还没加载成功
			return;
		final List<Order> orders = new ArrayList<Order>();
		new Thread(new Runnable(){

			@Override
			public void run() {
				if(newPrice<0)
					newPrice = 0;
				
				order.setPrice(newPrice);
				order.setOrgPrice(proPrice);
				
				orders.add(order);
				
				String res = ShoppingService.submitUpdateConfirmOrder(ShoppingService.genOrderListXml(orders));
	    		if(res == null)
	    			handler.sendMessage(handler.obtainMessage(3,null));
	    		else
	    			handler.sendMessage(handler.obtainMessage(64,res));
			}}).start();
	}
}
