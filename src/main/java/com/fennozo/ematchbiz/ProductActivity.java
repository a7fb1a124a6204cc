/*
 * Shows a merchant's products in a pull-to-refresh list, fetching pages from ProductService on
 * worker threads and handing results to the main thread through a Handler keyed by message codes
 * 1, 2, 3, 21, 24 and 61. onCreate reads the merchant id from shared preferences, then either
 * makes test users pick a server base URL first or starts loading at once; both paths load the
 * first page, check for a newer app version after a delay, and fetch location and activation
 * status. Scrolling to the bottom requests the next page, with loadfinish preventing overlapping
 * loads. A long press offers deletion, after which totalNum and maxpage are recomputed. The
 * category index catChoosed chooses between all-product and per-category queries throughout.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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

public class ProductActivity extends Activity{
	private Button selectCat;//按大类选择
	private MyListView productList;//产品列表
	private View footer;//脚栏
	private LinearLayout headLoading,loadingFail;//菊花载入显示、菊花错误显示
	
	private ProductListAdapter adapter;
	private List<Product> products;
	/**
	 * number is the page size used in every query; maxpage is totalNum divided by number rounded
	 * up, e.g. 15 products with number 7 gives 3 pages.
	 */
	private int totalNum = 0,number = 7,maxpage = 0;//最多的记录数、总共显示行数、最大页数
	
	private SharedPreferences shared;
	
	private String bid;//商家编号
	private String username;
	
	/**
	 * Set false when a next-page request starts and back to true by message 2, or by message 3
	 * while the footer is shown, so only one next-page request runs at a time.
	 */
	private boolean loadfinish = true;//上拉加载完成标志
	/**
	 * Passed through to every ProductService query; only the pull-down listener sets it.
	 */
	private boolean refresh = false;//刷新标志
	/**
	 * Index into EmatchBizUtil.PRODUCT_CATS, where 0 means all categories and picks the
	 * non-category queries.
	 */
	private int catChoosed = 0;//已选择的分类
	
	private SharedPreferences sp;
	private String versionName;//本地版本
	private int versionCode;//本地版本号
	private String newVerName;//服务器最新版本
	private int newVerCode;//服务器最新版本号
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.productlist);
		// sp and shared open the same "ematch_shared" file; shared is assigned inside initView, so
		// initView must run before bid is read below.
		sp = super.getSharedPreferences("ematch_shared", Context.MODE_PRIVATE);
		this.username = sp.getString("loginUsername", null);
		// initView must come first because initEvent attaches listeners to the productList it
		// looks up.
		initView();initEvent();
		this.selectCat.setText(EmatchBizUtil.PRODUCT_CATS[this.catChoosed]);
		this.bid = shared.getString("loginUserId", null);
		String loginId = shared.getString("loginUsername", null);
		//校验用户，赋值url
		EmatchBizUtil.WS_BASE_URL = EmatchBizUtil.WS_BASE_URL_OFFICE;
		
		// Spinner visible, failure panel and list hidden until handler message 1 or 3 switches
		// them.
		headLoading.setVisibility(View.VISIBLE);loadingFail.setVisibility(View.GONE);productList.setVisibility(View.GONE);
		// Test users get the non-cancelable server picker instead, whose click handler runs the
		// same three startup tasks after setting the URL.
		if(checkTestUser(loginId)){//在测试名单内
			this.showDialog(20);//服务器选择
		}else{//正式用户
			getFirstPageProduct();//加载数据
			getServerVersion();//版本更新
			// Results land in SystemConfig static fields from this worker thread; nothing in this
			// class waits for them.
			new Thread(new Runnable(){
				public void run(){
					//获取商家定位及激活状态
					SystemConfig.isLoc = BizService.getBizIsLoc(bid);
					SystemConfig.bizStatus = BizService.getBizIsActive(bid);	
				}
			}).start();
		}
	}
	
	/**
	 * 判断该用户是否在测试名单
	 */
	private boolean checkTestUser(String username){
		// False for an empty name; true only on an exact match with an entry of
		// EmatchBizUtil.checkUsers.
		boolean result = false;
		if(!ValidateUtil.isEmpty(username)){
			for(String id:EmatchBizUtil.checkUsers){
				if(username.equals(id)){
					result = true;break;
				}
			}
		}
		return result;
	}
	
	/**
	 * 初始化事件监听
	 */
	private void initEvent(){
		productList.setOnScrollListener(new ScrollListener());//滚动监听 上拉刷新
		productList.setonRefreshListener(new MyListView.OnRefreshListener(){//下拉刷新
			@Override
			public void onRefresh() {
				refresh = true;//设置强制刷新
				getFirstPageProduct();//重新加载第一页产品信息
			}
		});
		productList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Position 0 is the list's refresh header, so products are shifted by one:
				// position 1 maps to products.get(0), and positions past products.size() fall on
				// the footer.
				if(position < 1 || position > products.size()){//下拉刷新的头部和加载中的脚部不是产品
					return;
				}
				Intent intent = new Intent(ProductActivity.this,ProductInfoActivity.class);
				intent.putExtra("pid", products.get(position - 1).getPid());
				startActivity(intent);
			}
		});
		productList.setOnItemLongClickListener(new LongClickListener());
	}
	
	private void initView(){
		this.selectCat = (Button)findViewById(R.id.selectCat);
		this.productList = (MyListView)findViewById(R.id.productList);
		// Inflated once and reused: added while a next page loads and removed when message 2 or 3
		// arrives.
		footer = getLayoutInflater().inflate(R.layout.footer, null);	
		this.headLoading = (LinearLayout)findViewById(R.id.headLoading);
		this.loadingFail = (LinearLayout)findViewById(R.id.loadingFail);
		
		shared = super.getSharedPreferences("ematch_shared", Context.MODE_PRIVATE);
		//初始化缓存文件的创建
		if(!EmatchBizUtil.baseCache.exists()){
			EmatchBizUtil.baseCache.mkdirs();
		}
		if(!EmatchBizUtil.productCache.exists()){
			EmatchBizUtil.productCache.mkdirs();
		}
		if(!EmatchBizUtil.contentCache.exists()){
			EmatchBizUtil.contentCache.mkdirs();
		}
	}
	
	/**
	 * 加载第一页产品信息
	 */
	private void getFirstPageProduct(){
		new Thread(new Runnable() {
			public void run() {
				try {
					// Without a merchant id no query runs and failure message 3 is shown.
					if(bid!=null){
						List<Product> results = new ArrayList<Product>();
						String numRes = null;
						String cat = null;
						// The total count is fetched before page 1; a null count sends failure and
						// returns without requesting products.
						if(catChoosed == 0){//全部类别下
							//全部产品总数获取
							numRes = ProductService.getAllProductNumByBid(bid,refresh,ProductActivity.this);
							if(numRes == null){
								handler.sendMessage(handler.obtainMessage(3, null));
								return;
							}else{
								// A non-numeric count makes Integer.valueOf throw, which the outer
								// catch turns into message 3.
								totalNum = Integer.valueOf(numRes);
							}
							//请求一页产品
							results = ProductService.getProductsByBid(1, number, Long.valueOf(bid),refresh,ProductActivity.this);
						}else{//指定类别下
							//指定产品总数获取
							cat = EmatchBizUtil.PRODUCT_CATS[catChoosed];
							numRes = ProductService.getBizProductNumByCat(bid, cat, refresh, ProductActivity.this);
							if(numRes == null){
								handler.sendMessage(handler.obtainMessage(3, null));
								return;
							}else{
								totalNum = Integer.valueOf(numRes);
							}
							//查询第一页指定产品信息
							results = ProductService.getProductsByCat(1, number, Long.valueOf(bid), cat, refresh, ProductActivity.this);
						}
						//获取产品数据失败
						if(results == null){
							handler.sendEmptyMessage(3);
						}else{//获取产品数据正常
							//页数计算
							if(totalNum%number==0){
								maxpage = totalNum/number;
							}else{
								maxpage = totalNum/number+1;
							}
							// The fetched list travels as msg.obj and becomes the products field
							// on the main thread.
							handler.sendMessage(handler.obtainMessage(1, results));
						}
					}else{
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
	 * 构造器 Handler处理上述
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			 switch (msg.what) {
			 	case 1://加载第一页产品信息
					products = (List<Product>)msg.obj;
					// An empty result shows a toast that differs by whether a category filter is
					// active; a new adapter is still installed below, so the list shows empty.
					if(catChoosed==0 && ValidateUtil.isEmpty(products)){
						AlertMsg.ToastLong(ProductActivity.this, getString(R.string.has_no_product));
						if(adapter!=null){
							adapter.notifyDataSetChanged();
						}
					}
					if(catChoosed!=0 && ValidateUtil.isEmpty(products)){
						AlertMsg.ToastLong(ProductActivity.this, getString(R.string.has_no_product_type));
						if(adapter!=null){
							adapter.notifyDataSetChanged();
						}
					}
					// A new adapter wraps the new list on each first-page load, since products now
					// refers to a different list object.
					adapter = new ProductListAdapter(ProductActivity.this, products, R.layout.productlist_item, EmatchBizUtil.productCache);
					productList.setAdapter(adapter);
					productList.onRefreshComplete();
					headLoading.setVisibility(View.GONE);loadingFail.setVisibility(View.GONE);productList.setVisibility(View.VISIBLE);
					break;
				case 2://加载第n页产品信息
					// Appends to the same list the adapter already holds, so notifying it is
					// enough to show the new rows.
					products.addAll((List<Product>)msg.obj);
					adapter.notifyDataSetChanged();
					if(productList.getFooterViewsCount()>0){
						productList.removeFooterView(footer);
					}
					loadfinish = true;
					break;
				case 3://加载数据失败
					AlertMsg.ToastLong(ProductActivity.this, getString(R.string.conn_server_timed_out));
					// loadfinish is reset only when a footer is attached, meaning a next-page load
					// was in progress.
					if(productList.getFooterViewsCount()>0){
						productList.removeFooterView(footer);
						loadfinish = true;
					}
					// Any failure, including a failed next page, replaces the list with the
					// failure panel; toRefresh brings it back.
					loadingFail.setVisibility(View.VISIBLE);headLoading.setVisibility(View.GONE);productList.setVisibility(View.GONE);
					break;
				 case 24://删除销品
					 String res = (String)msg.obj;
				        if("success".equals(res)){
				        	AlertMsg.ToastLong(ProductActivity.this, getString(R.string.delete_success));
				        	// delPosition is a list position, so minus one gives the products
				        	// index, matching the click listener's offset.
				        	products.remove(delPosition - 1);
				        	adapter.notifyDataSetChanged();
				        	// The page count follows the new total: 15 to 14 products drops
				        	// maxpage from 3 to 2 with number 7.
				        	totalNum--;
							if(totalNum%number==0){
								maxpage = totalNum/number;
							}else{
								maxpage = totalNum/number+1;
							}
				        }else{
				        	AlertMsg.ToastLong(ProductActivity.this, getString(R.string.delete_fail));
				        }
					break;
				case 61://上传图片结束
					uploadEnd();
					break;
				case 21://处理服务器最新版本
					checkVersion();
					break;
			}
		}
	};
	
	/**
	 * 标志设成false
	 */
	private void setNoFrash(){
		// Resetting refreshFlag to 0 makes onResume reload only once per time the flag is set to
		// 1.
		SharedPreferences.Editor editor = shared.edit();
		editor.putInt("refreshFlag", 0);
		editor.commit();
	}
	
	public void addProduct(View v){
		ProductActivity.this.startActivity(new Intent(ProductActivity.this,ProductAdd1Activity.class));
	}
	
	public void toSearchProduct(View v){
		ProductActivity.this.startActivity(new Intent(ProductActivity.this,ProductSearchActivity.class));
	}
	
	@Override
	protected void onResume() {//当新建产品的时候，重现刷新最新产品
		super.onResume();
		// A refreshFlag of 1 triggers a first-page reload, then the flag is cleared.
		if(this.shared.getInt("refreshFlag", 0)==1){
			getFirstPageProduct();
			setNoFrash();
		}
	}
	
	/**
	 * 选择类别操作  弹出类别选择框
	 * @param v
	 */
	public void changeProCat(View v){
		this.showDialog(12);//弹出框选择类别
	}
	
	/**
	 * 生成选择类别框
	 */
	@Override
	public Dialog onCreateDialog(int id,Bundle bundle){
		Dialog dialog = null;
		switch (id) {
			case 12:
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setIcon(R.drawable.menu_settings);
				// The current catChoosed is pre-checked; catChoosed is updated before the reload
				// because getFirstPageProduct reads it on its own thread.
				b.setSingleChoiceItems(EmatchBizUtil.PRODUCT_CATS, catChoosed, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						catChoosed = which;
						selectCat.setText(EmatchBizUtil.PRODUCT_CATS[catChoosed]);
						getFirstPageProduct();
						dialog.dismiss();//选择即消失
					}
				});
				dialog = b.create();
				break;
			case 20://服务器选择
				AlertDialog.Builder b1 = new AlertDialog.Builder(this);
				// Non-cancelable, so a test user must choose a server; data loading starts only
				// from this click.
				b1.setCancelable(false);
				b1.setTitle("请选择服务器");
				b1.setSingleChoiceItems(EmatchBizUtil.servers,0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes EmatchBizUtil.servers: 0, 1 and 2 select the office, outer
						// test and inner test base URLs.
						if(which==0)EmatchBizUtil.WS_BASE_URL = EmatchBizUtil.WS_BASE_URL_OFFICE;
						if(which==1)EmatchBizUtil.WS_BASE_URL = EmatchBizUtil.WS_BASE_URL_TEST_OUT;
						if(which==2)EmatchBizUtil.WS_BASE_URL = EmatchBizUtil.WS_BASE_URL_TEST_IN;
						if(!EmatchBizUtil.baseCache.exists()){
							EmatchBizUtil.baseCache.mkdirs();
						}
						dialog.cancel();
						getFirstPageProduct();//加载数据
						getServerVersion();//版本更新
						new Thread(new Runnable(){
							public void run(){
								//获取商家定位及激活状态
								SystemConfig.isLoc = BizService.getBizIsLoc(bid);
								SystemConfig.bizStatus = BizService.getBizIsActive(bid);	
							}
						}).start();
					}
				});
				dialog = b1.create();
				break;
		}
		return dialog;
	}

	/**
	 * 监听事件
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		switch (keyCode) {
			// The back key asks for confirmation and returns true so the default handling does not
			// close the screen; other keys return false.
			case KeyEvent.KEYCODE_BACK:
				AlertDialog.Builder build = new AlertDialog.Builder(this);
				build.setTitle(ProductActivity.this.getString(R.string.notice))
					 .setMessage(ProductActivity.this.getString(R.string.isok_exit))
					 .setPositiveButton(ProductActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton(ProductActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					}).show();
				return true;
		}
		return false;
	}

	/**
	 * 取本系统版本信息
	 * @return 版本名称
	 */
	private String getVersionName(){
		PackageManager packageManager = this.getPackageManager();
		// Returns an empty string when the package lookup fails, after a toast.
		String version = "";
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AlertMsg.ToastLong(ProductActivity.this, getString(R.string.get_version_error));
		}
		return version;
	}
	
	/**
	 * 取本系统号
	 */
	private int getVerCode() {
		// Stays -1 if the lookup fails, so any non-negative server version code would count as
		// newer in checkVersion.
		int verCode = -1;
		PackageManager packageManager = this.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
			verCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			AlertMsg.ToastLong(ProductActivity.this, getString(R.string.get_version_error));
		}
		return verCode;
	}
	
	/**
	 * 取服务器相应版本内容
	 */
	private String getVerContent(){
		HttpURLConnection conn;
		try {
			// Builds a GET to the version servlet under EmatchBizUtil.HOST with the same JSON and
			// AD_BIZ query for every user.
			String url = EmatchBizUtil.HOST + "EmatchVersion/VersionServlet";
			if(this.checkTestUser(username)){
				url += "?method="+"JSON"+"&type="+"AD_BIZ";
			}else{
				url += "?method="+"JSON"+"&type="+"AD_BIZ";
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10*1000);
			conn.setRequestMethod("GET");
			// Only a 200 response returns its body; other statuses and I/O errors return null.
			if(conn.getResponseCode()==200){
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
	 * 处理json数据
	 */
	private void getServerVersion(){
		new Thread(){
			public void run() {
				try {
					// Waits five seconds after startup before comparing versions.
					Thread.sleep(5000);
					versionName = getVersionName();
					versionCode = getVerCode();
					String verjson = getVerContent();
					// A null body makes JSONArray throw; the empty outer catch then drops the
					// check and message 21 is never sent.
					JSONArray array = new JSONArray(verjson);
					if(array.length()>0){
						JSONObject obj = array.getJSONObject(0);
						try{
							// Only the first array element is read; unreadable fields set
							// newVerCode to -1, which never exceeds the local code, itself at
							// least -1.
							newVerCode = Integer.parseInt(obj.getString("verCode"));
							newVerName = obj.getString("verName");
						}catch(Exception e) {
							newVerCode = -1;
							newVerName = "";
						}
						// The version fields are written on this thread and read in checkVersion
						// after message 21 reaches the main thread.
						handler.sendEmptyMessage(21);
					}
				}catch(Exception e){
				}
			}
		}.start();
	}
	
	/**
	 * 处理服务器最新版本的时候  提示更新
	 */
	private void checkVersion() {
		// Only a strictly higher server code prompts: server 12 against local 11 prompts, equal
		// codes do not.
		if (newVerCode > versionCode) {
			doNewVersionUpdate();
		}
	}
	
	/**
	 * 更新操作
	 */
	private void doNewVersionUpdate(){
		// The prompt text joins string resources with the local and server version names.
		String verName = versionName;
		StringBuffer sb = new StringBuffer();
		sb.append(getString(R.string.cur_version));
		sb.append(verName);
		sb.append(getString(R.string.find_new_version));
		sb.append(newVerName);
		sb.append(getString(R.string.is_update));
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.version_update))
				.setMessage(sb.toString())
				.setPositiveButton(getString(R.string.update),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {//下载版本更新
								// Downloading is handed to UpdateService; this screen stays open.
								Intent updateIntent = new Intent(ProductActivity.this,UpdateService.class);
								startService(updateIntent);
							}
						})
				.setNegativeButton(getString(R.string.not_update),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								//do nothing
							}
						}).create();// 创建
		// Back and outside taps cannot dismiss it, so the user must pick update or not update.
		dialog.setCancelable(false);
        dialog.show();
	}
	
	/**
	 * 菊花点击刷新
	 * @param v
	 */
	public void toRefresh(View v){
		// Retry from the failure panel: spinner on, failure panel off, then the same first-page
		// load.
		headLoading.setVisibility(View.VISIBLE);loadingFail.setVisibility(View.GONE);
		getFirstPageProduct();
	}

	/**
	 * 上传图片处理
	 */
	public void uploadEnd(){
		// Runs on message 61 and only redraws the current rows.
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 滚动监听 上拉刷新
	 *
	 */
	private final class ScrollListener implements AbsListView.OnScrollListener {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			// MyListView receives the first visible index on every scroll.
			productList.setOnScroll(firstVisibleItem);//位置判断	
			int i,lastItemid = productList.getLastVisiblePosition();
			// Pages loaded are derived from the item count minus the header: header plus 7
			// products gives 8, (8-1)%7 is 0, so 1 page and nextpage 2; with 10 products, 10/7+1
			// gives 2 and nextpage 3.
			if ((lastItemid + 1) == totalItemCount) {
				if (totalItemCount > 0) {// 滚动到底部
					if ((totalItemCount - 1) % number == 0) {
						i = (totalItemCount - 1) / number;
					} else {
						i = (totalItemCount - 1) / number + 1;
					}
					final int nextpage = i + 1;
					// nextpage beyond maxpage means the last page is already shown; loadfinish
					// blocks a second request while the footer is up.
					if (nextpage <= maxpage && loadfinish) {//最多都填满了，不会触发上拉			
						loadfinish = false;
						productList.addFooterView(footer);
						new Thread(new Runnable() {
							public void run() {
								// catChoosed and refresh are read when the thread runs, so the
								// query uses whatever filter is current then.
								List<Product> results = new ArrayList<Product>();
								if(catChoosed == 0){//全部
									results = ProductService.getProductsByBid(nextpage, number, Long.valueOf(bid),refresh,ProductActivity.this);
								}else{
									results = ProductService.getProductsByCat(nextpage, number, Long.valueOf(bid), EmatchBizUtil.PRODUCT_CATS[catChoosed],refresh,ProductActivity.this);
								}
								if(results == null){
									// A null page goes through the same failure message 3 as a
									// first-page failure.
									handler.sendMessage(handler.obtainMessage(3, null));
								}else{
									handler.sendMessage(handler.obtainMessage(2, results));
								}
								
							}
						}).start();
					}
				}
			}
		}
	}
	
	//listview的长按事件
	private int delPosition;//删除位置
	private final class LongClickListener implements AdapterView.OnItemLongClickListener {
		
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
			// Same header and footer guard as the click listener; returning false leaves those
			// rows unhandled.
			if(position < 1 || position > products.size()){
				return false;
			}
			delPosition = position;
			CharSequence[] items = {"删除产品","取消"};
			 new AlertDialog.Builder(ProductActivity.this).setTitle("选项").setItems(items, 
					 	new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,int which) {
						        switch(which){
						            case 0:
						    	        new Thread(){ 				    	        	
							                public void run() {
							           		 // The captured position picks the product on the
							           		 // worker thread; the server's string reply is passed
							           		 // on unchanged as message 24.
							           		 String res = ProductService.deleteProduct(products.get(position-1).getPid());
							           		 handler.sendMessage(handler.obtainMessage(24,res));
							                }
							            }.start(); 
						            break;
						            case 1:
						            	//取消返回
							        break;
						        }
						    }
					 }).show();
			return true;//长按已处理，不再触发单击
		}
	}
	
}
