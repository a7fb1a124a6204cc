/*
 * Shows the logged-in shop's products for one status (ACTIVE, OPEN, NEW or COMPLETE) in a paged
 * pull-to-refresh list, and lets the user open, delete, add or search products. onCreate wires the
 * views, then either asks a test user to pick a server (dialog 20) or starts the first-page load,
 * a delayed version check and a background fetch of shop flags. Worker threads call
 * ProductService, BizService or the version URL and post results to the handler by message code: 1
 * first page, 2 next page, 3 failure, 24 delete result, 21 newer version, 61 redraw. The handler
 * is the only code here that changes the list views or the products list. The paging fields
 * totalNum, number, maxpage and loadfinish are shared by the scroll listener, the loaders and the
 * delete path.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

import com.fennozo.ematchbiz.adapter.MyListView;
import com.fennozo.ematchbiz.adapter.ProductListAdapter;
import com.fennozo.ematchbiz.model.Product;
import com.fennozo.ematchbiz.service.BizService;
import com.fennozo.ematchbiz.service.ProductService;
import com.fennozo.ematchbiz.service.UpdateService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.StringUtils;
import com.fennozo.ematchbiz.util.SystemConfig;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品显示 我的菜品
 */
public class Product1Activity extends Activity {

	/**
	 * 定义全局变量
	 */
	private ProductListAdapter adapter; // 定义adapter

	/**
	 * Added to the list only while a next page is loading; handler cases 2 and 3 remove it again.
	 */
	private View footer; // 底部显示“更多”的那个布局
	private Button selectCat; // 在abar上显示选择类别的按钮
	private MyListView productList; // 显示菜品列表
	private String bid; // 商铺id
	private String username; // 登录用户名
	private Button newBtn;
	private Button auditBtn;
	private Button onlineBtn;
	private Button offlineBtn;
	/**
	 * Static, so the chosen status outlives this activity instance; every load in this class
	 * requests products of this status, and changeStatus and onResume switch it.
	 */
	public static String status = "ACTIVE";
	private LinearLayout headLoading; // 载入的时候出现的那个progressbar
	private LinearLayout loadingFail; // 如果载入失败显示的那个布局
	private TextView tvLoadTip; // 显示没有该状态的商品

	// 商品列表
	private List<Product> products;
	// 状态
	private SharedPreferences shared;
	/**
	 * Opens the same "ematch_shared" file as shared; it is read only in onCreate, for the username
	 * that getVerContent passes to checkTestUser.
	 */
	private SharedPreferences sp;
	/**
	 * List position, not list index, of the long-pressed row; case 24 removes index delPosition -
	 * 1 when the delete result arrives.
	 */
	private int delPosition;
	private int totalNum = 0;// 商品总数
	private int number = 7;// 每页个数
	/**
	 * Ceiling of totalNum / number; the scroll listener stops asking for pages past it.
	 */
	private int maxpage = 0;// 最大页数
	/**
	 * False while a next-page request is running, so repeated onScroll calls at the bottom do not
	 * start a second request.
	 */
	private boolean loadfinish = true;// 加载标记
	/**
	 * Passed to every ProductService load; pull-to-refresh, changeStatus, toRefresh and onResume
	 * set it to true.
	 */
	private boolean refresh = false; // 刷新标记

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.productlist1);
		sp = super.getSharedPreferences("ematch_shared", MODE_PRIVATE);
		username = sp.getString("loginUsername", null);

		/**
		 * 初始化界面和事件
		 */
		initView();
		// initView must run first: initEvent uses productList, and the reads of shared below need
		// the preferences that initView opens.
		initEvent();

		/**
		 * 判断连接的服务器
		 */
		bid = shared.getString("loginUserId", null);
		String loginId = shared.getString("loginUsername", null);

		//默认先显示loading过程
		headLoading.setVisibility(View.VISIBLE);
		loadingFail.setVisibility(View.GONE);
		productList.setVisibility(View.GONE);

		// 如果是测试账号且没有初始化过则先选择服务器，否则直接加载数据
		if (checkTestUser(loginId) && MainActivity.choseServerFrist == 0) {
			// onCreateDialog builds dialog 20; its click handler does the same loading as the else
			// branch and sets choseServerFrist to 1, so later starts skip the dialog.
			showDialog(20);
		} else {
			getFirstPageProduct(); // 显示前面个数的商品
			getServerVersion(); // 获取版本
			// Fills the SystemConfig.isLoc and SystemConfig.bizStatus statics off the UI thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// 初始化isLoc的值
					SystemConfig.isLoc = BizService
							.getBizIsLoc(Product1Activity.this.bid);
					SystemConfig.bizStatus = BizService
							.getBizIsActive(Product1Activity.this.bid);
				}
			}).start();
		}
	}

	/**
	 * 判断是否为测试用户
	 * 
	 * @param username
	 *            用户名称
	 * @return boolean ture为测试用户
	 */
	private boolean checkTestUser(String username) {
		// A null or empty name gives false; otherwise the name must equal one entry of
		// EmatchBizUtil.checkUsers exactly.
		boolean flag = false;
		if (!ValidateUtil.isEmpty(username)) {
			for (String id : EmatchBizUtil.checkUsers) {
				if (username.equals(id)) {
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	/**
	 * 初始化事件：滑动监听、下拉刷新、单击显示商品详情，并获取状态按钮
	 */
	private void initEvent() {
		/**
		 * 添加滑动监听器
		 */
		productList.setOnScrollListener(new ScrollListener());

		/**
		 * 设置刷新事件，刷新的时候自动加载Product
		 */
		productList.setonRefreshListener(new MyListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refresh = true;
				getFirstPageProduct();
			}
		});

		/**
		 * 添加单击事件
		 */
		productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// List positions run one ahead of indexes in products. The delete path uses the
				// same offset. The refresh header (0) and the loading footer are no product.
				if (position < 1 || position > products.size()) {
					return;
				}
				Intent intent = new Intent(Product1Activity.this,
						ProductInfoActivity.class);
				intent.putExtra("pid", products.get(position - 1).getPid());
				// The detail screen receives the current status; only OPEN products also get
				// needPublish = true.
				intent.putExtra("status", status);
				if ("OPEN".equals(status)) {
					intent.putExtra("needPublish", true);
				}
				startActivity(intent);
			}

		});
		productList.setOnItemLongClickListener(new LongClickListener());

		newBtn = (Button) findViewById(R.id.newBtn);
		auditBtn = (Button) findViewById(R.id.auditBtn);
		onlineBtn = (Button) findViewById(R.id.onlineBtn);
		offlineBtn = (Button) findViewById(R.id.offlineBtn);

		tvLoadTip = (TextView) findViewById(R.id.tvLoadTip);

	}

	/**
	 * 初始化视图
	 * 
	 */
	private void initView() {
		selectCat = (Button) findViewById(R.id.selectCat);
		productList = (MyListView) findViewById(R.id.productList);
		// Inflated without a parent; it is attached only through addFooterView in the scroll
		// listener.
		footer = getLayoutInflater().inflate(R.layout.footer, null);
		headLoading = (LinearLayout) findViewById(R.id.headLoading);
		loadingFail = (LinearLayout) findViewById(R.id.loadingFail);

		shared = super.getSharedPreferences("ematch_shared", MODE_PRIVATE);
		tvLoadTip = (TextView) findViewById(R.id.tvLoadTip);

		// 创建basecache
		if (!EmatchBizUtil.baseCache.exists()) {
			// The cache directories are created before any adapter is built, since
			// ProductListAdapter receives EmatchBizUtil.productCache.
			EmatchBizUtil.baseCache.mkdirs();
		}
		// 创建菜品缓存目录
		if (!EmatchBizUtil.productCache.exists()) {
			EmatchBizUtil.productCache.mkdirs();
		}

		// 创建内容缓存目录
		if (!EmatchBizUtil.contentCache.exists()) {
			EmatchBizUtil.contentCache.mkdirs();
		}
	}

	/**
	 * 加载数据 listview 按当前状态从第一页加载数据
	 */
	private void getFirstPageProduct() {

		headLoading.setVisibility(View.VISIBLE);
		loadingFail.setVisibility(View.GONE);
		// Loading view first; handler case 1 or 3 decides which view is shown next.
		productList.setVisibility(View.GONE);

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					System.out.println(bid);

					if (bid != null) {
						// Two requests: the count, then page 1. A null from either, or a null bid,
						// posts failure message 3.
						String numRes = ProductService
								.getProductsNumByBidAndStatus(bid, status,
										refresh, Product1Activity.this);
						if (numRes == null) {
							handler.sendMessage(handler.obtainMessage(
									3, null));
						} else {
							// A non-numeric count throws here; the catch below turns that into
							// message 3 as well.
							totalNum = Integer.valueOf(numRes);
							List<Product> results = ProductService
									.getProductsByBidAndStatus(1, number, bid,
											status, refresh,
											Product1Activity.this);
							if (results == null) {
								handler.sendEmptyMessage(3);
							} else {
								// Ceiling division, e.g. 15 products with number 7: 15 % 7 = 1, so
								// maxpage = 2 + 1 = 3; 14 products give 2; 0 gives 0.
								if (totalNum % number == 0) {
									maxpage = totalNum / number;
								} else {
									maxpage = totalNum / number + 1;
								}
								// maxpage is set before the results are posted, so the scroll
								// listener already sees the new bound.
								handler.sendMessage(handler.obtainMessage(
										1, results));
							}
						}
					} else {
						handler.sendEmptyMessage(3);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(3);
					System.out.println(e);
				}

			}
		}).start();
	}

	/**
	 * 取消刷新
	 */
	private void setNoFrash() {
		// Resets the flag so onResume reloads once for each time the flag is set to 1.
		SharedPreferences.Editor editor = shared.edit();
		editor.putInt("refreshFlag", 0);
		editor.commit();
	}

	/**
	 * 滚动监视
	 * 
	 */
	private final class ScrollListener implements
			android.widget.AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			productList.setOnScroll(firstVisibleItem);
			// 如果滚动到底部
			int lastItemid = productList.getLastVisiblePosition();// 获取最后可视位置item的id
			// The bottom is reached when the last visible position is the last row and the list is
			// not empty.
			if ((lastItemid + 1 == totalItemCount) && (totalItemCount > 0)) {
				int i = totalItemCount - 1;
				// i is one less than totalItemCount, matching the header row at position 0 that
				// the click handlers skip; pages loaded are ceil(i / number). Example: 7 products
				// give totalItemCount 8, i = 7, 7 / 7 = 1, so nextpage = 2.
				final int nextpage = ((i % number == 0) ? (i / number)
						: ((i / number) + 1)) + 1;
				// With 14 products and maxpage 2, i = 14 gives nextpage 3, so no request starts.
				if (nextpage <= maxpage && loadfinish) {
					// Cleared before the thread starts; case 2, or case 3 when the footer is
					// attached, sets it back to true.
					loadfinish = false;
					productList.addFooterView(footer);
					new Thread(new Runnable() {

						@Override
						public void run() {
							List<Product> results = ProductService
									.getProductsByBidAndStatus(nextpage,
											number, bid, status, refresh,
											Product1Activity.this);

							// A null page posts message 3, which also removes the footer.
							if (results == null) {
								handler.sendMessage(handler.obtainMessage(
										3, null));
							} else {
								handler.sendMessage(handler.obtainMessage(
										2, results));

							}

						}

					}).start();

				}
			}

		}

	}

	/**
	 * 长按事件监听
	 * 
	 */

	private final class LongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				final int position, long arg3) {
			// Same bounds as the click handler; returning false leaves the event unconsumed.
			if (position < 1 || position > products.size()) {
				return false;
			}
			// Kept in a field because case 24 needs the row when the delete result arrives on the
			// handler.
			Product1Activity.this.delPosition = position;
			final CharSequence[] items = { "删除产品", "取消" };
			new AlertDialog.Builder(Product1Activity.this).setTitle("选项")
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								// 删除产品
								new Thread() {
									@Override
									public void run() {
										// The delete runs off the UI thread; its result string is
										// posted as message 24.
										String res = ProductService
												.deleteProduct(products.get(
														position - 1).getPid());
										handler.sendMessage(handler
												.obtainMessage(
														24,
														res));
									}
								}.start();

								break;

							case 1:
								break;
							}
						}
					}).show();
			return true; // 长按已处理，不再触发单击
		}
	}

	/**
	 * 添加新的产品
	 * 
	 * @param v
	 *            当前View 没有实际用处
	 */
	public void addProduct(View v) {
		startActivity(new Intent(Product1Activity.this,
				ProductAdd1Activity.class));
	}

	/**
	 * 搜索菜品
	 * 
	 * @param view
	 *            当前的View
	 */
	public void toSearchProduct(View view) {
		Intent in = new Intent(Product1Activity.this,ProductSearchActivity.class);
		startActivity(in);
	}

	/**
	 * 定义响应事件
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String res;
			// Created on the main thread without an explicit looper, so every case runs on the UI
			// thread and may touch views.
			switch (msg.what) {
			case 1:
				// 返回查询结果
				products = (List<Product>) msg.obj;
				// An empty first page shows the loadingFail layout with the "no product" tip, and
				// products becomes an empty list so later appends and removals have a list.
				if (ValidateUtil.isEmpty(products)) {
					tvLoadTip.setText(getString(R.string.has_no_product_status));
					products = new ArrayList<Product>();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					productList.setVisibility(View.GONE);
					headLoading.setVisibility(View.GONE);
					loadingFail.setVisibility(View.VISIBLE);
				} else {
					// Each first-page load builds a new adapter around the products list; case 2
					// appends to that same list object and notifies.
					adapter = new ProductListAdapter(Product1Activity.this,
							products, R.layout.productlist_item,
							EmatchBizUtil.productCache);
					productList.setAdapter(adapter);
					productList.onRefreshComplete(); // 刷新完毕
					headLoading.setVisibility(View.GONE);
					loadingFail.setVisibility(View.GONE);
					productList.setVisibility(View.VISIBLE);
				}
				break;

			case 2:
				// 加载更多
				List<Product> results = (List<Product>) msg.obj;
				// Appends to the list the adapter already holds; notifyDataSetChanged then redraws
				// it.
				products.addAll(results);
				adapter.notifyDataSetChanged();
				if (productList.getFooterViewsCount() > 0) {
					productList.removeFooterView(footer);
				}
				loadfinish = true;
				break;

			case 3:
				// 连接服务器失败
				AlertMsg.ToastLong(Product1Activity.this, getString(R.string.conn_server_timed_out));
				// The footer is only attached during a next-page load, so loadfinish is reset only
				// when such a load failed.
				if (productList.getFooterViewsCount() > 0) {
					productList.removeFooterView(footer);
					loadfinish = true;
				}
				loadingFail.setVisibility(View.VISIBLE);
				headLoading.setVisibility(View.GONE);
				productList.setVisibility(View.GONE);
				break;

			case 24:
				// 删除产品结果
				res = (String) msg.obj;
				// Only the exact string "success" counts; anything else, including null, shows the
				// failure toast.
				if ("success".equals(res)) {
					AlertMsg.ToastLong(Product1Activity.this, getString(R.string.delete_success));
					// Position to index: the header at position 0 shifts rows by one.
					products.remove(delPosition - 1);
					adapter.notifyDataSetChanged();
					// Recomputes the page bound, e.g. 15 down to 14 with number 7 lowers maxpage
					// from 3 to 2.
					totalNum -= 1;
					if (totalNum % number == 0) {
						maxpage = totalNum / number;
					} else {
						maxpage = totalNum / number + 1;
					}
				} else {
					AlertMsg.ToastLong(Product1Activity.this, getString(R.string.delete_fail));
				}

				break;

			case 21:
				// 检查版本
				checkVersion();
				break;
				
			case 61:
				// Not posted in this class; other code can post it through SystemConfig.handler
				// while this screen is resumed.
				uploadEnd();
				break;
			}

		}
	};

	/**
	 * 监听系统的返回键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key asks for confirmation; only OK finishes the activity, and returning
			// true consumes the key.
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle(getString(R.string.notice))
					.setMessage(getString(R.string.isok_exit))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Product1Activity.this.finish();
								}

							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
			return true;

		default:
			break;
		}
		// Other keys are reported as unhandled.
		return false;

	}

	/** 当前版本 */
	private int versionCode;
	/** 当前版本名称 */
	private String versionName;
	/** 新版本名称 */
	private String newVerName;
	/** 新版本ID */
	private int newVerCode;

	/**
	 * 获取版本名称
	 * 
	 * @return 版本名称
	 */
	private String getVersionName() {
		// Stays "" if the package lookup fails.
		String versionName = "";
		// 获取版本
		PackageManager packageManager = this.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					this.getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AlertMsg.ToastLong(this, getString(R.string.get_version_error));
		}
		return versionName;
	}

	/**
	 * 获取版本号
	 * 
	 * @return 版本号
	 */
	private int getVerCode() {
		// Stays -1 if the package lookup fails, so any server code above -1 counts as newer in
		// checkVersion.
		int verCode = -1;
		// 获取版本
		PackageManager packageManager = this.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					this.getPackageName(), 0);
			verCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			AlertMsg.ToastLong(this, getString(R.string.get_version_error));
		}
		return verCode;
	}

	/**
	 * 获取服务器版本详情
	 * 
	 * @return 服务器返回的版本信息
	 */
	private String getVerContent() {
		HttpURLConnection conn;
		try {
			// The version URL is built on EmatchBizUtil.HOST with a GET query naming the JSON
			// method and type AD_BIZ.
			String verServer = EmatchBizUtil.HOST + "EmatchVersion/VersionServlet";
			if (checkTestUser(username)) {
				verServer += "?method=" + "JSON" + "&type="
						+ "AD_BIZ";
			} else {
				verServer += "?method=" + "JSON" + "&type="
						+ "AD_BIZ";
			}

			URL url = new URL(verServer);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("GET");
			// Only an HTTP 200 body is returned; other codes and IO errors give null, and new
			// JSONArray(null) in getServerVersion then throws and is swallowed there.
			if (conn.getResponseCode() == 200) {
				return StringUtils.inputStream2String(conn.getInputStream());
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取服务器版本
	 * 
	 */
	private void getServerVersion() {
		new Thread() {
			public void run() {
				try {
					// The version check starts five seconds after this thread does, and all of its
					// failures are silent.
					Thread.sleep(5000);
					versionName = getVersionName();
					versionCode = getVerCode();
					String verjson = getVerContent();
					// Expects a JSON array whose first object holds verCode and verName; an empty
					// array posts nothing.
					JSONArray array = new JSONArray(verjson);
					if (array.length() > 0) {
						JSONObject obj = array.getJSONObject(0);
						try {
							newVerCode = Integer.parseInt(obj
									.getString("verCode"));
							newVerName = obj.getString("verName");
						} catch (Exception e) {
							// Bad fields give -1, which is never above versionCode, so no update
							// dialog appears.
							newVerCode = -1;
							newVerName = "";
						}
						// The dialog must be built on the UI thread, so the result goes through
						// message 21.
						handler.sendEmptyMessage(21);
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/**
	 * 检查版本更新
	 */
	private void checkVersion() {
		// Compares the integer version codes only; the names are used just for the dialog text.
		if (newVerCode > versionCode) {
			doNewVersionUpdate();
		}
	}

	/**
	 * 检查新版本更新
	 */
	private void doNewVersionUpdate() {
		String verName = this.versionName;
		StringBuffer sb = new StringBuffer();
		sb.append(getString(R.string.cur_version));
		sb.append(verName);
		sb.append(getString(R.string.find_new_version));
		sb.append(newVerName);
		sb.append(getString(R.string.is_update));
		// The message reads: current version, its name, new version found, its name, update
		// prompt. The dialog is made non-cancelable, so the user must pick a button.
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.version_update))
				.setMessage(sb.toString())
				// 设置内容
				.setPositiveButton(getString(R.string.update),// 设置确定按钮
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 开始更新
								// 跳转到更新服务
								Intent updateIntent = new Intent(
										Product1Activity.this,
										UpdateService.class);
								// Starts UpdateService; "not update" does nothing.
								startService(updateIntent);
							}
						})
				.setNegativeButton(getString(R.string.not_update),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();// 创建
		// 设定为不可以取消
		dialog.setCancelable(false);
		// 显示对话框
		dialog.show();
	}

	/**
	 * 更改状态
	 * 
	 * @param view
	 *            被点击的状态按钮
	 */
	public void changeStatus(View view) {
		// Each case highlights one button and picks a status: newBtn gives OPEN, auditBtn NEW,
		// onlineBtn ACTIVE, offlineBtn COMPLETE.
		switch (view.getId()) {
		case R.id.newBtn:
			newBtn.setBackgroundResource(R.drawable.tab_manage_center_press);
			auditBtn.setBackgroundResource(R.drawable.tab_manage_center_normal);
			onlineBtn
					.setBackgroundResource(R.drawable.tab_manage_left_normal);
			offlineBtn
					.setBackgroundResource(R.drawable.tab_manage_right_normal);
			status = "OPEN";
			break;

		case R.id.auditBtn:
			newBtn.setBackgroundResource(R.drawable.tab_manage_center_normal);
			auditBtn.setBackgroundResource(R.drawable.tab_manage_center_press);
			onlineBtn
					.setBackgroundResource(R.drawable.tab_manage_left_normal);
			offlineBtn
					.setBackgroundResource(R.drawable.tab_manage_right_normal);
			status = "NEW";
			break;

		case R.id.onlineBtn:
			newBtn.setBackgroundResource(R.drawable.tab_manage_center_normal);
			auditBtn.setBackgroundResource(R.drawable.tab_manage_center_normal);
			onlineBtn
					.setBackgroundResource(R.drawable.tab_manage_left_press);
			offlineBtn
					.setBackgroundResource(R.drawable.tab_manage_right_normal);
			status = "ACTIVE";
			break;

		case R.id.offlineBtn:
			newBtn.setBackgroundResource(R.drawable.tab_manage_center_normal);
			auditBtn.setBackgroundResource(R.drawable.tab_manage_center_normal);
			onlineBtn
					.setBackgroundResource(R.drawable.tab_manage_left_normal);
			offlineBtn
					.setBackgroundResource(R.drawable.tab_manage_right_press);
			status = "COMPLETE";
			break;
		}
		// Every button click reloads page 1 of the chosen status.
		refresh = true; // 刷新一下数据
		getFirstPageProduct();
	}

	public void toRefresh(View v) {
		// getFirstPageProduct also hides the list, so only these two views are set here.
		headLoading.setVisibility(View.VISIBLE);
		loadingFail.setVisibility(View.GONE);
		refresh = true;
		getFirstPageProduct();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Published only while the screen is resumed; onPause clears it again.
		SystemConfig.handler = handler;
		// 判断是否刷新数据
		if (shared.getInt("refreshFlag", 0) == 1) {
			if ("NEW".equals(status)) {
				changeStatus(auditBtn);
			} else if ("OPEN".equals(status)) {
				changeStatus(newBtn);
			} else {
				refresh = true;
				getFirstPageProduct();
			}
			setNoFrash();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		SystemConfig.handler = null;
	}

	/**
	 * 创建选择服务器的对话框
	 */
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
		case 20:
			AlertDialog.Builder b1 = new AlertDialog.Builder(this);
			b1.setCancelable(false);
			b1.setTitle("请选择服务器");
			// Item 0 starts checked; indexes 0 to 3 pick the base URL, and any other index leaves
			// WS_BASE_URL unchanged.
			b1.setSingleChoiceItems(EmatchBizUtil.servers, 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								EmatchBizUtil.WS_BASE_URL = EmatchBizUtil.WS_BASE_URL_OFFICE;
							}
							if (which == 1) {
								EmatchBizUtil.WS_BASE_URL = EmatchBizUtil.WS_BASE_URL_TEST_OUT;
							}
							if (which == 2) {
								EmatchBizUtil.WS_BASE_URL = EmatchBizUtil.WS_BASE_URL_TEST_IN;
							}
							if (which == 3) {
								EmatchBizUtil.WS_BASE_URL = EmatchBizUtil.WS_BASE_URL_OUT;
							}
							if (!EmatchBizUtil.baseCache.exists()) {
								EmatchBizUtil.baseCache.mkdirs();
							}
							// After the choice, the dialog does the same start-up steps as
							// onCreate's else branch.
							dialog.cancel();
							getFirstPageProduct(); // 显示前面个数的商品
							getServerVersion(); // 获取版本
							// Marks the server as chosen so later onCreate calls skip dialog 20.
							MainActivity.choseServerFrist = 1;
							new Thread(new Runnable() {

								@Override
								public void run() {
									// 初始化isLoc的值
									SystemConfig.isLoc = BizService
											.getBizIsLoc(bid);
									SystemConfig.bizStatus = BizService
											.getBizIsActive(bid);
								}
							}).start();

						}
					});
			dialog = b1.create();
			break;
		}
		return dialog;
	}
	
	public void uploadEnd(){
		// The adapter is null until a non-empty first page has loaded.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

}
