/*
 * Shows a merchant's coupons for one status tab in a pull-to-refresh list that loads pages of
 * seven on background threads. Each load calls CouponService off the main thread and posts the
 * result to the handler, which builds a new adapter for page one, appends later pages, shows the
 * failure panel or applies a delete. The static status field picks the tab and is read by every
 * query; tab buttons, the pull listener and flagged resumes all reload through getFirstPageCoupon.
 * totalNum and maxpage, taken from the server's count, bound scroll paging, and loadfinish holds
 * back a second page request while one is pending.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennozo.ematchbiz.adapter.CouponListAdapter;
import com.fennozo.ematchbiz.adapter.MyListView;
import com.fennozo.ematchbiz.model.Coupon;
import com.fennozo.ematchbiz.service.CouponService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.util.ArrayList;
import java.util.List;

public class Coupon1Activity extends Activity{

	/**
	 * Static, so the chosen tab outlives this activity instance; changeStatus sets it to ACTIVE,
	 * NEW, OPEN or COMPLETE.
	 */
	public static String status="ACTIVE";
	private Button newBtn,auditBtn,onlineBtn,offlineBtn;
	private CouponListAdapter adapter;
	private MyListView couponList;
	private LinearLayout headLoading,loadingFail;
	private List<Coupon> coupons;
	private View footer;
	private SharedPreferences shared;
	private String bid;
	private TextView tvLoadTip;
	/**
	 * number is the page size and maxpage is totalNum divided by it, rounded up; delPosition is
	 * the long-pressed list position, one past its index in coupons because position 0 is treated
	 * as the list header.
	 */
	private int totalNum=0, number=7, maxpage=0, delPosition;
	/**
	 * refresh is passed to CouponService on every query; once a pull, tab change or flagged resume
	 * sets it, it stays true.
	 */
	private boolean loadfinish=true,refresh=false;
	
	
	@Override
protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.couponlist1);
		initView();
		
		// The adapter is handed this directory as its cache, so it is created before any list
		// loads.
		if(!EmatchBizUtil.couponCache.exists()){
			EmatchBizUtil.couponCache.mkdirs();
		}
		
		shared = super.getSharedPreferences("ematch_shared", MODE_PRIVATE);
		// A null bid sends getFirstPageCoupon down its not-logged-in branch instead of querying.
		bid =shared.getString("loginUserId", null);
	
		
		couponList.setOnScrollListener(new ScrollListener());
		couponList.setonRefreshListener(new MyListView.OnRefreshListener(){
			public void onRefresh() {
				refresh=true;
				getFirstPageCoupon();
			}		
		});
		
		getFirstPageCoupon();
		// Clearing refreshFlag here keeps a flag left by another screen from causing a second load
		// in onResume.
		setNoFrash();
	}

	
	private void initView(){
		
		couponList=(MyListView)this.findViewById(R.id.couponList);
		headLoading=(LinearLayout)this.findViewById(R.id.headLoading);
		loadingFail=(LinearLayout)this.findViewById(R.id.loadingFail);
		footer=this.getLayoutInflater().inflate(R.layout.footer, null);
		
		newBtn=(Button)this.findViewById(R.id.newBtn);
		auditBtn=(Button)this.findViewById(R.id.auditBtn);
		onlineBtn=(Button)this.findViewById(R.id.onlineBtn);
		offlineBtn=(Button)this.findViewById(R.id.offlineBtn);
		tvLoadTip=(TextView)this.findViewById(R.id.tvLoadTip);
	}
	
	/**
	 * Built on the main thread, so its branches can touch views: 1 is a first page, 2 a later
	 * page, 3 a failed load, 24 a delete result. Every branch but the empty first page ends by
	 * reattaching the list listeners.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case 1:
				coupons=(List<Coupon>)msg.obj;
				if(ValidateUtil.isEmpty(coupons)){
					tvLoadTip.setText(getString(R.string.has_no_coupon_status));
					// An empty list replaces the result so the click and long-press bounds checks
					// see zero rows.
					coupons=new ArrayList<Coupon>();
					if(adapter!=null){
						adapter.notifyDataSetChanged();
					}
					couponList.setVisibility(View.GONE);
					headLoading.setVisibility(View.GONE);
					loadingFail.setVisibility(View.VISIBLE);
					return;
				}
				// The adapter wraps the very list held in coupons, which is what lets case 2
				// append to it.
				adapter=new CouponListAdapter(Coupon1Activity.this, coupons, R.layout.couponlist_item, EmatchBizUtil.couponCache);
				couponList.setAdapter(adapter);
				
				couponList.onRefreshComplete();
				couponList.setVisibility(View.VISIBLE);
				headLoading.setVisibility(View.GONE);
				loadingFail.setVisibility(View.GONE);
				break;
			case 2:
				// Pages are appended to the same list the adapter was built with, so
				// notifyDataSetChanged shows them. Reassigning coupons without a new adapter would
				// cut that link. A page that did not arrive comes as message 3.
				coupons.addAll((List<Coupon>)msg.obj);
				adapter.notifyDataSetChanged();
				if(couponList.getFooterViewsCount()>0)
					couponList.removeFooterView(footer);
				loadfinish=true;
				break;
			case 3:
				couponList.onRefreshComplete();	
				loadingFail.setVisibility(View.VISIBLE);
				headLoading.setVisibility(View.GONE);
				couponList.setVisibility(View.GONE);
				AlertMsg.ToastLong(Coupon1Activity.this,getString(R.string.conn_server_timed_out));
				// The footer is only present while a page load is pending, so loadfinish is reset
				// only in that case.
				if(couponList.getFooterViewsCount()>0){
					couponList.removeFooterView(footer);
					loadfinish=true;
				}
				break;
			case 24:
				String res=(String)msg.obj;
				if("success".equals(res)){
					AlertMsg.ToastLong(Coupon1Activity.this,getString(R.string.delete_success));
					// Example: with 15 coupons, deleting one leaves 14; 14 % 7 is 0, so maxpage
					// falls from 3 to 2.
					coupons.remove(delPosition-1);
					adapter.notifyDataSetChanged();
					totalNum=totalNum-1;
					if(totalNum%number==0)
						maxpage=totalNum/number;
					else
						maxpage=totalNum/number+1;
				}else
					AlertMsg.ToastLong(Coupon1Activity.this,getString(R.string.delete_fail));
				break;
			}
			initCouponListEvent();
		}
	};
	
	private void getFirstPageCoupon(){
		headLoading.setVisibility(View.VISIBLE);
		loadingFail.setVisibility(View.GONE);
		couponList.setVisibility(View.GONE);
		new Thread(new Runnable() {
			public void run() {
				try {
					if(bid!=null){
						
						// The count comes first; null means failure and sends message 3. A
						// non-numeric count throws in Integer.valueOf, is only printed below, and
						// the loading panel stays up.
						String numRes=CouponService.getCouponsNumByBidAndStatus(bid,status,refresh,Coupon1Activity.this);
						if(numRes==null)
							handler.sendMessage(handler.obtainMessage(3, null));
						else{
							totalNum=Integer.valueOf(numRes);
							// Pages are numbered from 1.
							List<Coupon> results = CouponService.getCouponsByBidAndStatus(1, number, bid, status,refresh,Coupon1Activity.this);
							// Rounds up: 15 coupons give 15 % 7 = 1, so maxpage = 15 / 7 + 1 = 3.
							if(totalNum%number==0)
								maxpage=totalNum/number;
							else
								maxpage=totalNum/number+1;
							handler.sendMessage(handler.obtainMessage(1, results));
						}
						
					}else
						// 界面只能在主线程更新
						runOnUiThread(new Runnable() {
							public void run() {
								headLoading.setVisibility(View.GONE);
								loadingFail.setVisibility(View.VISIBLE);
								AlertMsg.ToastShort(Coupon1Activity.this,getString(R.string.un_login));
							}
						});
					
				} catch (Exception e) {e.printStackTrace();}
			}
		}).start();
	}
	
	
	public void initCouponListEvent(){
		
		couponList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Intent intent=new Intent(Coupon1Activity.this,CouponInfoActivity.class);
				// Only coupons opened from the OPEN tab carry needPublish.
				if("OPEN".equals(status))
					intent.putExtra("needPublish", true);
				// The header and the loading footer open nothing.
				if(pos<1 || pos>coupons.size()) return;
				intent.putExtra("cid", coupons.get(pos-1).getCid());
				intent.putExtra("status",status);
				startActivity(intent);
			}
			
		} );

		
		couponList.setOnItemLongClickListener(new LongClickListener() );
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads are only considered after a first page has loaded, even an empty one.
		if(coupons!=null){
		// Another screen can store refreshFlag = 1 to ask for a reload when this one returns.
		int freshFlag=shared.getInt("refreshFlag", 0);
		if(freshFlag==1){
			// newBtn and auditBtn are the buttons for OPEN and NEW, so this reselects the current
			// tab, which also reloads it; the other tabs reload directly without touching the
			// buttons.
			if("OPEN".equals(status)){
				changeStatus(newBtn);
			}else if("NEW".equals(status))
				changeStatus(auditBtn);
			else{
				refresh=true;
				getFirstPageCoupon();
				if(adapter!=null) adapter.notifyDataSetChanged();
			}
			setNoFrash();
		}}
	}
	private void setNoFrash(){
		SharedPreferences.Editor editor=shared.edit();
		editor.putInt("refreshFlag", 0);
		// commit writes synchronously, so the cleared flag is stored before the method returns.
		editor.commit();
	}
	
	/**
	 * Takes a View so it can serve as a click handler; the create screen only opens while a
	 * network connection is reported.
	 */
	public void addCoupon(View v){
		if(!NetworkUtil.isNetworkConnected(Coupon1Activity.this))
			AlertMsg.ToastLong(Coupon1Activity.this,getString(R.string.network_is_error));
		else{
		Intent intent = new Intent(this, CouponCreate1Activity.class);
		startActivity(intent);}
	}
	
	public void toSearchCoupon(View v){
		if(!NetworkUtil.isNetworkConnected(Coupon1Activity.this))
			AlertMsg.ToastLong(Coupon1Activity.this,getString(R.string.network_is_error));
		else{
		Intent intent = new Intent(this, CouponSearchActivity.class);
		startActivity(intent);}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back asks for confirmation before finishing; returning true consumes the key either way.
		case KeyEvent.KEYCODE_BACK:
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle(getString(R.string.notice)).setMessage(getString(R.string.isok_exit)).setPositiveButton(getString(R.string.ok), 
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						finish();
					}
			}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
				}
			}).show();
			return true;
		}
		return false;
	}
	
	
	public final class LongClickListener implements AdapterView.OnItemLongClickListener{
		public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
			// Deletion is only offered outside the ACTIVE tab, and not for the header or the loading
			// footer. The long press is consumed where the dialog shows, so the click does not also fire.
			if(!status.equals("ACTIVE") && position>=1 && position<=coupons.size()){
				delPosition=position;
				final CharSequence[] items = { getString(R.string.delete_coupon), getString(R.string.cancel)};
				new AlertDialog.Builder(Coupon1Activity.this).setTitle(getString(R.string.option))

	    		    .setItems(items, new DialogInterface.OnClickListener() {
	      		        public void onClick(DialogInterface dialog, int which) {
	    		            switch (which) {
	    		            case 0:
	    		            	// The delete runs off the main thread; message 24 later removes
	    		            	// coupons at delPosition - 1, the same row as position - 1 here.
	    		            	new Thread() {
	    		      			         public void run() {
	    		      			        	 String res=CouponService.deleteCoupon(coupons.get(position-1).getCid());
	    		      			        	 handler.sendMessage(handler.obtainMessage(24,res));
	    		      			        }
	    		            	}.start();
	    			           default:
	    			                break;
	    		            }
	    		       }
	    		   }).show();
				return true;}
			
			return false;
		}
	}
	public void changeStatus(View view){
		
		// Each tab marks its own button pressed and the other three normal, then reloads page one
		// for the new status.
		switch(view.getId()){
		case R.id.onlineBtn:
			newBtn.setBackgroundResource(R.drawable.tab_manage_center_normal);
			auditBtn.setBackgroundResource(R.drawable.tab_manage_center_normal);
			onlineBtn.setBackgroundResource(R.drawable.tab_manage_left_press);
			offlineBtn.setBackgroundResource(R.drawable.tab_manage_right_normal);
			status="ACTIVE";
			break;
		case R.id.auditBtn:
			newBtn.setBackgroundResource(R.drawable.tab_manage_center_normal);
			auditBtn.setBackgroundResource(R.drawable.tab_manage_center_press);
			onlineBtn.setBackgroundResource(R.drawable.tab_manage_left_normal);
			offlineBtn.setBackgroundResource(R.drawable.tab_manage_right_normal);
			status="NEW";
			break;
		case R.id.newBtn:
			newBtn.setBackgroundResource(R.drawable.tab_manage_center_press);
			auditBtn.setBackgroundResource(R.drawable.tab_manage_center_normal);
			onlineBtn.setBackgroundResource(R.drawable.tab_manage_left_normal);
			offlineBtn.setBackgroundResource(R.drawable.tab_manage_right_normal);
			status="OPEN";
			break;
		case R.id.offlineBtn:
			newBtn.setBackgroundResource(R.drawable.tab_manage_center_normal);
			auditBtn.setBackgroundResource(R.drawable.tab_manage_center_normal);
			onlineBtn.setBackgroundResource(R.drawable.tab_manage_left_normal);
			offlineBtn.setBackgroundResource(R.drawable.tab_manage_right_press);
			status="COMPLETE";
			break;
		}
		refresh=true;
		getFirstPageCoupon();
	}
	
	public void toRefresh(View v){
		// Retry from the failure panel; unlike changeStatus it leaves refresh as it is.
		headLoading.setVisibility(View.VISIBLE);
		loadingFail.setVisibility(View.GONE);
		getFirstPageCoupon();
	}
	
	private final class ScrollListener implements AbsListView.OnScrollListener{
		public void onScrollStateChanged(AbsListView view, int scrollState) {}
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			couponList.setOnScroll(firstVisibleItem);

			int lastItemid =couponList.getLastVisiblePosition();
			// Paging starts only when the last row is in view.
			if((lastItemid+1)==totalItemCount){
				if(totalItemCount>0){
					int i=totalItemCount-1;
					// totalItemCount counts the header, so i is the number of coupon rows.
					// Example: header plus 7 rows gives i = 7, 7 % 7 = 0, so nextpage = 1 + 1 = 2;
					// after that page, 15 items give i = 14 and nextpage 3.
					int nextpage = (i%number == 0? i/number: i/number+1)+1;
					// loadfinish is cleared before the thread starts, so further scroll events
					// skip this block until the handler resets it.
					if(nextpage <= maxpage&&loadfinish){
						loadfinish=false;
						couponList.addFooterView(footer);
						new Thread(new Runnable(){
							public void run() {
								List<Coupon> results = CouponService.getCouponsByBidAndStatus(nextpage, number, bid, status,refresh,Coupon1Activity.this);
								try {
									// Holds the result back for one second after the fetch;
									// loadfinish stays false meanwhile, so no other page starts.
									Thread.sleep(1000);
								} catch (InterruptedException e) {e.printStackTrace();}
								// A null page becomes message 3, which removes the footer and
								// resets loadfinish.
								handler.sendMessage(handler.obtainMessage(results==null ? 3 : 2, results));
							}
						}).start();}
				}
			}
		}
	}
}
