/*
 * Shows a paged list of the logged-in user's coupons, either all of them or only one coupon type
 * picked from a dialog. Each load runs on a background thread that calls CouponService and posts
 * the result to the Handler, which updates the views on the main thread. Message 1 replaces the
 * list with page one, 2 appends a page, 3 shows the failure panel, and 24 applies a delete result.
 * The first-page load also fetches the total count, from which maxpage is computed, and the scroll
 * listener uses maxpage and loadfinish to request each following page once.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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

public class CouponActivity extends Activity {
	private List<Coupon> coupons;
	private CouponListAdapter adapter;
	private SharedPreferences shared;
	private MyListView couponList;
	private Button selectCouponType;
	/**
	 * Index into COUPON_TYPES. 0 means all coupons, and any other value n filters by
	 * COUPON_TYPE_CODES[n - 1].
	 */
	private int typeChoosed = 0;
	private String bid;
	private int totalNum = 0;
	/**
	 * Page size, used both as the request size and in every page-count calculation.
	 */
	private int number = 7;
	/**
	 * Number of pages for the current totalNum. The scroll listener loads no page beyond it.
	 */
	private int maxpage = 0;
	
	private View footer;
	/**
	 * False while a next-page request is in flight and set back to true by message 2 or 3, so
	 * repeated scroll callbacks at the bottom start only one request.
	 */
	private boolean loadfinish = true;
	private LinearLayout headLoading;
	private LinearLayout loadingFail;
	/**
	 * Passed to every service call. It is set to true by pull-to-refresh, a type change and the
	 * refreshFlag check in onResume.
	 */
	private boolean refresh = false;
	/**
	 * Kept in a field because the delete result arrives later, as message 24, and must know which
	 * row to drop.
	 */
	private int delPosition;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.couponlist);
		
		initView();
		
		// The cache directory must exist before an adapter is built with it in message 1.
		if (!EmatchBizUtil.couponCache.exists()) {
			// 创建优惠券缓存目录
			EmatchBizUtil.couponCache.mkdirs();
		}
		
		selectCouponType.setText(EmatchBizUtil.COUPON_TYPES[typeChoosed]);
		shared = super.getSharedPreferences("ematch_shared", Context.MODE_PRIVATE);
		// A null id means no login. getFirstPageCoupon then shows the failure panel and a toast
		// instead of loading.
		bid = shared.getString("loginUserId", null);
		
		couponList.setOnScrollListener(new ScrollListener());
		
		couponList.setonRefreshListener(new MyListView.OnRefreshListener() {
			public void onRefresh() {
				refresh = true;
				getFirstPageCoupon();
			}
		});

		// 刚开始获取网络数据前，进度条显示状态
		headLoading.setVisibility(View.VISIBLE);
		loadingFail.setVisibility(View.GONE);
		couponList.setVisibility(View.GONE);
		getFirstPageCoupon();
		// Clears the flag so that onResume does not start a second load right after this one.
		setNoFrash();
	}
	
	private void initView() {
		couponList = (MyListView) findViewById(R.id.couponList);
		selectCouponType = (Button) findViewById(R.id.selectCouponType);
		
		headLoading = (LinearLayout) findViewById(R.id.headLoading);
		loadingFail = (LinearLayout) findViewById(R.id.loadingFail);
		// Inflated once and reused, so removeFooterView gets the same instance that addFooterView
		// added.
		footer = getLayoutInflater().inflate(R.layout.footer, null);
	}
	
	// 设置刷新标志为 0
	private void setNoFrash(){
		SharedPreferences.Editor editor = shared.edit();
		// onResume reloads only while this key reads 1, so writing 0 stops repeated reloads.
		// commit writes synchronously.
		editor.putInt("refreshFlag", 0);
		editor.commit();
	}

	
	/**
	 * Fetches the count first and the page second. A null count posts message 3 and skips the page
	 * request.
	 */
	private void getFirstPageCoupon() {
		new Thread(new Runnable() {
			public void run() {
				try {
					if (null != bid) {
						// 向服务器获取优惠券列表
						List<Coupon> results = new ArrayList<Coupon>();
						if (typeChoosed == 0) {
							String numRes = CouponService.getAllCouponByBidNum(bid, refresh, CouponActivity.this);
							if (null == numRes) {
								handler.sendMessage(handler.obtainMessage(3, null));
								return;
							}
							// A non-numeric count throws here. The catch below only prints it, and
							// no message is posted, so the loading panel stays up.
							totalNum = Integer.valueOf(numRes);
							results = CouponService.getCouponsByBid(1, number, Long.valueOf(bid), refresh, CouponActivity.this);
						} else {
							String numRes = CouponService.getAllCouponByTypeNum(bid, EmatchBizUtil.COUPON_TYPE_CODES[typeChoosed - 1], refresh, CouponActivity.this);
							if (null == numRes) {
								handler.sendMessage(handler.obtainMessage(3, null));
								return;
							}
							totalNum = Integer.valueOf(numRes);
							results = CouponService.getCouponsByCouponType(1, number, Long.valueOf(bid),
									EmatchBizUtil.COUPON_TYPE_CODES[typeChoosed - 1], refresh, CouponActivity.this);
						}
						
						// Ceiling division: 15 coupons at 7 per page gives 2 remainder 1, so 3
						// pages, 14 gives exactly 2, and 0 gives 0.
						if (totalNum % number == 0) {
							maxpage = totalNum / number;
						} else {
							maxpage = (totalNum / number) + 1;
						}											// 计算总页数
						
						// A page that did not arrive is shown as the connection failure.
						handler.sendMessage(handler.obtainMessage(results == null ? 3 : 1, results));
					} else {
						// 界面只能在主线程更新
						runOnUiThread(new Runnable() {
							public void run() {
								headLoading.setVisibility(View.GONE);
								loadingFail.setVisibility(View.VISIBLE);
								AlertMsg.ToastShort(CouponActivity.this, CouponActivity.this.getString(R.string.un_login));			// 先登录
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Created on the main thread when the activity is built, so handleMessage runs there and may
	 * touch views.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:				// 初次获取显示数据
					coupons = (List<Coupon>) msg.obj;
					if (typeChoosed == 0 && ValidateUtil.isEmpty(coupons)) {
						AlertMsg.ToastLong(CouponActivity.this, CouponActivity.this.getString(R.string.has_no_coupon));
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					if (typeChoosed != 0 && ValidateUtil.isEmpty(coupons)) {
						AlertMsg.ToastLong(CouponActivity.this, CouponActivity.this.getString(R.string.has_no_coupon_type));
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					// An empty page still gets an adapter, so the list is shown empty after the
					// toast. Cases 2 and 24 later change coupons in place and notify this adapter.
					adapter = new CouponListAdapter(CouponActivity.this, coupons, R.layout.couponlist_item, EmatchBizUtil.couponCache);
					couponList.setAdapter(adapter);
					couponList.onRefreshComplete();
					
					couponList.setVisibility(View.VISIBLE);
					headLoading.setVisibility(View.GONE);
					loadingFail.setVisibility(View.GONE);
					break;
				case 2:				// 每次从网络获取更多数据显示
					List<Coupon> results = (List<Coupon>) msg.obj;
					// Relies on message 1 having set coupons already. Only the scroll listener
					// sends this message, and it scrolls a list that message 1 filled.
					coupons.addAll(results);
					adapter.notifyDataSetChanged();
					
					// 删除页脚显示部分【 “加载中。。。”】
					if (couponList.getFooterViewsCount() > 0) {
						couponList.removeFooterView(footer);
					}
					loadfinish = true;
					break;
				case 3:						// 获取网络数据失败，提示重新连接
					couponList.onRefreshComplete();		//中断刷新
					loadingFail.setVisibility(View.VISIBLE);
					headLoading.setVisibility(View.GONE);
					couponList.setVisibility(View.GONE);
					
					AlertMsg.ToastLong(CouponActivity.this, CouponActivity.this.getString(R.string.conn_server_timed_out));
					
					// loadfinish is only reset when a footer is present, that is, when the failure
					// came from a next-page load.
					if (couponList.getFooterViewsCount() > 0) {
						couponList.removeFooterView(footer);
						loadfinish = true;
					}
					break;
				case 24:
					String res = (String)msg.obj;
					if ("success".equals(res)) {
						AlertMsg.ToastLong(CouponActivity.this, CouponActivity.this.getString(R.string.delete_success));
						// delPosition counts the header row, so position 1 is coupons[0].
						coupons.remove(delPosition - 1);
						adapter.notifyDataSetChanged();
						
						totalNum--;
						// Recomputed after the removal. For example, 15 becoming 14 drops maxpage
						// from 3 to 2.
						if (totalNum % number == 0) {
							maxpage = totalNum / number;
						} else {
							maxpage = (totalNum / number) + 1;
						}
					} else {
						AlertMsg.ToastLong(CouponActivity.this, CouponActivity.this.getString(R.string.delete_fail));
					}
					break;
			}
			// Runs after every message, so the click listeners are installed once the first result
			// has arrived.
			initCouponListEvent();
		};
	};
	
	public void initCouponListEvent() {
		couponList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(CouponActivity.this, CouponInfoActivity.class);
				// List positions run one ahead of the coupons index, so position 1 opens
				// coupons[0]. The same offset is used for delete. The header and the loading
				// footer open nothing.
				if (position < 1 || position > coupons.size()) return;
				intent.putExtra("cid", coupons.get(position - 1).getCid());
				startActivity(intent);
			}
			
		});
		couponList.setOnItemLongClickListener(new LongClickListener());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A reload is only considered after the first page has produced an adapter.
		if (adapter != null) {
			int freshFlag = shared.getInt("refreshFlag", 0);
			if (freshFlag == 1) {
				refresh = true;
				getFirstPageCoupon();
				adapter.notifyDataSetChanged();
				setNoFrash();
			}
		}
	}
	
	public final class LongClickListener implements AdapterView.OnItemLongClickListener {

		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			if (position < 1 || position > coupons.size()) return true;		// 头部和加载中的页脚不可删除
			// The long-pressed position is stored now and read by the handler when the delete
			// finishes.
			delPosition = position;
			CharSequence[] items = { CouponActivity.this.getString(R.string.delete_coupon), CouponActivity.this.getString(R.string.cancel) };
			new AlertDialog.Builder(CouponActivity.this)
					.setTitle(CouponActivity.this.getString(R.string.option))
					.setItems(items,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									// Item 0 is delete. Item 1, cancel, falls through and only
									// closes the dialog.
									switch (which) {
										case 0:
											new Thread() {
												public void run() {
													// Runs off the main thread. The row is looked up
													// again by position when the thread runs.
													String res = CouponService.deleteCoupon(coupons.get(position - 1).getCid());
													handler.sendMessage(handler.obtainMessage(24, res));
												}
											}.start();
									}
								}
							}).show();

			// Returning true consumes the long press, so the item click does not also fire.
			return true;
		}

	}
	
	/**
	 * 
	 * 监听ListView滚动事件，滚动到ListView底部时新建一线程加载数据
	 * 
	 */
	private final class ScrollListener implements AbsListView.OnScrollListener {

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		public void onScroll(final AbsListView view,
				final int firstVisibleItem,
				final int visibleItemCount, final int totalItemCount) {
			couponList.setOnScroll(firstVisibleItem);
			// 判断是否是最后一行，获取最后一个子项ID
			int lastItemid = couponList.getLastVisiblePosition(); 
			// True when the last row, either a coupon or the footer, is on screen.
			if ((lastItemid + 1) == totalItemCount) {	// 如果最后一个子项ID + 1 等于列表项总数
				if (totalItemCount > 0) {
					// One row is the header, so i is the number of loaded coupons. For header plus
					// 7 coupons, i = 7 and 7 % 7 == 0, so the next page is 2. For 10 coupons, i =
					// 10 gives 10 / 7 + 2 = 3, which exceeds the maxpage of 2, so nothing loads.
					int i = totalItemCount - 1;
					// 获取下一页
					int nextpage = (i % number == 0) ? i / number + 1
							: i / number + 1 + 1;

					if (nextpage <= maxpage && loadfinish) {
						// 添加页脚【 加载中。。。】
						loadfinish = false;
						// The footer adds a row, but loadfinish is already false, so further
						// scroll calls request nothing until the result arrives.
						couponList.addFooterView(footer);

						new Thread(new Runnable() {
							public void run() {
								// 向服务器获取优惠券列表
								List<Coupon> results = new ArrayList<Coupon>();;
								if (typeChoosed == 0) {
									results = CouponService.getCouponsByBid(nextpage, number, Long.valueOf(bid), refresh, CouponActivity.this);
								} else {
									results = CouponService.getCouponsByCouponType(nextpage, number, Long.valueOf(bid), EmatchBizUtil
											.COUPON_TYPE_CODES[typeChoosed - 1], refresh, CouponActivity.this);
								}
								
								try {
									// The result is posted at least one second after the page
									// returns, so the loading footer stays visible at least that
									// long.
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// A page that did not arrive is shown as the connection failure.
								handler.sendMessage(handler.obtainMessage(results == null ? 3 : 2, results));
							}
						}).start();

					}

				}
			}
		}
		
	}
	
	public void addCoupon(View v) {
		// Both navigation buttons check connectivity first and show a toast instead of opening the
		// screen when offline.
		if(!NetworkUtil.isNetworkConnected(this)){
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		}else{
			startActivity(new Intent(this, CouponCreate1Activity.class));
		}
	}
	
	public void toSearchCoupon(View v) {
		if(!NetworkUtil.isNetworkConnected(this)){
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		}else{
			startActivity(new Intent(this, CouponSearchActivity.class));
		}
	}
	
	public void changeCouponType(View v) {
		// Id 12 is the only id that onCreateDialog builds.
		showDialog(12);
	}

	/**
	 * 
	 * 选择优惠券类型方式
	 */
	public Dialog onCreateDialog(int id, Bundle state) {
		Dialog dialog;
		switch (id) {
			case 12:

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.menu_settings);
				// Preselects the current type, so the dialog opens with the active filter checked.
				builder.setSingleChoiceItems(EmatchBizUtil.COUPON_TYPES,
						typeChoosed,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Changing the type reloads from page 1, and the page count is
								// worked out again for that type. The reload skips the cache.
								typeChoosed = which;
								selectCouponType.setText(EmatchBizUtil.COUPON_TYPES[typeChoosed]);
								refresh = true;
								getFirstPageCoupon();
								dialog.dismiss();
							}
						});
				dialog = builder.create();
				break;

			default:
				// Any other id gets no dialog.
				dialog = null;
				break;
		}
		return dialog;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Back asks for confirmation. Returning true stops the default back action, so the
			// activity closes only through the OK button.
			case KeyEvent.KEYCODE_BACK:
				AlertDialog.Builder build = new AlertDialog.Builder(this);
				build.setTitle(getString(R.string.notice))
						.setMessage(getString(R.string.isok_exit)).setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										finish();
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {

									}
								}).show();
					return true;
		}
		// Keys other than back are reported as not handled.
		return false;
	}
	
	/**
	 * Retry from the failure panel. The list stays hidden until message 1 makes it visible, and
	 * refresh is left unchanged.
	 */
	public void toRefresh(View v) {
		headLoading.setVisibility(View.VISIBLE);
		loadingFail.setVisibility(View.GONE);
		getFirstPageCoupon();
	}
}
