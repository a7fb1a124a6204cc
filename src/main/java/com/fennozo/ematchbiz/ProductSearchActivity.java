/*
 * Searches the logged-in business's products by keyword and shows them in a list that loads more
 * pages as the user scrolls to the bottom. An editor action starts a background thread that
 * fetches the total count and the first page. Results return to the UI thread through the handler,
 * where message code 1 builds the adapter, 2 appends a page and 3 reports a timeout. The
 * loadfinish flag is shared by the search, the scroll listener and the handler so that only one
 * fetch runs at a time. maxpage, derived from the total count, caps paging, and long-clicking an
 * item offers deletion.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fennozo.ematchbiz.adapter.ProductListAdapter;
import com.fennozo.ematchbiz.model.Product;
import com.fennozo.ematchbiz.service.ProductService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.util.List;

/**
 * 产品搜索
 */
public class ProductSearchActivity extends Activity {
	ListView proSearchList;
	EditText proSearch;
	List<Product> products;
	ProgressDialog pd;
	ProductListAdapter adapter;
	View footer;
	SharedPreferences shared;
	
	/**
	 * Page size. Each request asks for 7 products, and the same value derives maxpage and the next
	 * page number.
	 */
	private int number = 7;
	private int maxpage = 0;
	/**
	 * True while no fetch is running. It is cleared before a fetch thread starts and set back in
	 * the handler.
	 */
	private boolean loadfinish = true;
	private String searchContent = null;
	
	/**
	 * Runs on the UI thread. Codes: 1 is a new first page, 2 is an appended page, 3 is no server
	 * reply or an exception.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 1) {
				if(pd != null) {
					pd.dismiss();
					loadfinish = true;
				}
				
				// Replaces the whole list, so later pages are appended to this result.
				products = (List<Product>) msg.obj;
				if(ValidateUtil.isEmpty(products)) {
					AlertMsg.ToastLong(ProductSearchActivity.this,
							getString(R.string.has_no_search_product));
					proSearchList.setAdapter(null); //不再显示上次搜索的结果
				} else {
					adapter = new ProductListAdapter(ProductSearchActivity.this, products, R.layout.productlist_item,EmatchBizUtil.productCache);
					proSearchList.addFooterView(footer); //最开始给ListView添加脚部视图一定要放在setAdapter()之前，否则不显示脚部视图元素
					proSearchList.setAdapter(adapter);
					proSearchList.removeFooterView(footer); //remove放在setAdapter()之后，否则也不起作用
				}
			}
			
			if(msg.what == 2) {
				if(pd != null) {
					pd.dismiss();
				}
				
				if(msg.obj != null) { //没取到这一页时不追加
					products.addAll((List<Product>)msg.obj);
				}
				adapter.notifyDataSetChanged();
				
				if(proSearchList.getFooterViewsCount() > 0) {
					proSearchList.removeFooterView(footer);
				}
				loadfinish = true;
			}
			
			if(msg.what == 3) {
				if(pd != null) {
					pd.dismiss();
				}
				loadfinish = true;
				AlertMsg.ToastLong(ProductSearchActivity.this,
						"连接服务器超时");
			}
			
			// Listeners are re-registered after every message, so click positions index into the
			// current products list.
			initProductListEvent();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product_search);
		
		proSearchList = (ListView)findViewById(R.id.proSearchList);
		proSearch = (EditText)findViewById(R.id.etProSearch);
		footer = getLayoutInflater().inflate(R.layout.footer, null);
		shared = super.getSharedPreferences("ematch_shared", 
				Context.MODE_PRIVATE);
		
		proSearchList.setOnScrollListener(new ScrollListener());
		
		proSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				searchContent = proSearch.getText().toString();				
				if(ValidateUtil.isEmpty(searchContent)) {
					AlertMsg.ToastLong(ProductSearchActivity.this,
							getString(R.string.product_search_hint));
				} else {
					getFirstPageProduct();
				}
				return false;
			}
		});
	}
	
	/**
	 * 获得搜索后首页产品信息
	 */
	private void getFirstPageProduct() {
		// Skips the request entirely while an earlier search or page fetch is still running.
		if(loadfinish) {
			loadfinish = false;
			pd = ProgressDialog.show(ProductSearchActivity.this, null, 
					"正在搜索中...", true, false);
			new Thread(new Runnable() {
				public void run() {
					try {
						// The business id is the login id stored in shared preferences; the search
						// runs only when one is stored.
						String bid = shared.getString("loginUserId",null);
						if(bid != null){							
							String numRes = ProductService.getBizProductNumBySearch(
									bid, searchContent);
							// A null count is treated like a timeout and reported with code 3.
							if(numRes == null) {
								handler.sendMessage(handler.obtainMessage(3,
										null));
								return;
							} else {
								// Integer.valueOf throws on non-numeric text; the catch below
								// turns that into message 3.
								int totalNum = Integer.valueOf(numRes);
								List<Product> results = 
									ProductService.getProductsBySearch(1, number,
											Long.valueOf(bid), searchContent);
								// maxpage is totalNum divided by number, rounded up. For example,
								// 14 products give 2 pages and 15 give 3.
								if(totalNum % number == 0) {
									maxpage = totalNum / number;
								} else {
									maxpage = totalNum / number + 1;
								}
								
								handler.sendMessage(handler.obtainMessage(1, 
										results));
							}
						}
					}catch(Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(3);
					}
				}
			}).start();
		}
	}
	
	public void initProductListEvent() {
		proSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ProductSearchActivity.this, ProductInfoActivity.class);
				intent.putExtra("pid", products.get(position).getPid());
				startActivity(intent);
			}
		});
		
		//设置长按事件
		proSearchList.setOnItemLongClickListener(new LongClickListener());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A refreshFlag of 1 in shared preferences reruns the last search. The flag is then reset
		// to 0, so the refresh happens once.
		if(adapter!=null && shared.getInt("refreshFlag", 0)==1){
			//刷新标志为1时，刷新产品列表
			getFirstPageProduct();
			adapter.notifyDataSetChanged();
			//执行刷新后，清除刷新标志
			SharedPreferences.Editor editor = shared.edit();
			editor.putInt("refreshFlag", 0);
			editor.commit();
		}
	}
	
	private final class ScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			final int lastItemid = proSearchList.getLastVisiblePosition(); //获得当前可视范围内索引最大的项
			if(lastItemid + 1 == totalItemCount) { //所有项已经滑到底部
				if(totalItemCount > 0) {
					// The number of pages already shown, rounded up, plus one. For example, 14
					// rows give 2 pages, so page 3 is requested; 7 rows request page 2.
					int nextpage = totalItemCount%number == 0 ? 
							totalItemCount/number : totalItemCount/number + 1;
					nextpage = nextpage+1;
					
					// Fetches only when the next page exists and no other load is in progress.
					if(nextpage<=maxpage && loadfinish) {
						loadfinish = false;
						// The footer acts as a loading indicator until handler code 2 removes it.
						proSearchList.addFooterView(footer);
						// The anonymous Runnable can only capture a final local, so the page
						// number is copied here.
						final int nextpage1 = nextpage;
						new Thread(new Runnable() {
							public void run() {
								String bid = shared.getString("loginUserId",null);
								if(bid != null){
									List<Product> results = 
											ProductService.getProductsBySearch(nextpage1, number,
													Long.valueOf(bid), searchContent);
									//线程阻塞1秒钟
									try {
											Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									// results can be null. Code 2 then appends nothing but still
									// refreshes the list and clears loadfinish.
									handler.sendMessage(handler.obtainMessage(2, 
											results));
								}
							}
						}).start();
					}
				}
			}
		}
	}
	
	public void back(View v){
		finish();
	}
	
	/**
	 * 长按事件监听类，删除产品
	 *
	 */
	public final class LongClickListener implements AdapterView.OnItemLongClickListener {
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				final int position, long arg3) {
			// Index 0 deletes and index 1 cancels, matching the cases of the switch below.
			final CharSequence[] items = {"删除产品","取消"};
			AlertDialog dlg = new AlertDialog.Builder(ProductSearchActivity.this)
			.setTitle("选项").setItems(items, new DialogInterface.OnClickListener(){

				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0: //删除产品
						new Thread(new Runnable() {
							public void run() {
								// The delete request runs off the UI thread, and its result is
								// posted back through the handler.
								final String result = ProductService.
										deleteProduct(products.get(position).getPid());
								handler.post(new Runnable() { //结果回到界面线程显示
									public void run() {
										// Only the literal "success" counts as deleted. The row is
										// then removed locally by its position, with no new
										// search.
										if("success".equals(result)) {						
											AlertMsg.ToastLong(ProductSearchActivity.this, getString(R.string.delete_success));
											products.remove(position);
											adapter.notifyDataSetChanged();
										} else {
											AlertMsg.ToastLong(ProductSearchActivity.this, getString(R.string.delete_fail));
										}
									}
								});
							}
						}).start();
						break;
					case 1: //取消
						break;
					default:break;
					}
				}
			}).create();
			dlg.show();
			return true; //长按已处理，不再触发单击
		}
	}
}
