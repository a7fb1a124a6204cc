/*
 * Shows the coupon categories as one list and returns the tapped category to the screen that
 * started this one. onCreate checks the network, shows a progress dialog and starts a worker
 * thread. If the static SystemConfig.mastersList is still null, the thread fills it with
 * initMasterList, then posts message 11 so the main thread binds the list to the ListView. The
 * list and SystemConfig.catCodeMap are static, so later openings reuse them without calling the
 * service again. Tapping a row sends that row's code and description back as "catCode" and
 * "catName" and closes the screen.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fennozo.ematchbiz.adapter.CouponCatAdapter;
import com.fennozo.ematchbiz.model.Master;
import com.fennozo.ematchbiz.service.MasterService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.SystemConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CouponCatActivity extends Activity {

	/**
	 * Set from the tapped row just before sendValue runs, so they always hold the latest choice.
	 */
	private String catCode,catName ;
	
	private ListView couponCatList;
	
	private CouponCatAdapter adapter;
	/**
	 * Only created when the network check passes, which is why the handler tests it for null.
	 */
	private ProgressDialog pd;
	
	/**
	 * Runs on the main thread. Message 3 means a category lookup returned null and closes
	 * the screen. Message 11 binds the shared list to the ListView.
	 */
	Handler handler = new Handler ()
	{
        @Override
        public void handleMessage(Message msg) 
        {
        	switch (msg.what) 
        	{
        		
        	case 3:
	            // socket time out
	            if(pd!=null)
	            	pd.dismiss();
	            AlertMsg.ToastLong(CouponCatActivity.this,
	                    getString(R.string.link_server_timeout));
	            CouponCatActivity.this.finish();
	            break;
	            
        	// Sent by the worker thread after initMasterList, or at once when the list was already
        	// built; the adapter reads the shared list directly.
        	case 11:
				
				if ( pd != null) pd.dismiss();
				
				// 显示优惠券类别列表
				adapter = new CouponCatAdapter(CouponCatActivity.this, SystemConfig.mastersList);
				couponCatList.setAdapter(adapter);
				
				break;
            
        	}
        }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.coupon_cat);
		
		setUpView();
		
		// Without a network only a toast is shown; no dialog appears and the list stays empty.
		if(!NetworkUtil.isNetworkConnected(this))
		{
			 AlertMsg.ToastLong(CouponCatActivity.this,
                     getString(R.string.network_is_error));
		}
		else
		{
		
			 // Indeterminate and not cancelable (the true and false arguments), so only the
			 // handler closes it.
			 pd = ProgressDialog.show(this,null,"正在加载优惠券类别列表...",true,false); 
	            // The service calls run off the main thread; all view work goes back through the
	            // handler.
	            new Thread(new Runnable(){
	
				@Override
				public void run() {
					
					// 初始化优惠券类别列表
					if(SystemConfig.mastersList==null)
						initMasterList();
					
					// 发送消息到handler，显示类别列表
					handler.sendMessage(handler.obtainMessage(11, null));
					
					
				}}).start();;
				
				
		}
		
	}
	
	private void setUpView()
	{
		couponCatList = (ListView)findViewById(R.id.lvCouponCatList);
		
		// The position indexes SystemConfig.mastersList, the same list the adapter shows, so a
		// header row can be chosen too and returns its group code, for example "10" with
		// catStrings[0].
		couponCatList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				catCode = SystemConfig.mastersList.get(position).getKeyCode();
				catName = SystemConfig.mastersList.get(position).getKeyDescription();
				
				sendValue();
			}});
	}
	
	
	
	/**
	 * Builds one flat list of eleven groups for codes 10 to 18, 20 and 21, in that order, paired
	 * with catStrings[0] to catStrings[10]. Each group is a header row followed by the children
	 * the service returns for that code. A null result for any code sends the timeout message and
	 * leaves the list unfilled, so a later opening fetches it again.
	 */
	private void initMasterList()
	{
		List<Master> masters01 =MasterService.getSonMastersByKeyCode("10");
		
		if(masters01==null)
		{
			handler.sendMessage(handler.obtainMessage(3, null));
		}
		else
		{
			List<Master> masters02 =MasterService.getSonMastersByKeyCode("11");
			List<Master> masters03 =MasterService.getSonMastersByKeyCode("12");
			List<Master> masters04 =MasterService.getSonMastersByKeyCode("13");
			List<Master> masters05 =MasterService.getSonMastersByKeyCode("14");
			List<Master> masters06 =MasterService.getSonMastersByKeyCode("15");
			List<Master> masters08 =MasterService.getSonMastersByKeyCode("16");
			List<Master> masters09 =MasterService.getSonMastersByKeyCode("17");
			List<Master> masters10 =MasterService.getSonMastersByKeyCode("18");
			List<Master> masters11 =MasterService.getSonMastersByKeyCode("20");
			List<Master> masters12 =MasterService.getSonMastersByKeyCode("21");
			
			if(masters02==null||masters03==null||masters04==null||masters05==null||masters06==null
					||masters08==null||masters09==null||masters10==null||masters11==null||masters12==null)
			{
				handler.sendMessage(handler.obtainMessage(3, null));
				return;
			}
			
			SystemConfig.mastersList = new ArrayList<Master>();
			Master master = new Master(); 
			
			// Header rows carry keyOrder -1 and the group's own code; how they are drawn is left
			// to CouponCatAdapter.
			master.setKeyOrder(-1);
			master.setKeyDescription(SystemConfig.catStrings[0]);
			master.setKeyCode("10");
			SystemConfig.mastersList.add(master);
			SystemConfig.mastersList.addAll(masters01);
			
			Master master1 = new Master(); 
			master1.setKeyOrder(-1);
			master1.setKeyDescription(SystemConfig.catStrings[1]);
			master1.setKeyCode("11");
			SystemConfig.mastersList.add(master1);
			SystemConfig.mastersList.addAll(masters02);
			
			Master master2 = new Master(); 
			master2.setKeyOrder(-1);
			master2.setKeyDescription(SystemConfig.catStrings[2]);
			master2.setKeyCode("12");
			SystemConfig.mastersList.add(master2);
			SystemConfig.mastersList.addAll(masters03);
			
			Master master3 = new Master(); 
			master3.setKeyOrder(-1);
			master3.setKeyDescription(SystemConfig.catStrings[3]);
			master3.setKeyCode("13");
			SystemConfig.mastersList.add(master3);
			SystemConfig.mastersList.addAll(masters04);
			
			Master master4 = new Master(); 
			master4.setKeyOrder(-1);
			master4.setKeyDescription(SystemConfig.catStrings[4]);
			master4.setKeyCode("14");
			SystemConfig.mastersList.add(master4);
			SystemConfig.mastersList.addAll(masters05);
			
			Master master5 = new Master(); 
			master5.setKeyOrder(-1);
			master5.setKeyDescription(SystemConfig.catStrings[5]);
			master5.setKeyCode("15");
			SystemConfig.mastersList.add(master5);
			SystemConfig.mastersList.addAll(masters06);
			
			Master master6 = new Master(); 
			master6.setKeyOrder(-1);
			master6.setKeyDescription(SystemConfig.catStrings[6]);
			master6.setKeyCode("16");
			SystemConfig.mastersList.add(master6);
			SystemConfig.mastersList.addAll(masters08);
			
			Master master7 = new Master(); 
			master7.setKeyOrder(-1);
			master7.setKeyDescription(SystemConfig.catStrings[7]);
			master7.setKeyCode("17");
			SystemConfig.mastersList.add(master7);
			SystemConfig.mastersList.addAll(masters09);
			
			Master master8 = new Master(); 
			master8.setKeyOrder(-1);
			master8.setKeyDescription(SystemConfig.catStrings[8]);
			master8.setKeyCode("18");
			SystemConfig.mastersList.add(master8);
			SystemConfig.mastersList.addAll(masters10);
			
			Master master9 = new Master(); 
			master9.setKeyOrder(-1);
			master9.setKeyDescription(SystemConfig.catStrings[9]);
			master9.setKeyCode("20");
			SystemConfig.mastersList.add(master9);
			SystemConfig.mastersList.addAll(masters11);
			
			Master master10 = new Master(); 
			master10.setKeyOrder(-1);
			master10.setKeyDescription(SystemConfig.catStrings[10]);
			master10.setKeyCode("21");
			SystemConfig.mastersList.add(master10);
			SystemConfig.mastersList.addAll(masters12);
			
			// Rebuilt from the finished list and keyed by every row's code, headers included; when
			// two rows share a code the later row's description wins.
			SystemConfig.catCodeMap = new HashMap<String, String>();
			
			for(Master m : SystemConfig.mastersList)
			{
				SystemConfig.catCodeMap.put(m.getKeyCode(), m.getKeyDescription());
			}
			
		}
	}
	
	/**
	 * Takes a View so it matches the signature a layout onClick attribute needs.
	 */
	public void back(View v)
	{
		CouponCatActivity.this.finish();		
	}
	
	/**
	 * setResult comes before finish so the caller of startActivityForResult gets RESULT_OK with
	 * both extras.
	 */
	public void sendValue()
	{
		Intent intent = new Intent();  
        intent.putExtra("catCode", catCode);  
        intent.putExtra("catName", catName); 
        this.setResult(RESULT_OK, intent); 
		finish();
	}
}
