/*
 * Lists the seller's orders page by page for the status chosen in a dialog. getFirstPageOrder
 * fetches the order count and the first page on a worker thread, and handler message 1 rebuilds
 * the adapter. Scrolling to the end asks loadMoreData for the next page, which message 2 appends;
 * message 3 reports a failure. Tapping a row opens OrderDetailActivity, and a returned canChange
 * flag sets the stored order back to new. statusChoosed indexes both EmatchBizUtil.ORDER_STATUSES
 * and ORDER_STATUS_CODES, so those arrays must stay aligned.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennozo.ematchbiz.adapter.MyListView;
import com.fennozo.ematchbiz.adapter.OrderListAdapter;
import com.fennozo.ematchbiz.model.Order;
import com.fennozo.ematchbiz.service.ShoppingService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.util.List;

public class OrderManagerActivity extends Activity implements
        OrderListAdapter.PositionListener {
    /**
     * Request code for the detail and consume screens; a result counts only when its result code
     * is also 17, the value OrderDetailActivity.GoBack sets.
     */
    static int ORDER_REFRESH = 17;
    
	/**
	 * Index into ORDER_STATUSES and ORDER_STATUS_CODES; 0 is the status used on start.
	 */
	private int statusChoosed = 0;
	private int totalNum=0;
	private int number=7;//每页条数
	private int maxpage=0;//最大页数
	private boolean loadfinish=true;//是否加载完
	/**
	 * -2 means no row has been opened, and onActivityResult ignores results while it holds that
	 * value.
	 */
	private int selectedPosition = -2;

	private OrderListAdapter adapter;
	private MyListView orderList;
	private Button selectOrderStatus;
	private LinearLayout headLoading;
	private LinearLayout loadingFail;
	private TextView tvLoadFail;
	
	private View footer;
	
	private SharedPreferences shared;
	private List<Order> orders;
	private String bid;
	
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            	case 1:
            		// Message 1 replaces the whole list, so a refresh or a status change drops
            		// pages loaded before. An empty result shows the empty text instead of the
            		// list, and the adapter is still rebuilt.
            		orders = (List<Order>) msg.obj;
            		if(ValidateUtil.isEmpty(orders)) {
            			tvLoadFail.setText(getString(R.string.data_load_empty));
            			headLoading.setVisibility(View.GONE);
        				loadingFail.setVisibility(View.VISIBLE);
        				orderList.setVisibility(View.GONE);
            		} else {
            			tvLoadFail.setText(getString(R.string.data_load_fail));
            			headLoading.setVisibility(View.GONE);
        				loadingFail.setVisibility(View.GONE);
        				orderList.setVisibility(View.VISIBLE);
            		}
            		adapter = new OrderListAdapter(OrderManagerActivity.this, orders);
            		adapter.setPositionListener(OrderManagerActivity.this);
            		orderList.setAdapter(adapter);
            		orderList.onRefreshComplete();
                    break;
                case 2:
                	if(msg.obj!=null){
                		// Message 2 appends a page; a null page leaves orders unchanged but still
                		// removes the footer and resets loadfinish, so scrolling can try again.
                		orders.addAll((List<Order>) msg.obj);
                	}
                	adapter.notifyDataSetChanged();
                	if(orderList.getFooterViewsCount()>0){
                		orderList.removeFooterView(footer);
                	}
                	loadfinish = true;
                	break;
                case 3:
                	// Message 3 hides the list; loadfinish is reset only when a footer is present,
                	// which is when a page load was running.
                	orderList.onRefreshComplete();
                	loadingFail.setVisibility(View.VISIBLE);
    				headLoading.setVisibility(View.GONE);
    				orderList.setVisibility(View.GONE);
                	AlertMsg.ToastLong(OrderManagerActivity.this, getString(R.string.conn_server_timed_out));
                	if(orderList.getFooterViewsCount()>0){
                		orderList.removeFooterView(footer);
                		loadfinish=true;
                	}
                	break;
            	default:
            		break;
            }
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_list);
		initView();
		initEvent();
		
		// Sets the button label before loading so that it names the status the first request uses.
		selectOrderStatus.setText(EmatchBizUtil.ORDER_STATUSES[statusChoosed]);
		
		shared = super.getSharedPreferences("ematch_shared",
				Activity.MODE_PRIVATE);
		bid = shared.getString("loginUserId", null);
		
		// 加载订单
		headLoading.setVisibility(View.VISIBLE);
		loadingFail.setVisibility(View.GONE);
		orderList.setVisibility(View.GONE);
		
		// Loads page 1, then clears the orderrefrash flag that onResume checks.
		getFirstPageOrder();
		setOrderListNoFrash();
	}

	private void initView() {
		orderList = (MyListView) findViewById(R.id.orderList);
		selectOrderStatus = (Button) findViewById(R.id.selectOrderStatus);
		headLoading = (LinearLayout) findViewById(R.id.headLoading);
		loadingFail = (LinearLayout) findViewById(R.id.loadingFail);
		tvLoadFail = (TextView) findViewById(R.id.tvLoadFail);
		
		footer = getLayoutInflater().inflate(R.layout.footer, null);
	}

	private void getFirstPageOrder() {
		// 从服务器获取
		new Thread(new Runnable() {
			public void run() {
				// With no logged-in id in preferences, the load fails at once with message 3.
				if(bid!=null){
					String num = ShoppingService.getBusinessOrderNum(bid, EmatchBizUtil.ORDER_STATUS_CODES[statusChoosed]);
					if (num == null) {
						handler.sendEmptyMessage(3);
					} else {
						totalNum = Integer.valueOf(num);
						System.out.println("totalNum="+totalNum);
						List<Order> results = ShoppingService.getBusinessOrderList(
								bid, EmatchBizUtil.ORDER_STATUS_CODES[statusChoosed],1, number);
						if (results == null) {
							handler.sendEmptyMessage(3);
						} else {
							// maxpage is totalNum / number rounded up. For example, 15 orders at 7
							// per page gives 15/7 = 2, plus 1 for the remainder, so 3 pages; 14
							// orders gives exactly 2.
							if(totalNum%number==0){
								maxpage=totalNum/number;
							}else{
								maxpage=totalNum/number+1;
							}
							handler.sendMessage(handler.obtainMessage(1, results));
						}
					}
				} else {
					handler.sendEmptyMessage(3);
				}
			}
		}).start();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if(requestCode==ORDER_REFRESH && resultCode == ORDER_REFRESH)
	    {
	    	// selectedPosition is an index into orders, set by the item click or by GoOrderResume;
	    	// the status is changed in place and the adapter then redraws.
	    	if(selectedPosition!=-2)
	    	{
	    		boolean canChange = data.getBooleanExtra("canChange", false);
		    	if(canChange)
		    	{
		    		Order order = orders.get(selectedPosition);
		    		order.setStatus(Order.ORDER_STATUS_NEW);
		    		if(adapter!=null)
		    			adapter.notifyDataSetChanged();
		    	}
	    	}
	    }
	 }	
	
	public void GoOrderResume(int position, String oid)
	{
		// Stores the orders index so that onActivityResult can update that order when
		// OrderConsumeActivity returns.
		selectedPosition = position;
		Intent intent = new Intent(this, OrderConsumeActivity.class); 
		intent.putExtra("oid", oid);
		startActivityForResult(intent, ORDER_REFRESH);
	}
	
	public void initEvent() {
		orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List row positions are one ahead of orders, so row 1 is orders[0]. The same
				// offset is stored for the returned result. The refresh header (row 0) and the
				// loading footer are not orders.
				if (position < 1 || position > orders.size()) return;
				selectedPosition = position-1;
				Intent intent = new Intent(OrderManagerActivity.this, OrderDetailActivity.class); 
				intent.putExtra("order", orders.get(position-1));
				startActivityForResult(intent, ORDER_REFRESH);
			}
		});
		
		orderList.setOnScrollListener(new ScrollListener());
		
		orderList.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh reloads page 1 for the current status.
				getFirstPageOrder();
			}
		});
	}
	
	@Override
	protected void onResume() {
	   super.onResume();
	   if(adapter!=null){
		   // A stored orderrefrash of 1 reloads page 1 and resets the flag to 0; until the first
		   // load has built an adapter, nothing happens here.
		   if(shared.getInt("orderrefrash", 0)==1){
			   getFirstPageOrder();
			   adapter.notifyDataSetChanged();
			   setOrderListNoFrash();
		   }
	   }
	}
	
	private void setOrderListNoFrash(){
		SharedPreferences.Editor editor=shared.edit();
   		editor.putInt("orderrefrash", 0);
   		editor.commit();
	}
	
	public void selectOrderStatus(View v) {
		// Id 12 is the only case onCreateDialog builds; Activity creates the dialog on first show
		// and reuses it after that.
		showDialog(12);
	}
	
	@Override
	public Dialog onCreateDialog(int id, Bundle state) {
		Dialog dialog = null;
		switch (id) {
		case 12: //订单状态选择
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.menu_settings);
			builder.setSingleChoiceItems(
					EmatchBizUtil.ORDER_STATUSES, statusChoosed,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Picking a status relabels the button and reloads page 1 with that
							// status's code.
							statusChoosed = which;
							selectOrderStatus.setText(EmatchBizUtil.ORDER_STATUSES[statusChoosed]);
							getFirstPageOrder();
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;
		}
		return dialog;
	}
	
	public void back(View v) {
		finish();
	}
	
	public void toRefresh(View v) {
		headLoading.setVisibility(View.VISIBLE);
		loadingFail.setVisibility(View.GONE);
		getFirstPageOrder();
	}
	
	/**
	 * 监听ListView滑动，滑到底部时加载下一页订单
	 * 
	 */
	private final class ScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Passes firstVisibleItem to MyListView on every scroll event.
			orderList.setOnScroll(firstVisibleItem);
			
			int lastItemid = orderList.getLastVisiblePosition();
			// Fires when the last row is visible. totalItemCount - 1 is taken as the loaded
			// orders, leaving out the header row. At 7 per page, 7 loaded gives 7/7 + 1 = page 2,
			// and 10 loaded gives 10/7 + 2 = page 3.
			if (lastItemid + 1 == totalItemCount && totalItemCount > 0) {
			    int nextpage=0;
				if((totalItemCount-1)%number==0){
					nextpage=(totalItemCount-1)/number+1;
				}else{
					nextpage=(totalItemCount-1)/number+2;
				}
				
				// loadfinish blocks a second request while one is running, since onScroll repeats
				// on each scroll event; the footer stays until message 2 or 3 removes it.
				if(nextpage<=maxpage&&loadfinish){
					loadfinish=false;
					orderList.addFooterView(footer);
					loadMoreData(nextpage);
				}				
			}
		}

	}
	
	private void loadMoreData(final int nextpage) {
		// 从服务器获取
		new Thread(new Runnable() {
			public void run() {
				// Uses the status code current when the thread runs; the result goes to message 2
				// whether it is null or not.
				List<Order> results = ShoppingService.getBusinessOrderList(
						bid, EmatchBizUtil.ORDER_STATUS_CODES[statusChoosed],nextpage, number);
				handler.sendMessage(handler.obtainMessage(2, results));
			}
		}).start();
	}
}
