/*
 * Lets a merchant publish copies of one coupon. The intent extras supply the coupon and its
 * counts, and a worker thread fetches the product's total stock and the coupon's remaining
 * issuable count; the handler then shows these and enables publishing. publishCoupon checks the
 * entered number against network state, loaded data and both limits, then sends the request on
 * another thread. For a coupon whose take type is "TAKE" it also asks the server to notify users.
 * Worker threads report back only through handler messages (11 loaded, 22 missing extras, 3
 * timeout, 15 publish result), which update views on the UI thread.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennozo.ematchbiz.model.Coupon;
import com.fennozo.ematchbiz.service.CouponService;
import com.fennozo.ematchbiz.service.ProductService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.ValidateUtil;

/**
 * 发布优惠券界面
 *
 */
public class CouponPublishActivity extends Activity {

	private String cid;
	private String couponName;
	private String pid;
	private String takeType;
	private int totalNum; 		//已发布
	private int confirmNum;  	//待确认数量
	private int usedNum; 		//已使用
	private int reserveNum; 	//目前还可发行的优惠券（发行失败后重试时不变）
	private int publishNum; 	//选择发布优惠券的个数
	private TextView tvCouponName,tvTotalNum,tvConfirmNum,tvUsedNum,tvReserveNum;
	private EditText etPublishNum;
	private ProgressBar progressBar;
	private SharedPreferences shared;
	private ProgressDialog pd;
	/**
	 * Product stock from the server; it stays 0 when the reply is not an integer.
	 */
	private int proTotalNum = 0;
	/**
	 * Set only by message 11; until then publishCoupon refuses to run.
	 */
	private boolean isLoadFinish = false;
	/**
	 * Passed as the day count to notifyCouponToUser for TAKE coupons.
	 */
	private int day = 5; 		//用户通知时间，5天

	/**
	 * Runs on the UI thread. Message 11 puts the remaining count into both the label and the
	 * input, so the default publish amount is everything left. Messages 22 and 3 hide the spinner
	 * and show an error toast. Message 15 carries the server's reply string.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				progressBar.setVisibility(View.GONE);
				tvReserveNum.setText(reserveNum+"");
				etPublishNum.setText(reserveNum+"");
				isLoadFinish = true;
				break;
			case 22:
				progressBar.setVisibility(View.GONE);
				AlertMsg.ToastLong(CouponPublishActivity.this, getString(R.string.link_server_error));
				break;
			case 3:
				if(pd != null)
					pd.dismiss();
				progressBar.setVisibility(View.GONE);
				AlertMsg.ToastLong(CouponPublishActivity.this, getString(R.string.link_server_timeout));
				break;
			case 15:
				if(pd != null)
					pd.dismiss();
				String res = (String) msg.obj;
				// Only the exact reply "success" counts. On it, static fields of
				// CouponInfoActivity and Coupon1Activity are set before this screen closes.
				if("success".equals(res)){
					AlertMsg.ToastLong(CouponPublishActivity.this, getString(R.string.pub_cou_success));
					CouponInfoActivity.publishSucess = true;
					Coupon1Activity.status = "NEW";
					CouponPublishActivity.this.finish();
				}else{
					AlertMsg.ToastLong(CouponPublishActivity.this, getString(R.string.pub_cou_fail));
				}
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题栏
		this.setContentView(R.layout.coupon_publish);
		setView();
		getParaAndInitView();
		if(!EmatchBizUtil.couponCache.exists()){
			EmatchBizUtil.couponCache.mkdirs();
		}
	}
	
	/**
	 * Reads the coupon fields from the intent extras and shows them, then loads the limits in the
	 * background. Without extras it posts message 22 but still carries on, leaving the strings
	 * null and the counts 0.
	 */
	private void getParaAndInitView() {
		Bundle bundle= this.getIntent().getExtras();
		if(bundle != null){
			cid = bundle.getString("cid"); 				//优惠券ID
			couponName = bundle.getString("couponName"); //优惠券名称
			totalNum = bundle.getInt("totalNum");  		//已发布
			confirmNum = bundle.getInt("confirmNum");  	// 待确认
			usedNum = bundle.getInt("usedNum");  		//已使用
			pid = bundle.getString("pid"); 				//产品ID
			takeType = bundle.getString("takeType"); 	//领取类型
		}else{
			handler.sendEmptyMessage(22);
		}
		tvCouponName.setText(couponName);
		tvTotalNum.setText(totalNum+"");
		tvConfirmNum.setText(confirmNum+"");
		tvUsedNum.setText(usedNum+"");
		new Thread(new Runnable(){
			public void run() {
				String num = ProductService.getProductTotalNumByPid(pid);
				// A null reply is reported as a timeout (message 3), and isLoadFinish stays false,
				// so publishing stays blocked.
				if(num == null){
					handler.sendMessage(handler.obtainMessage(3, null));
				}else{
					if(ValidateUtil.isInteger(num))
						proTotalNum = Integer.valueOf(num);
					// If the coupon lookup returns null, reserveNum keeps 0, and publishCoupon
					// then rejects any publish.
					Coupon coupon = CouponService.getCouponNumByCid(cid);
					if(coupon != null)
						reserveNum = coupon.getReserveNum(); //剩余可发行优惠券
					handler.sendMessage(handler.obtainMessage(11, num));
				}
			}}).start();
	}

	private void setView() {
		shared = super.getSharedPreferences("ematch_shared", MODE_PRIVATE);
		tvCouponName = (TextView)findViewById(R.id.tvCouponName2);
		tvTotalNum = (TextView)findViewById(R.id.tvTotalNum2);
		tvConfirmNum = (TextView)findViewById(R.id.tvConfirmNum2);
		tvUsedNum = (TextView)findViewById(R.id.tvUsedNum2);
		tvReserveNum = (TextView)findViewById(R.id.tvReserveNum2);
		etPublishNum = (EditText)findViewById(R.id.etPublishNum);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
	}
	
	/**
	 * Takes a View, matching a click callback. The checks run in order, and each failing one shows
	 * a toast and returns before any request is made.
	 */
	public void publishCoupon(View v) {
		if(!NetworkUtil.isNetworkConnected(this)){
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
			return;
		}
		if(!isLoadFinish){
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
			return;
		}
		if(ValidateUtil.isEmpty(etPublishNum.getText().toString())){
			AlertMsg.ToastLong(this, getString(R.string.has_no_coupon_num));
			return;
		}else{
			publishNum = Integer.valueOf(etPublishNum.getText().toString());
		}
		
		if(reserveNum == 0){
			AlertMsg.ToastLong(this, getString(R.string.has_no_public_coupon));
			return;
		}
		// Example: with 30 remaining and 40 entered, the toast shows the limit 30 and nothing is
		// sent.
		if(publishNum > reserveNum){
			AlertMsg.ToastLong(this, getString(R.string.public_num)+reserveNum+getString(R.string.coupon_unit));
			return;
		}
		// Applies only when the coupon is tied to a product (pid not empty, "null" or "0"). Copies
		// already issued, minus those remaining, plus the new ones must not exceed product stock.
		// Example: totalNum 50, reserveNum 30, publishNum 20 and proTotalNum 35 give 50 − 30 + 20
		// = 40 > 35, so the publish is refused.
		if(!ValidateUtil.isEmpty(pid) && !"null".equals(pid) && !"0".equals(pid) 
				&& (totalNum-reserveNum+publishNum) > proTotalNum){
			AlertMsg.ToastLong(this, getString(R.string.alert_mesg_public_num)+proTotalNum);
			return;
		}
		// The server receives what remains: 30 reserved minus 20 published sends 10. reserveNum
		// itself stays as loaded, so a retry after a failed request checks against it again.
		final int remainNum = reserveNum - publishNum;
		// A modal dialog that cannot be cancelled; message 15 or 3 dismisses it.
		pd = ProgressDialog.show(this, null, getString(R.string.do_publishing), true,false);
		new Thread(new Runnable(){
			public void run() {
				String res = CouponService.publishCoupon(cid, publishNum,remainNum);
				// Runs after the publish call whether or not that call succeeded.
				if("TAKE".equals(takeType)){
					//通知用户，属于后台逻辑，不用处理结果
					CouponService.notifyCouponToUser(cid,day);
				}
				
				// A null reply from publishCoupon becomes the timeout message.
				if(res == null)
					handler.sendMessage(handler.obtainMessage(3, null)); 
				else 
					handler.sendMessage(handler.obtainMessage(15, res));
			}
		}).start();
	}
	
	/**
	 * Writes refreshFlag = 1 to the shared "ematch_shared" preferences, the flag
	 * CouponSearchActivity.onResume reads to rerun its search.
	 */
	private void setRefreshTrue(){
		SharedPreferences.Editor ed = shared.edit();
		ed.putInt("refreshFlag", 1);
		ed.commit();
	}
	
	public void back(View v) {
		this.finish();
	}
}
