/*
 * Lets a logged-in merchant view and change two business attributes: a coupon category and a
 * service level. onCreate binds the views and starts a worker thread. That thread reads the bid
 * from preferences, fetches both option lists and the stored attributes, then posts message 11.
 * The handler then fills the buttons on the UI thread and sets isLoadFinish. The category is
 * picked in CouponCatActivity and comes back through onActivityResult, while the level is picked
 * in a single-choice dialog. Saving rebuilds both attributes on another thread and posts the
 * server reply back as message 15, or as message 3 when the reply is null.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import com.fennozo.ematchbiz.model.BizAttribute;
import com.fennozo.ematchbiz.model.MasterData;
import com.fennozo.ematchbiz.service.BizService;
import com.fennozo.ematchbiz.service.MasterService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.util.ArrayList;
import java.util.List;

//商户经营属性：属性类别、服务等级
public class BizAttributeActivity extends Activity{

	/**
	 * Dialog ids for showDialog; only SERVICE_LEVEL is handled by onCreateDialog.
	 */
	private final static int SERVICE_TYPE = 0;
	private final static int SERVICE_LEVEL = 1;
	/**
	 * Category code to save: set from the stored attribute on load, then replaced by any code
	 * returned from CouponCatActivity.
	 */
	private String serviceTypeChooseCatCode;
	/**
	 * Indexes into the option arrays; serviceLevelChoose also picks the code sent on save and the
	 * item checked when the dialog opens.
	 */
	private int serviceTypeChoose = 0, serviceLevelChoose = 0;
	private MasterData serviceTypeMData, serviceLevelMData;
	private Button etServiceType, etServiceLevel;
	private ProgressBar progressBar;
	/**
	 * Names shown to the user; each index lines up with the same index of getCode() on the
	 * matching MasterData.
	 */
	private String[] serviceTypeData, serviceLevelData;
	private String bid; // current bizId
	private ProgressDialog pd;
	private SharedPreferences shared;
	private List<BizAttribute> attributes;
	/**
	 * Set only by message 11, so the choose and save actions refuse to run while the loaded fields
	 * may still be null.
	 */
	private boolean isLoadFinish = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.biz_property);
		// setView must run first, because the worker thread reads the bid through shared.
		setView();
		getBizAttrs();
	}
	
	private void getBizAttrs(){
		new Thread(new Runnable() {
			public void run() {
				try{
					bid = shared.getString("loginUserId", null);
					if(bid != null){
						// load service types
						serviceTypeMData = MasterService.getArrayByKeyCat("C_ATTR", "CouponCat");
						if(serviceTypeMData==null){
							handler.sendEmptyMessage(3);//连接超时
							return;
						}
						serviceTypeData = serviceTypeMData.getData();
						// load service levels
						serviceLevelMData = MasterService.getArrayByKeyCat("B_ATTR", "ServiceLevel");
						serviceLevelData = serviceLevelMData.getData();
						attributes = BizService.getBizAttrById(bid);
						System.out.println("attributes -----> " + attributes);
						// Posting to the handler moves the view updates onto the UI thread, where
						// the Handler was created.
						handler.sendMessage(handler.obtainMessage(11, null));
					}else{
						// With no logged-in id nothing is loaded, so isLoadFinish stays false and
						// every action keeps showing the not-loaded toast.
						handler.sendEmptyMessage(22);
					}
				}catch (Exception e) {
					handler.sendEmptyMessage(22);
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void setView(){
		etServiceType = (Button) findViewById(R.id.etServiceType);
		etServiceLevel = (Button) findViewById(R.id.etServiceLevel);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		shared = super.getSharedPreferences("ematch_shared", Context.MODE_PRIVATE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 12 comes from chooseServiceType; a null intent, as from a cancelled pick, leaves
		// the current category as it was.
		switch (requestCode) {
		case 12:
			if(data!=null){
				String catName = data.getStringExtra("catName");
				String catCode = data.getStringExtra("catCode");
				etServiceType.setText(catName);
				serviceTypeChooseCatCode = catCode;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Message codes: 11 load done, 15 save reply, 3 no answer from the server, 22 load error.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				initLevelEditText();
				progressBar.setVisibility(View.GONE);
				isLoadFinish = true;
				break;
			case 15:
				if(pd!=null)pd.dismiss();
				String res = (String) msg.obj;
				// Only the exact reply "success" closes the screen; any other text shows the
				// failure toast and keeps the choices for a retry.
				if("success".equals(res))
				{
					AlertMsg.ToastShort(BizAttributeActivity.this,getString(R.string.modify_attribute_success));
					BizAttributeActivity.this.finish();
				}
				else
					AlertMsg.ToastShort(BizAttributeActivity.this,getString(R.string.modify_attribute_fail));
				break;
			case 3://连接超时
				if(pd!=null)pd.dismiss();
				progressBar.setVisibility(View.GONE);
				AlertMsg.ToastLong(BizAttributeActivity.this, getString(R.string.link_server_timeout));
				break;
			case 22:
				progressBar.setVisibility(View.GONE);
				AlertMsg.ToastLong(BizAttributeActivity.this, getString(R.string.link_server_error));
				break;
			default:
				break;
			}
		};
	};

	@Override
	public Dialog onCreateDialog(int id, Bundle state) {
		AlertDialog alertDialog = null;
		switch (id) {
		case SERVICE_LEVEL:// 服务等级
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.menu_settings);
			builder.setTitle(getString(R.string.service_level_hint));
			// Choosing an item stores its index, shows its name on the button and closes the list.
			builder.setSingleChoiceItems(serviceLevelData, serviceLevelChoose, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							serviceLevelChoose = which;
							etServiceLevel.setText(serviceLevelData[serviceLevelChoose]);
							dialog.cancel();
						}
					});
			builder.setPositiveButton(getString(R.string.cancel), null);
			alertDialog = builder.create();
			break;
		default:
			break;
		}
		return alertDialog;
	}


	public void back(View v) {
		finish();
	}
	
	public void chooseServiceType(View v) {
		if(!isLoadFinish){
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
		}else{
			Intent intent = new Intent(this, CouponCatActivity.class);
			startActivityForResult(intent, 12);
		}
	}
	
	public void chooseServiceLevel(View v) {
		if(!isLoadFinish){
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
		}else{
			// An empty or missing level list would give the dialog nothing to pick, so a toast is
			// shown instead.
			if(serviceLevelData != null && serviceLevelData.length > 0){
				showDialog(BizAttributeActivity.SERVICE_LEVEL);
			}else{
				AlertMsg.ToastLong(this, getString(R.string.no_service_level));
			}
		}
	}
	
	public void onPrepareDialog(int id, Dialog dialog) {
		// Dropping the managed dialog makes the next showDialog rebuild it through onCreateDialog,
		// so the checked item follows the latest serviceLevelChoose.
		removeDialog(id);
	}
	
	//save touched button
	public void saveBizAttr(View v){
		// The first else pairs with the isLoadFinish check and the last else with this network
		// check.
		if(NetworkUtil.isNetworkConnected(this))
		if(!isLoadFinish){
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
		}else{
			// The progress dialog cannot be cancelled and stays up until message 3 or 15 dismisses
			// it.
			pd = ProgressDialog.show(this, null, getString(R.string.saving), true, false);
			new Thread(){
				public void run() {
					List<BizAttribute> bizAttrs = getBizAttrsFromView();
					String res = BizService.saveBizAttr(BizService.genSaveBizAttrXml(bizAttrs));
					if(res == null)
						handler.sendEmptyMessage(3);
					else
						handler.sendMessage(handler.obtainMessage(15, res));
				}
			}.start();
		}else{
			AlertMsg.ToastLong(BizAttributeActivity.this, getString(R.string.network_is_error));
		}
	}
	
	/**
	 * Always returns two entries, CouponCat then ServiceLevel, both carrying the current bid. The
	 * category sends its chosen or stored code; without one, and for an empty level text, an empty
	 * string is sent as the value rather than dropping the entry.
	 */
	protected List<BizAttribute> getBizAttrsFromView(){
		List<BizAttribute> bizAttrs = new ArrayList<BizAttribute>();
		BizAttribute attr = new BizAttribute();
		// bid must hold only decimal digits for Long.valueOf to parse it.
		attr.setBid(Long.valueOf(bid));
		attr.setAttrType("CouponCat");
		if(serviceTypeChooseCatCode != null)
			attr.setAttrValue(serviceTypeChooseCatCode);
		else
			attr.setAttrValue("");
		bizAttrs.add(attr);
		attr = new BizAttribute();
		attr.setBid(Long.valueOf(bid));
		attr.setAttrType("ServiceLevel");
		if(!ValidateUtil.isEmpty(etServiceLevel.getText().toString()))
			attr.setAttrValue(serviceLevelMData.getCode()[serviceLevelChoose]);
		else
			attr.setAttrValue("");
		bizAttrs.add(attr);
		return bizAttrs;
	}
	
	/**
	 * For each saved attribute, scans the codes for one equal to the stored value and shows the
	 * name of the last matching index. If nothing matches (an empty or unknown value), no name is
	 * shown and no other code takes its place.
	 */
	private void initLevelEditText(){
		// Called from message 11 on the UI thread, after both lists and the attributes are loaded;
		// attributes of any other type are passed over.
		for (BizAttribute attribute : attributes) {
			if("CouponCat".equals(attribute.getAttrType())){
				for(int i=0; i<serviceTypeData.length; i++)
					if(serviceTypeMData.getCode()[i].equals(attribute.getAttrValue())){
						serviceTypeChoose = i;
						etServiceType.setText(serviceTypeData[serviceTypeChoose]);
					}
				// keep the stored code so it is saved unchanged
				serviceTypeChooseCatCode = attribute.getAttrValue();
			}
			if("ServiceLevel".equals(attribute.getAttrType())){
				for(int i=0; i<serviceLevelData.length; i++)
					if(serviceLevelMData.getCode()[i].equals(attribute.getAttrValue())){
						serviceLevelChoose = i;
						etServiceLevel.setText(serviceLevelData[serviceLevelChoose]);
					}
			}
		}
	}
}
