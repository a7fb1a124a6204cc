/*
 * Lets a business view and edit its main location. On create, a worker thread loads the saved
 * location, and the handler fills the views from it. The user can then pick a map point, or pick
 * province, city and district from lists fetched from the server, and save. Each network call runs
 * on a new thread and reports back through the handler with an integer code, so views are only
 * touched from the handler's thread. The fields province, city, district, address and bizLoc are
 * shared by the loaders, the dialogs, the map result and the save step. isLoadFinish blocks the
 * map, list and save actions until the first load has succeeded.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.fennozo.ematchbiz.model.BizLocation;
import com.fennozo.ematchbiz.service.BizService;
import com.fennozo.ematchbiz.service.MasterService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.SystemConfig;
import com.fennozo.ematchbiz.util.ValidateUtil;

public class BizLocationActivity extends Activity {
	/**
	 * Codes the worker threads send to the handler; PROVINCE, CITY and DISTRICT are also used as
	 * the dialog ids passed to showDialog.
	 */
	private static final int LINK_SERVER_TIMEOUT = 3;
	private static final int SUCCESS = 11;
	private static final int MODIFY_ATTR_RESPONSE = 15;
	private static final int NO_NETWORK = 22;
	
	private ProgressDialog pd;
	private ProgressBar progressBar;
	/**
	 * Becomes true only in the handler's SUCCESS case, so after a failed load every guarded action
	 * keeps showing the not-loaded toast.
	 */
	private boolean isLoadFinish = false;
	private SharedPreferences shared;
	private String bid;
	
	private Button btMapLocation;
	private Button btBizLocation1;
	private Button btBizLocation2;
	private Button btBizLocation3;
	private EditText etBizAddress;
	private String province;
	private String city;
	private String district;
	private String address;
	
	private String[] provinces;
	private String[] citys;
	private String[] districts;
	private static final int PROVINCE = 31;
	private static final int CITY = 32;
	private static final int DISTRICT = 33;
	/**
	 * A value of -1 means no item is checked in the single-choice dialog; the handler sets the
	 * index matching the current value before it shows the dialog.
	 */
	private int provinceChoose = -1;
	private int cityChoose = -1;
	private int districtChoose = -1;
	
	/**
	 * Loaded by getBizLocation, updated by the map result, then filled in and sent by saveBizLoc.
	 */
	private BizLocation bizLoc;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//去掉标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.biz_loc);
		
		// setView must run first because it assigns shared, which the loading thread reads
		// straight away.
		setView();
		getBizLocation();
	}
	
	private void getBizLocation() {
		new Thread(new Runnable(){
			public void run() {
				try {
					bid = shared.getString("loginUserId", null);
					// With no stored user id, NO_NETWORK hides the progress bar but leaves
					// isLoadFinish false, so the screen stays open and every guarded action is
					// refused.
					if(bid == null) {
						handler.sendEmptyMessage(NO_NETWORK);
					}else {
						bizLoc = BizService.getBizMainLocation(bid);
						// A null location is treated as a server timeout, and the handler then
						// closes the activity.
						if(bizLoc == null) {
							handler.sendMessage(handler.obtainMessage(LINK_SERVER_TIMEOUT, null));
						}else {
							handler.sendMessage(handler.obtainMessage(SUCCESS, null));
						}
					}
				}catch(Exception e) {
					handler.sendEmptyMessage(NO_NETWORK);
					e.printStackTrace();
				}
			}
		}).start();
		
	}
	
	private void setView() {
		btMapLocation = (Button)findViewById(R.id.btMapLocation);
		btBizLocation1 = (Button)findViewById(R.id.btBizLocation1);
		btBizLocation2 = (Button)findViewById(R.id.btBizLocation2);
		btBizLocation3 = (Button)findViewById(R.id.btBizLocation3);
		etBizAddress = (EditText)findViewById(R.id.etBizAddress);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		shared = super.getSharedPreferences("ematch_shared", MODE_PRIVATE);
	}
	
	public void back(View v) {
		finish();
	}

	public void chooseMapLocation(View v) {
		if(!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		}else if(!isLoadFinish) {
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
		}else {
			Intent intent = new Intent(this, ShowMapActivity.class);
			// Passes the current coordinates and address parts so the map screen can start from
			// them.
			if(bizLoc != null) {
				intent.putExtra("X", bizLoc.getX());
				intent.putExtra("Y", bizLoc.getY());
				intent.putExtra("BIZLOC", bizLoc.getLocAddr());
				intent.putExtra("province", bizLoc.getProvince());
				intent.putExtra("city", bizLoc.getCity());
				intent.putExtra("district", bizLoc.getDistrict());
				intent.putExtra("address", bizLoc.getAddress());
			}
			// Request code 12 is the only one onActivityResult acts on.
			startActivityForResult(intent, 12);
		}
	}
	
	public void toSelectProvince(View v) {
		if(!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		}else if(!isLoadFinish) {
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
		}else {
			// The dialog is created non-cancelable, so the back key is handled by onKeyListener,
			// which dismisses it by hand.
			pd = ProgressDialog.show(this, null, getString(R.string.data_loading), true, false);
			pd.setOnKeyListener(onKeyListener);
			new Thread(new Runnable(){
				public void run() {
					try {
						provinces = MasterService.getAllProvinces();
						// A null list is reported as a timeout, which closes the whole activity.
						if(provinces == null) {
							handler.sendMessage(handler.obtainMessage(LINK_SERVER_TIMEOUT, null));
						}else {
							handler.sendMessage(handler.obtainMessage(PROVINCE, null));
						}
					}catch(Exception e) {
						if(pd != null) {
							pd.dismiss();
						}
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	public void toSelectCity(View v) {
		if(!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		}else if(!isLoadFinish) {
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
		}else if(ValidateUtil.isEmpty(province)) {
			AlertMsg.ToastLong(this, getString(R.string.select_province_tip));
		}else {
			pd = ProgressDialog.show(this, null, getString(R.string.data_loading), true, false);
			pd.setOnKeyListener(onKeyListener);
			new Thread(new Runnable(){
				public void run() {
					try {
						citys = MasterService.getCityesByProvince(province);
						if(citys == null) {
							handler.sendMessage(handler.obtainMessage(LINK_SERVER_TIMEOUT, null));
						}else {
							handler.sendMessage(handler.obtainMessage(CITY, null));
						}
					}catch(Exception e) {
						if(pd != null) {
							pd.dismiss();
						}
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	public void toSelectDistrict(View v) {
		if(!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		}else if(!isLoadFinish) {
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
		}else if(ValidateUtil.isEmpty(city)) {
			AlertMsg.ToastLong(this, getString(R.string.select_city_tip));
		}else {
			pd = ProgressDialog.show(this, null, getString(R.string.data_loading), true, false);
			pd.setOnKeyListener(onKeyListener);
			new Thread(new Runnable(){
				public void run() {
					try {
						districts = MasterService.getDistrictsByCity(city);
						if(districts == null) {
							handler.sendMessage(handler.obtainMessage(LINK_SERVER_TIMEOUT, null));
						}else {
							handler.sendMessage(handler.obtainMessage(DISTRICT, null));
						}
					}catch(Exception e) {
						if(pd != null) {
							pd.dismiss();
						}
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An empty extra keeps the earlier value, so a map result that lacks a part leaves that
		// level unchanged.
		if(requestCode == 12 && data != null) {
			if(ValidateUtil.isNotEmpty(data.getStringExtra("province"))) {
				province = data.getStringExtra("province");
			}
			if(ValidateUtil.isNotEmpty(data.getStringExtra("city"))) {
				city = data.getStringExtra("city");
			}
			if(ValidateUtil.isNotEmpty(data.getStringExtra("district"))) {
				district = data.getStringExtra("district");
			}
			if(ValidateUtil.isNotEmpty(data.getStringExtra("address"))) {
				address = data.getStringExtra("address");
			}
			
			// Coordinates come back as string extras and are parsed into doubles on bizLoc.
			bizLoc.setX(Double.parseDouble(data.getStringExtra("X")));
			bizLoc.setY(Double.parseDouble(data.getStringExtra("Y")));
			// The map label takes the address field, which may still hold the earlier address if
			// the result had none.
			bizLoc.setLocAddr(address);
			btMapLocation.setText(address);
			
			setLocationInfo();
		}
	}
	
	private void setLocationInfo() {
		if(!ValidateUtil.isEmpty(province)) {
			// Cuts the name at the first 省, so "江苏省" becomes "江苏"; city names are cut at 市 the
			// same way, and the shortened values are also what gets saved.
			if(province.contains("省")) {
				province = province.substring(0, province.indexOf("省"));
			}
			btBizLocation1.setText(province);
			
			// Each level is shown only when the level above it is non-empty, so a missing city
			// also stops the district and address from being shown.
			if(!ValidateUtil.isEmpty(city)) {
				if(city.contains("市")) {
					city = city.substring(0, city.indexOf("市"));
				}
				btBizLocation2.setText(city);
				
				if(!ValidateUtil.isEmpty(district)) {
					btBizLocation3.setText(district);
					
					if(!ValidateUtil.isEmpty(address)) {
						etBizAddress.setText(address);
					}
				}
			}
		}
	}
	
	public void saveBizLoc(View v) {
		if(!NetworkUtil.isNetworkConnected(BizLocationActivity.this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		}else if(!isLoadFinish) {
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
		}else if(validateLocationInfo()) {
			pd = ProgressDialog.show(BizLocationActivity.this, null, getString(R.string.saving), true, false);
			new Thread(){
				public void run() {
					// bizLoc is filled on the worker thread right before the XML is built; the
					// location type is always "H" and the street is always empty.
					bizLoc.setLocType("H");
			    	// bid is the stored login id as a string, parsed here into a Long.
			    	bizLoc.setBid(Long.valueOf(bid));
			    	bizLoc.setProvince(province);
			    	bizLoc.setCity(city);
			    	bizLoc.setDistrict(district);
			    	bizLoc.setStreet("");
			    	bizLoc.setAddress(address);
					

					String res = BizService.saveBizLoc(BizService.genSaveBizLocXml(bizLoc));
					// A null reply is treated as a timeout and closes the activity; any other
					// reply string goes to MODIFY_ATTR_RESPONSE for checking.
					if(res==null){
						handler.sendMessage(handler.obtainMessage(LINK_SERVER_TIMEOUT, null));
					}else{
						handler.sendMessage(handler.obtainMessage(MODIFY_ATTR_RESPONSE, res));
					}
				}
			}.start();
		}
	}
	
	/**
	 * 验证地理位置信息
	 */
	public boolean validateLocationInfo() {
		boolean flag = false;
		// Checks run in order, and only the first missing item is reported; a location label is
		// required, from the load or from the map.
		if(ValidateUtil.isEmpty(bizLoc.getLocAddr())){
			AlertMsg.ToastLong(this, "请先定位到信息");
		}else if(ValidateUtil.isEmpty(province)){
			AlertMsg.ToastLong(this, getString(R.string.unselect_province_tip));
		}else if(ValidateUtil.isEmpty(city)){
			AlertMsg.ToastLong(this, getString(R.string.unselect_city_tip));
		}else if(ValidateUtil.isEmpty(district)){
			AlertMsg.ToastLong(this, getString(R.string.unselect_district_tip));
		}else if(ValidateUtil.isEmpty(etBizAddress.getText().toString())){
			AlertMsg.ToastLong(this, getString(R.string.biz_address_hint));
		}else{
			// The typed address replaces any address that came from the map result.
			address = etBizAddress.getText().toString();
			flag = true;
		}
		
		return flag;
	}
	
	private void initLoctionView(){
		// Only non-empty stored parts overwrite the fields and buttons; empty ones leave the
		// current values as they are.
		btMapLocation.setText(bizLoc.getLocAddr());
		if(ValidateUtil.isNotEmpty(bizLoc.getProvince())){
			province = bizLoc.getProvince();
			btBizLocation1.setText(province);
		}
		if(ValidateUtil.isNotEmpty(bizLoc.getCity())){
			city = bizLoc.getCity();
			btBizLocation2.setText(city);
		}
		if(ValidateUtil.isNotEmpty(bizLoc.getDistrict())){
			district = bizLoc.getDistrict();
			btBizLocation3.setText(district);
		}
		if(ValidateUtil.isNotEmpty(bizLoc.getAddress())){
			address = bizLoc.getAddress();
			etBizAddress.setText(address);
		}
	}
	
	/**
	 * Created while the activity is being built, so messages from the worker threads are handled
	 * on that thread, where view updates are allowed.
	 */
	Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			case LINK_SERVER_TIMEOUT://链接服务器超时
				if(pd != null) {
					pd.dismiss();
				}
				// A timeout ends the activity whichever request caused it, including the list and
				// save requests.
				progressBar.setVisibility(View.GONE);
				AlertMsg.ToastLong(BizLocationActivity.this, getString(R.string.link_server_timeout));
				finish();
				break;
			case NO_NETWORK://加载数据出错
				progressBar.setVisibility(View.GONE);
				AlertMsg.ToastLong(BizLocationActivity.this, getString(R.string.link_server_error));
				break;
			case SUCCESS://加载数据成功
				
				// Views are filled before isLoadFinish is set, so no guarded action can run
				// against half-set fields.
				initLoctionView();
				
				progressBar.setVisibility(View.GONE);
				isLoadFinish = true;
				break;
			case MODIFY_ATTR_RESPONSE://保存结果
				if(pd != null) {
					pd.dismiss();
				}	
				String res = (String) msg.obj;
				// Only the exact reply "success" counts; after closing the screen, the location
				// flag is re-read in the background if it was false.
				if("success".equals(res)){
					AlertMsg.ToastShort(BizLocationActivity.this, getString(R.string.modify_attribute_success));//保存成功
					finish();
					if(!SystemConfig.isLoc){
						new Thread(new Runnable(){
							public void run() {
								SystemConfig.isLoc = BizService.getBizIsLoc(bid);
							}
						}).start();
					}
				}else{
					AlertMsg.ToastShort(BizLocationActivity.this, getString(R.string.modify_attribute_fail));//保存失败
				}				
				break;
			case PROVINCE:
				if(pd != null) {
					pd.dismiss();
				}
				// Preselects the current province; if it is not in the list, provinceChoose keeps
				// its previous value.
				for(int i=0; i<provinces.length; i++){
					if(provinces[i].equals(province)){
						provinceChoose = i;
						break;
					}
				}
				// showDialog leads to onCreateDialog, and onPrepareDialog removes the dialog so
				// the next request builds it again from the newest array.
				showDialog(PROVINCE);
				break;
			case CITY:
				if(pd != null) {
					pd.dismiss();	
				}
				for(int i=0; i<citys.length; i++){
					if(citys[i].equals(city)){
						cityChoose = i;
						break;
					}
				}
				showDialog(CITY);
				break;
			case DISTRICT:
				if(pd != null) {
					pd.dismiss();
				}
				for(int i=0; i<districts.length; i++){
					if(districts[i].equals(district)){
						districtChoose = i;
						break;
					}
				}
				showDialog(DISTRICT);
				break;
			default:
				break;
			}
		}
	};
	
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener(){
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Returns false so normal key handling goes on; the dismiss here is needed because the
			// dialog is not cancelable.
			if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				if(!BizLocationActivity.this.isFinishing()) {
					if(pd != null && pd.isShowing()) {
						pd.dismiss();
					}
				}
			}
			return false;
		}
		
	};
	
	@Override
	public Dialog onCreateDialog(int id, Bundle state) {
		Dialog dialog = null;
		switch (id) {
		case PROVINCE:
			AlertDialog.Builder b1 = new AlertDialog.Builder(this);
			b1.setIcon(R.drawable.menu_settings);
			b1.setSingleChoiceItems(provinces, provinceChoose, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Picking the item already chosen only closes the dialog; a new province
					// clears city and district, because they belonged to the old one.
					if(provinceChoose != which) {
						provinceChoose = which;
						province = provinces[which];
						
						city = "";
						cityChoose = -1;
						btBizLocation2.setText(city);
						
						district = "";
						districtChoose = -1;
						btBizLocation3.setText(district);
						
						btBizLocation1.setText(province);
					}
					
					dialog.dismiss();
				}
			});
			dialog = b1.create();
			break;
		case CITY:
			AlertDialog.Builder b2 = new AlertDialog.Builder(this);
			b2.setIcon(R.drawable.menu_settings);
			b2.setSingleChoiceItems(citys, cityChoose, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A new city clears the district, but the province is kept.
					if(cityChoose != which) {
						cityChoose = which;
						city = citys[cityChoose];
						
						district = "";
						districtChoose = -1;
						btBizLocation3.setText(district);
						
						btBizLocation2.setText(city);
						
					}
					
					dialog.dismiss();
				}
			});
			dialog = b2.create();
			break;	
		case DISTRICT:
			AlertDialog.Builder b3 = new AlertDialog.Builder(this);
			b3.setIcon(R.drawable.menu_settings);
			b3.setSingleChoiceItems(districts, districtChoose, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A district is the last level, so nothing below it needs clearing.
					if(districtChoose != which) {
						districtChoose = which;
						district = districts[which];
						
						btBizLocation3.setText(district);
					}
					
					dialog.dismiss();
				}
			});
			
			dialog = b3.create();
			break;	
		}
		
		return dialog;
	}
	
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		removeDialog(id);		//移除Dialog，使每次显示时重新创建
	}
}
