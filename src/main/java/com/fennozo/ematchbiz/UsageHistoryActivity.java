/*
 * Shows the coupon usages of the logged-in user, one page at a time. getFirstPage runs on a worker
 * thread: it reads the total count, fetches page 1 and derives maxpage. The scroll listener
 * fetches further pages when the last row comes into view. Worker threads never touch views; they
 * post codes 1 (first page), 2 (next page) or 3 (failure) to the handler, which updates the list
 * on the main thread. The loadfinish flag makes sure only one next-page load runs at a time.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.fennozo.ematchbiz.adapter.MyListView;
import com.fennozo.ematchbiz.adapter.UsageListAdapter;
import com.fennozo.ematchbiz.model.CouponUsage;
import com.fennozo.ematchbiz.service.UsageService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.util.ArrayList;
import java.util.List;

public class UsageHistoryActivity extends Activity {

    private UsageListAdapter adapter;
    private MyListView usageList;
    private View footer;  // footer view
    private List<CouponUsage> usages;
    //加载等待提示
    private LinearLayout headLoading;
    //加载失败要显示的提示
    private LinearLayout loadingFail;
    //声明引用
    private SharedPreferences shared;
    //  数据的总数量
    private int totalNum=0;
    //  当前页面的数据量
    private int number=7 ;
    //页码的最大值
    private int maxpage=0;
    //加载完成状态
    private boolean loadfinish = true;

    /**
     * The handler is created with the activity on the main thread, so handleMessage can change
     * views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //初始化数据
                case 1:
                    // Code 1 replaces the list and the adapter, so a refresh drops any pages added
                    // earlier.
                    usages = (List<CouponUsage>) msg.obj;
                    if(ValidateUtil.isEmpty(usages)){
                        AlertMsg.ToastLong(UsageHistoryActivity.this,getString(R.string.has_no_usage));
                    }
                    adapter = new UsageListAdapter(UsageHistoryActivity.this, usages, R.layout.usagelist_item);
                    usageList.setAdapter(adapter);
                    usageList.onRefreshComplete();
                    headLoading.setVisibility(View.GONE);
                    loadingFail.setVisibility(View.GONE);
                    usageList.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    // The adapter holds this same list object, so appending to it and then
                    // notifying is enough to show the new rows.
                    usages.addAll((List<CouponUsage>)msg.obj);
                    adapter.notifyDataSetChanged(); //通知适配器进行数据更新显示
                    if (usageList.getFooterViewsCount() > 0) {
                        usageList.removeFooterView(footer);   //删除脚页
                    }
                    //滚动完成状态设置为完成
                    loadfinish =true;
                    break;
                //加载不成功
                case 3:
                    headLoading.setVisibility(View.GONE);
                    loadingFail.setVisibility(View.VISIBLE);
                    usageList.setVisibility(View.GONE);
                    AlertMsg.ToastLong(UsageHistoryActivity.this,getString(R.string.link_server_timeout));
                    // A footer is present only during a next-page load. Removing it and setting
                    // loadfinish back lets paging start again.
                    if (usageList.getFooterViewsCount() > 0) {
                        // 翻页失败：去掉脚页，重试加载后可以再翻页
                        usageList.removeFooterView(footer);
                        loadfinish =true;
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.usagelist);
        initView();
        usageList.setOnScrollListener(new ScrollListener());
        usageList.setonRefreshListener(new MyListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                getFirstPage();
            }
        });
        headLoading.setVisibility(View.VISIBLE);
        loadingFail.setVisibility(View.GONE);
        usageList.setVisibility(View.GONE);
        getFirstPage();
    }

    /**
     * 利用控制滚动的状态，来判断是否需要进行分段显示的处理
     *
     *
     */
    private  final class ScrollListener implements AbsListView.OnScrollListener{

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            usageList.setOnScroll(firstVisibleItem);
            int lastItemid = usageList.getLastVisiblePosition();    //获取可见区域最后的索引
            // totalItemCount minus one is taken as the row count. With number 7 and totalItemCount
            // 8, 7%7 is 0, so nextpage is 2. With 11, 10%7 is 3, so nextpage is 10/7+2 = 3.
            if ((lastItemid + 1) == totalItemCount && totalItemCount>0 ) {
                final int nextpage;
                if((totalItemCount-1)%number==0){
                    nextpage =(totalItemCount-1)/number + 1;
                }else{
                    nextpage =(totalItemCount-1)/number + 2;
                }

                if (nextpage <= maxpage) {    //还有数据才进行分页
                    if(loadfinish){
                        // The flag is cleared before the thread starts, so the scroll events that
                        // keep arriving do not start a second load.
                        loadfinish =false;
                        usageList.addFooterView(footer);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // If no user id is stored, nothing is posted, so the footer and
                                // loadfinish stay as set above.
                                String bid=shared.getString("loginUserId",null);
                                if(bid!=null){
                                    List<CouponUsage> results = UsageService.getBizUsages(nextpage, number,bid);
                                    if(results==null){
                                        // A null result counts as a server failure and shows the
                                        // failure view; its retry reloads page 1 and paging resumes.
                                        handler.sendMessage(handler.obtainMessage(3, null));
                                    }else{
                                        System.out.println("results.size="+results.size());
                                        handler.sendMessage(handler.obtainMessage(2, results));
                                    }
                                }

                            }}).start();
                    }
                }
            }
        }
    }

    /**
     * 初始化控件
     */
    private void initView() {
        usageList = (MyListView) findViewById(R.id.usageList);
        // The footer is inflated once and added or removed as each page load starts and ends.
        footer = getLayoutInflater().inflate(R.layout.footer, null);
        headLoading=(LinearLayout)findViewById(R.id.headLoading);
        loadingFail=(LinearLayout)findViewById(R.id.loadingFail);
        // The same preferences file supplies loginUserId for both first-page and next-page loads.
        shared =super.getSharedPreferences("ematch_shared",MODE_PRIVATE);
    }


    /**
     * The count is checked first, so a failure sends code 3 before any page is requested. If the
     * count is not numeric, Integer.valueOf throws, and the catch block shows the failure view.
     */
    private void getFirstPage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String bid=shared.getString("loginUserId", null);
                    List<CouponUsage> results = new ArrayList<CouponUsage>();
                    if(bid!=null){
                        String numRes = UsageService.getBizUsageNum(bid);
                        if(numRes==null){
                            handler.sendMessage(handler.obtainMessage(3, null));
                        }else{
                            totalNum= Integer.valueOf(numRes);
                            // Page 1 is fetched as long as the count call returns, even when the
                            // count is zero.
                            results = UsageService.getBizUsages(1, number,bid);
                            if(results==null){
                                handler.sendMessage(handler.obtainMessage(3, null));
                                // Returning here keeps code 1 from being posted with a null list.
                                return;
                            }
                            // maxpage is the ceiling of totalNum/number: 15 gives 15/7+1 = 3, and
                            // 14 gives 2.
                            if(totalNum%number==0){
                                maxpage=totalNum/number;
                            }else{
                                maxpage=totalNum/number + 1;
                            }
                            handler.sendMessage(handler.obtainMessage(1, results)); // 发送消息
                        }
                    }else{
                        // 界面只能在主线程更新
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                headLoading.setVisibility(View.GONE);
                                loadingFail.setVisibility(View.VISIBLE);
                                usageList.setVisibility(View.GONE);
                                AlertMsg.ToastShort(UsageHistoryActivity.this,getString(R.string.un_login));
                            }
                        });
                    }
                } catch (Exception e) {
                    // The failure view is shown without the timeout toast that code 3 adds.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            headLoading.setVisibility(View.GONE);
                            loadingFail.setVisibility(View.VISIBLE);
                            usageList.setVisibility(View.GONE);
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();

    }

    public void back(View v) {
        finish();
    }
    /**
     * The retry control shows the loading view again and reloads from page 1.
     */
    public void toRefresh(View v) {
        headLoading.setVisibility(View.VISIBLE);
        loadingFail.setVisibility(View.GONE);
        usageList.setVisibility(View.GONE);
        getFirstPage();
    }


}
