/*
 * Searches the logged-in merchant's coupons by text and shows them in a paged list. The editor
 * action starts getFirstPageCoupon, which on a worker thread asks the server for the match count,
 * derives maxpage from it and loads page one. Scrolling to the end then loads later pages in the
 * background. Results return as handler messages (1 first page, 2 later page, 3 timeout), and the
 * shared loadfinish flag keeps a new load from starting while one is running. Long-press deletes a
 * coupon on the server, and onResume reruns the search when refreshFlag in shared preferences is
 * 1.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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

import com.fennozo.ematchbiz.adapter.CouponListAdapter;
import com.fennozo.ematchbiz.model.Coupon;
import com.fennozo.ematchbiz.service.CouponService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.util.List;

/**
 *优惠券搜索界面
 *
 */
public class CouponSearchActivity extends Activity {
	
	ListView couponSearchList; 				//优惠券搜索列表
	EditText couponSearch; 					//优惠券搜索
	SharedPreferences shared; 				//存储数据
	View footer; 							//底端添加正在下载
	CouponListAdapter adapter;  			//优惠券列表显示适配器
	List<Coupon> coupons; 					//结果优惠券集合
	private ProgressDialog pd; 				//进度条
	/**
	 * The page size; onScroll also uses it to work out the next page number.
	 */
	private int number = 7; 				//每页读取7条数据
	/**
	 * Set by the first-page load from the match count; onScroll loads no page beyond it.
	 */
	private int maxpage = 0; 				//总页数
	/**
	 * Cleared when a load starts and set again by each handler outcome, so a second search or page
	 * load cannot start in the meantime.
	 */
	private boolean loadfinish = true; 		//数据是否加载完成
	private String searchContent = null; 	//搜索内容
	
	/**
	 * Every message ends by calling initCouponListEvent, which sets the item click and long-click
	 * listeners again.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if (msg.what == 1) { //第一次打开查询（第一页）
                if(pd!=null){       
                    pd.dismiss();
                    loadfinish = true;
                }
                // An empty first page leaves the previous adapter and list (and the coupons they
                // show) in place.
                if(ValidateUtil.isEmpty((List<Coupon>) msg.obj)){
                	AlertMsg.ToastLong(CouponSearchActivity.this, getString(R.string.has_no_coupon_search));
                }else{
                	coupons = (List<Coupon>) msg.obj;
                	adapter=new CouponListAdapter(CouponSearchActivity.this, coupons, R.layout.couponlist_item, EmatchBizUtil.couponCache);
                	// The footer is added once before setAdapter, which wraps the adapter so that
                	// footers can be added later in onScroll on older Android versions. It is then
                	// removed straight away so it does not show.
                	couponSearchList.addFooterView(footer);
                	couponSearchList.setAdapter(adapter);
                	couponSearchList.removeFooterView(footer);
                }
            }
            if(msg.what == 2){ //非第一页查询
                if(pd!=null){
                    pd.dismiss();
                }
                // Appends to the list from page one, so a message 1 with results must come first.
                // A page that did not arrive adds nothing.
                if(msg.obj != null) coupons.addAll((List<Coupon>) msg.obj);
                // Runs even when no page arrived. Removing the footer brings totalItemCount back
                // to the number of coupons.
                adapter.notifyDataSetChanged();
                if(couponSearchList.getFooterViewsCount()>0){
                    couponSearchList.removeFooterView(footer);
                }
                loadfinish = true;
            }
            if(msg.what == 3){
                if(pd!=null){
                    pd.dismiss();
                }
                loadfinish = true;
                AlertMsg.ToastLong(CouponSearchActivity.this, "连接服务器超时");
            }
            initCouponListEvent();
        }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题栏
		this.setContentView(R.layout.coupon_search);
		if(!EmatchBizUtil.couponCache.exists()){
			EmatchBizUtil.couponCache.mkdirs();
		}
		couponSearchList = (ListView)findViewById(R.id.couponSearchList);
        couponSearch = (EditText)findViewById(R.id.etCouponSearch);
        footer = getLayoutInflater().inflate(R.layout.footer, null);
        shared = super.getSharedPreferences("ematch_shared", MODE_PRIVATE);
        couponSearchList.setOnScrollListener(new ScrollListener());
        couponSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				searchContent = couponSearch.getText().toString();
				if(ValidateUtil.isEmpty(searchContent)){
					AlertMsg.ToastLong(CouponSearchActivity.this, getString(R.string.product_search_hint));
				}else{
					getFirstPageCoupon();
				}
				return false;
			}});
	}

	/**
	 * Does nothing while another load is running.
	 */
	private void getFirstPageCoupon() {
		if(loadfinish){   
    		loadfinish = false;
            pd = ProgressDialog.show(CouponSearchActivity.this, null, "正在搜索中...", true, false);
            new Thread(new Runnable(){
            	public void run() {
            		try {
            			String bid = shared.getString("loginUserId",
								null); // 获取登录者ID
            			if(bid != null){
            				String numRes = CouponService.getBizCouponNumBySearch(bid,searchContent);
            				if(numRes == null ){
            					handler.sendMessage(handler.obtainMessage(3, null)); 
            				}else{
            					// A reply that is not a number throws here and ends in the catch,
            					// which reports a timeout. Page count example: 15 matches at 7 per
            					// page give 15 % 7 = 1, so maxpage = 2 + 1 = 3; 14 matches give
            					// exactly 2.
            					int totalNum = Integer.valueOf(numRes);
            					List<Coupon> results = CouponService.getBizCouponsBySearch(1, number, Long.valueOf(bid),searchContent);
            					//计算总页数
            					if(totalNum % number == 0){
            						maxpage = totalNum / number;
            					}else{
            						maxpage = totalNum / number + 1;
            					}
            					// A page that did not arrive is reported as the timeout.
            					handler.sendMessage(handler.obtainMessage(results == null ? 3 : 1, results));
            				}
            			}else{
            				// 界面只能在主线程更新
            				runOnUiThread(new Runnable() {
            					public void run() {
            						pd.dismiss();
            						loadfinish = true;
            						AlertMsg.ToastLong(CouponSearchActivity.this, getString(R.string.un_login));
            					}
            				});
            			}
            		} catch (Exception e) {
            			// Any failure in the thread, including a parse error of the count or the
            			// login id, still dismisses the dialog through message 3.
            			e.printStackTrace();
            			handler.sendEmptyMessage(3); 
            		}
            	}
            }).start();
    	}
	}
	
	/**
	 * Sets the list's click and long-click listeners; the handler calls it after every message.
	 */
	public void initCouponListEvent() {
        couponSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				if(position >= coupons.size()) return; // 加载中的页脚
				Intent intent = new Intent(CouponSearchActivity.this, CouponInfoActivity.class);  
				intent.putExtra("cid", coupons.get(position).getCid());
				startActivity(intent);
				
			}});
        couponSearchList.setOnItemLongClickListener(new LongClickListener());
    }
	
	/**
	 * Shows a two-item dialog. Only the first item acts; the second just closes the dialog.
	 */
	public final class LongClickListener implements AdapterView.OnItemLongClickListener {
		public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
			if(position >= coupons.size()) return true; // 加载中的页脚
			final CharSequence[] items = { "删除优惠券", "取消" };
            new AlertDialog.Builder(CouponSearchActivity.this).setTitle("选项").setItems(items,
                new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                	switch (which) {
                	case 0:
                		// Runs in a worker thread; the result comes back to the UI thread through the
                		// handler. The row leaves the local list only when the server returns "success".
                		new Thread() {
                			public void run() {
                				final String result = CouponService.deleteCoupon(coupons.get(position).getCid());
                				handler.post(new Runnable() {
                					public void run() {
                						if("success".equals(result)){
                							AlertMsg.ToastLong(CouponSearchActivity.this, getString(R.string.delete_success));
                							coupons.remove(position);
                							adapter.notifyDataSetChanged();
                						}else{
                							AlertMsg.ToastLong(CouponSearchActivity.this, getString(R.string.delete_fail));
                						}
                					}
                				});
                			}
                		}.start();
                		break;
					}
                }
            }).show();
			// Returning true consumes the long press, so the item click does not also fire.
			return true;
		}}
	
	 /**
	  * Loads the next page when the last row becomes visible.
	  */
	 private final class ScrollListener implements AbsListView.OnScrollListener{
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            int lastItemid = couponSearchList.getLastVisiblePosition();
            //判断是否是最后一个可见item的位置与最后一个item的位置时即为底部时
            if((lastItemid+1)==totalItemCount){
                if(totalItemCount>0){
                    int nextpage;
                    // Example: 7 rows give 7 % 7 = 0, so nextpage = 2. A count of 10 gives 10 / 7
                    // + 2 = 3.
                    if(totalItemCount%number==0)
                        nextpage = totalItemCount/number+1;
                    else
                        nextpage = totalItemCount/number+1+1;  //得出是第几页

                    // nextpage ≤ maxpage stops paging after the last page derived from the match
                    // count.
                    if (nextpage <= maxpage && loadfinish) {
                        //最后一个可见的item的位置等于lists集合的长度+1,则可以进行增加数据的操作
                        loadfinish = false;
                        // The footer shows while the page loads; message 2 removes it.
                        couponSearchList.addFooterView(footer);
                        final int page = nextpage;
                        new Thread(new Runnable(){
                        	public void run() {
                        		String bid = shared.getString("loginUserId",
        								null); // 获取登录者ID
                        		// Without a logged-in id no message is sent, so loadfinish stays
                        		// false and the footer stays in the list.
                        		if(bid != null){
                        			List<Coupon> results = CouponService.getBizCouponsBySearch(page, number,Long.valueOf(bid),searchContent);
                        			try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
                        			handler.sendMessage(handler.obtainMessage(2, results));
                        		}
                        	}}).start();
                    }
                }
            }
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Runs only after a first search has built an adapter. A refreshFlag of 1 reruns the
		// current search text and resets the flag to 0, so each raised flag causes one reload.
		if(adapter != null){
			if(shared.getInt("refreshFlag", 0) == 1){
				this.getFirstPageCoupon();
				adapter.notifyDataSetChanged();
				SharedPreferences.Editor ed = shared.edit();
    			ed.putInt("refreshFlag", 0);
    			ed.commit();
			}
		}
	}

	public void back(View v){
		this.finish();
	}
}
