/*
 * Loads six product-attribute option lists and the product's saved attribute values on a worker
 * thread, then lets the user pick one option per attribute in single-choice dialogs and saves the
 * picks. The worker reads pid and status from the launching intent, fetches each option list
 * through MasterService and the saved values through ProductService, and posts INIT_PROATTR to the
 * main-thread handler. The handler fills the buttons and sets isLoadFinish, which every chooser
 * and the save action check first, since the option arrays are null until then. Each choice index
 * links a label in a getData array to the code at the same index in getCode, and saving turns the
 * shown labels back into codes.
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

import com.fennozo.ematchbiz.model.MasterData;
import com.fennozo.ematchbiz.model.ProductAttribute;
import com.fennozo.ematchbiz.service.MasterService;
import com.fennozo.ematchbiz.service.ProductService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 产品属性
 */
public class ProductAttrActivity extends Activity {
	
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; each id pairs with one
	 * label array, one MasterData and one choice index below.
	 */
	private static final int CAR_LEVEL = 1;	//车辆等级
	private static final int GRADE_LEVEL = 2;	//资历等级
	private static final int CONSUM_LEVEL = 3;	//消费等级
	private static final int PRICE_LEVEL = 4;	//价格范围
	private static final int AGE_LEVEL = 5;	//年龄范围
	private static final int GENDER_PREF = 6;	//性别倾向	

	/**
	 * The getCode array of each MasterData is indexed in step with the matching label array, so
	 * index i names both a label and its code.
	 */
	private MasterData carMData;	//车辆等级
	private MasterData gradeMData;	//资历等级
	private MasterData consumMData;	//消费等级
	private MasterData priceMData;	//价格范围
	private MasterData ageMData;	//年龄范围
	private MasterData genderMData;	//性别倾向	
	
	/**
	 * Labels shown in the dialogs and on the buttons; these stay null until the load thread has
	 * filled them.
	 */
	private String[] carLevelData;	//车辆等级数据
	private String[] gradeLevelData;	//资历等级数据
	private String[] consumLevelData;	//消费等级数据
	private String[] priceLevelData;	//价格等级数据
	private String[] ageLevelData;	//年龄等级数据
	private String[] genderPrefData;	//性别偏好数据
	
	/**
	 * Read from the intent extras on the load thread; a missing or empty pid stops loading with
	 * SERVER_ERROR.
	 */
	private String pid;
	/**
	 * The product's saved attributes, walked by initLevelEditText to preselect each option.
	 */
	private List<ProductAttribute> attributes;
	/**
	 * Created only by saveProductAttr, so the handler null-checks it: TIME_OUT can also come from
	 * the load thread, when no progress dialog exists.
	 */
	private ProgressDialog pd;
	private ProgressBar progressBar;
	Button etCarLevel;
	Button etGradeLevel;
	Button etConsumLevel;
	Button etPriceLevel;
	Button etAgeLevel;
	Button etGenderPref;
	/**
	 * Selected positions in the label arrays; they start at 0, so the first option is preselected
	 * until a saved value or a tap moves them.
	 */
	private int carChoose = 0;
	private int gradeChoose = 0;
	private int consumChoose = 0;
	private int priceChoose = 0;
	private int ageChoose = 0;
	private int genderChoose = 0;
	/**
	 * Passed back to ProductInfoActivity after a successful save.
	 */
	private String status;
	private SharedPreferences shared;
	/**
	 * Set true only when INIT_PROATTR is handled; after TIME_OUT or SERVER_ERROR it stays false,
	 * so the choosers and save keep refusing with a toast.
	 */
	private boolean isLoadFinish = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 取消标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product_attr);
		
		// setView must follow setContentView, because findViewById needs the inflated layout.
		setView();
		// Runs after setView, because the handler messages it triggers use the buttons and
		// progressBar.
		getProductAttrs();
	}

	private void setView() {
		etCarLevel = (Button) findViewById(R.id.etCarLevel);
		etGradeLevel = (Button) findViewById(R.id.etGradeLevel);
		etConsumLevel = (Button) findViewById(R.id.etConsumLevel);
		etPriceLevel = (Button) findViewById(R.id.etPriceLevel);
		etAgeLevel = (Button) findViewById(R.id.etAgeLevel);
		etGenderPref = (Button) findViewById(R.id.etGenderPref);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		shared = getSharedPreferences("ematch_shared", Context.MODE_PRIVATE);
	}

	/**
	 * 获得产品属性
	 */
	private void getProductAttrs() {
		
		// Network calls run off the main thread; every UI change is posted to handler instead of
		// made here.
		new Thread(new Runnable() {
			public void run() {
				try {
					Bundle bundle = getIntent().getExtras();
					if (bundle != null) {
						pid = bundle.getString("pid");
						status = bundle.getString("status");
					} 
					
					// With no pid no request is made and SERVER_ERROR is posted.
					if (!ValidateUtil.isEmpty(pid)) {
						carMData = MasterService.getArrayByKeyCat("P_ATTR", "CarLevel");
						
						// A null CarLevel result is reported as a timeout and ends loading before
						// any other request is sent.
						if (carMData == null) {
							handler.sendMessage(handler.obtainMessage(TIME_OUT, null));
						} else {
							carLevelData = carMData.getData();

							gradeMData = MasterService.getArrayByKeyCat("P_ATTR", "GradeLevel");
							gradeLevelData = gradeMData.getData();
							
							consumMData = MasterService.getArrayByKeyCat("P_ATTR", "ConsumLevel");
							consumLevelData = consumMData.getData();
							
							priceMData = MasterService.getArrayByKeyCat("P_ATTR", "PriceLevel");
							priceLevelData = priceMData.getData();
							
							ageMData = MasterService.getArrayByKeyCat("P_ATTR", "AgeLevel");
							ageLevelData = ageMData.getData();
							
							genderMData = MasterService.getArrayByKeyCat("P_ATTR", "GenderPref");
							genderPrefData = genderMData.getData();
							
							// The attributes are fetched last, so INIT_PROATTR is posted only
							// after all seven calls have returned.
							attributes = ProductService.getProductAttrByPid(pid);
							
							handler.sendMessage(handler.obtainMessage(INIT_PROATTR, null));
						}
					} else {
						handler.sendEmptyMessage(SERVER_ERROR);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(SERVER_ERROR);
					e.printStackTrace();
				}
			}


		}).start();
	}
	

	/**
	 * 返回
	 * @param view
	 */
	public void back(View view) {
		finish();
		return;
	}

	/**
	 * Message codes for handler; TIME_OUT is posted both by the load thread and by the save
	 * thread.
	 */
	private static final int TIME_OUT = 3;	//连接超时
	private static final int INIT_PROATTR = 11;	//加载产品属性
	private static final int SERVER_ERROR = 22;	//服务器错误

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on the UI
	 * thread and may touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT_PROATTR:
				// The option arrays are filled by this point, because the load thread posts this
				// code only after all lookups succeed.
				initLevelEditText();
				progressBar.setVisibility(View.GONE);
				isLoadFinish = true;
				break;
			case TIME_OUT:
				if (pd != null) {
					pd.dismiss();
				}
				progressBar.setVisibility(View.GONE);
				AlertMsg.ToastLong(ProductAttrActivity.this, getString(R.string.link_server_timeout)); 
				break;
			case SERVER_ERROR:
				progressBar.setVisibility(View.GONE);
				AlertMsg.ToastLong(ProductAttrActivity.this, getString(R.string.link_server_error)); 
				break;
			// msg.obj is the server reply string; only the exact reply "success" counts as saved.
			case SAVE_PROATTR:
				if (pd != null) {
					pd.dismiss();
				}
				String res = (String) msg.obj;
				if ("success".equals(res)) {
					AlertMsg.ToastShort(ProductAttrActivity.this, getString(R.string.modify_pro_att_success));
					// On success the product screen is reopened with the same pid and status, and
					// this screen closes.
					Intent intent = new Intent(ProductAttrActivity.this, ProductInfoActivity.class);
					intent.putExtra("pid", pid);
					intent.putExtra("status", status);
					startActivity(intent);
					finish();
					// ProductInfoActivity passes the status; ProductInfo1Activity passes only the pid.
					(getIntent().hasExtra("status") ? ProductInfoActivity.instance : ProductInfo1Activity.instance).finish();
					
			    	// Sets productRefresh to 1 in the "ematch_shared" preferences; commit writes
			    	// it synchronously.
			    	SharedPreferences.Editor editor = shared.edit();
			    	editor.putInt("productRefresh", 1);
			    	editor.commit();
				} else {
					AlertMsg.ToastShort(ProductAttrActivity.this, getString(R.string.modify_pro_att_fail));
				}
				
				break;
			default:
			}
		}
	};

	/**
	 * 初始化属性控件选择
	 */
	private void initLevelEditText() {
		// For each saved attribute, a linear search finds the index whose code equals the stored
		// value. The loop never breaks, so the last match wins, and with no match the index keeps
		// its old value (0 at first) and that label is still shown. Example: codes {"A","B","C"}
		// with stored value "B" gives carChoose = 1, and the button shows carLevelData[1].
		// Attribute types other than the six are ignored.
		for (ProductAttribute attribute : attributes) {
			if ("CarLevel".equals(attribute.getAttrType())) {
				for (int i=0; i<carLevelData.length; i++) {
					if (carMData.getCode()[i].equals(attribute.getAttrValue())) {
						carChoose = i;
					}
				}
				etCarLevel.setText(carLevelData[carChoose]);
			}
			
			if ("GradeLevel".equals(attribute.getAttrType())) {
				for (int i=0; i<gradeLevelData.length; i++) {
					if (gradeMData.getCode()[i].equals(attribute.getAttrValue())) {
						gradeChoose = i;
					}
				}
				etGradeLevel.setText(gradeLevelData[gradeChoose]);
			}
			if ("ConsumLevel".equals(attribute.getAttrType())) {
				for (int i=0; i<consumLevelData.length; i++) {
					if (consumMData.getCode()[i].equals(attribute.getAttrValue())) {
						consumChoose = i;
					}
				}
				etConsumLevel.setText(consumLevelData[consumChoose]);
			}
			if ("PriceLevel".equals(attribute.getAttrType())) {
				for (int i=0; i<priceLevelData.length; i++) {
					if (priceMData.getCode()[i].equals(attribute.getAttrValue())) {
						priceChoose = i;
					}
				}
				etPriceLevel.setText(priceLevelData[priceChoose]);
			}
			
			if ("AgeLevel".equals(attribute.getAttrType())) {
				for (int i=0; i<ageLevelData.length; i++) {
					if (ageMData.getCode()[i].equals(attribute.getAttrValue())) {
						ageChoose = i;
					}
				}
				etAgeLevel.setText(ageLevelData[ageChoose]);
			}
			
			if ("GenderPref".equals(attribute.getAttrType())) {
				for (int i=0; i<genderPrefData.length; i++) {
					if (genderMData.getCode()[i].equals(attribute.getAttrValue())) {
						genderChoose = i;
					}
				}
				etGenderPref.setText(genderPrefData[genderChoose]);
			}
		}
	}

	/**
	 * 车辆等级选择
	 * @param v
	 */
	public void chooseCarLevel(View v) {
		// Blocks the dialog until loading has finished, since carLevelData and carMData are null
		// before then.
		if (!isLoadFinish) {
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
			return;
		}
		// An empty option list shows a toast instead of an empty dialog.
		if (carLevelData == null || carLevelData.length <= 0) {
			AlertMsg.ToastLong(this, getString(R.string.no_vehicle));
			return;
		}
		// showDialog routes to onCreateDialog with CAR_LEVEL.
		showDialog(CAR_LEVEL);
	}
	
	/**
	 * 资历等级选择
	 * @param v
	 */
	public void chooseGradeLevel(View v) {
		if (!isLoadFinish) {
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
			return;
		}
		if (gradeLevelData == null || gradeLevelData.length <= 0) {
			AlertMsg.ToastLong(this, getString(R.string.no_title));
			return;
		}
		showDialog(GRADE_LEVEL);
	}
	
	/**
	 * 消费等级选择
	 * @param v
	 */
	public void chooseConsumLevel(View v) {
		if (!isLoadFinish) {
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
			return;
		}
		if (consumLevelData == null || consumLevelData.length <= 0) {
			AlertMsg.ToastLong(this, getString(R.string.no_comsume_level));
			return;
		}
		showDialog(CONSUM_LEVEL);
	}
	
	/**
	 * 价格范围选择
	 * @param v
	 */
	public void choosePriceLevel(View v) {
		if (!isLoadFinish) {
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
			return;
		}
		if (priceLevelData == null || priceLevelData.length <= 0) {
			AlertMsg.ToastLong(this, getString(R.string.no_price_level));
			return;
		}
		showDialog(PRICE_LEVEL);
	}
	
	/**
	 * 年龄范围选择
	 * @param v
	 */
	public void chooseAgeLevel(View v) {
		if (!isLoadFinish) {
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
			return;
		}
		if (ageLevelData == null || ageLevelData.length <= 0) {
			AlertMsg.ToastLong(this, getString(R.string.no_age_level));
			return;
		}
		showDialog(AGE_LEVEL);
	}
	
	/**
	 * 性别倾向选择
	 * @param v
	 */
	public void chooseGenderPref(View v) {
		if (!isLoadFinish) {
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
			return;
		}
		if (genderPrefData == null || genderPrefData.length <= 0) {
			AlertMsg.ToastLong(this, getString(R.string.no_sex));
			return;
		}
		showDialog(GENDER_PREF);
	}
	
	
	/**
	 * removeDialog drops the managed dialog for this id, so the next showDialog builds it again in
	 * onCreateDialog with the current choice index.
	 */
	@Override
	public void onPrepareDialog (int id, Dialog dialog) {
		// 此处代码可清除掉dialog在第二次弹出时的内容，该内容可能为空
		this.removeDialog(id);
	}
	
    /**
     * Each case builds a single-choice list that preselects the stored index. A tap stores the new
     * index, copies that label onto the button and closes the dialog, so a later save reads the
     * matching code by that same index.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle bundle) {

    	switch (id) {
    	case CAR_LEVEL:
    		AlertDialog.Builder carBuilder = new AlertDialog.Builder(this);
    		carBuilder.setIcon(R.drawable.menu_settings);
    		carBuilder.setTitle(getString(R.string.vehicle_level));
    		
    		/**
    		 * setSingleChoiceItems方法参数说明：
    		 * 1)需要显示的数据 
    		 * 2)默认选中项 
    		 * 3)事件监听
    		 */
    		carBuilder.setSingleChoiceItems(carLevelData, carChoose,
    				new DialogInterface.OnClickListener() {
    					
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						// The tapped position is stored before the label is read, so the
    						// button and the later saved code always refer to the same entry.
    						carChoose = which;
    						etCarLevel.setText(carLevelData[carChoose]);
    						dialog.cancel();
    					}
    				});
    		// The positive button carries the cancel text and has no listener, so it only closes
    		// the dialog and leaves carChoose unchanged.
    		carBuilder.setPositiveButton(getString(R.string.cancel), null);
    		return carBuilder.create();
    	case GRADE_LEVEL:
    		AlertDialog.Builder gradeBuilder = new AlertDialog.Builder(this);
    		gradeBuilder.setIcon(R.drawable.menu_settings);
    		gradeBuilder.setTitle(getString(R.string.title_level));
    		gradeBuilder.setSingleChoiceItems(gradeLevelData, gradeChoose,
    				new DialogInterface.OnClickListener() {
    					
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						gradeChoose = which;
    						etGradeLevel.setText(gradeLevelData[gradeChoose]);
    						dialog.cancel();
    					}
    				});
    		gradeBuilder.setPositiveButton(getString(R.string.cancel), null);
    		return gradeBuilder.create();
    	case CONSUM_LEVEL:
    		AlertDialog.Builder consumBuilder = new AlertDialog.Builder(this);
    		consumBuilder.setIcon(R.drawable.menu_settings);
    		consumBuilder.setTitle(getString(R.string.comsume_level));
    		consumBuilder.setSingleChoiceItems(consumLevelData, consumChoose,
    				new DialogInterface.OnClickListener() {
    					
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						consumChoose = which;
    						etConsumLevel.setText(consumLevelData[consumChoose]);
    						dialog.cancel();
    					}
    				});
    		consumBuilder.setPositiveButton(getString(R.string.cancel), null);
    		return consumBuilder.create();
    	case PRICE_LEVEL:
    		AlertDialog.Builder priceBuilder = new AlertDialog.Builder(this);
    		priceBuilder.setIcon(R.drawable.menu_settings);
    		priceBuilder.setTitle(getString(R.string.vehicle_level));
    		priceBuilder.setSingleChoiceItems(priceLevelData, priceChoose,
    				new DialogInterface.OnClickListener() {
    					
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						priceChoose = which;
    						etPriceLevel.setText(priceLevelData[priceChoose]);
    						dialog.cancel();
    					}
    				});
    		priceBuilder.setPositiveButton(getString(R.string.cancel), null);
    		return priceBuilder.create();
    	case AGE_LEVEL:
    		AlertDialog.Builder ageBuilder = new AlertDialog.Builder(this);
    		ageBuilder.setIcon(R.drawable.menu_settings);
    		ageBuilder.setTitle(getString(R.string.age_level));
    		ageBuilder.setSingleChoiceItems(ageLevelData, ageChoose,
    				new DialogInterface.OnClickListener() {
    					
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						ageChoose = which;
    						etAgeLevel.setText(ageLevelData[ageChoose]);
    						dialog.cancel();
    					}
    				});
    		ageBuilder.setPositiveButton(getString(R.string.cancel), null);
    		return ageBuilder.create();
    	case GENDER_PREF:
    		AlertDialog.Builder genderBuilder = new AlertDialog.Builder(this);
    		genderBuilder.setIcon(R.drawable.menu_settings);
    		genderBuilder.setTitle(getString(R.string.select_sex));
    		genderBuilder.setSingleChoiceItems(genderPrefData, genderChoose,
    				new DialogInterface.OnClickListener() {
    					
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						genderChoose = which;
    						etGenderPref.setText(genderPrefData[genderChoose]);
    						dialog.cancel();
    					}
    				});
    		genderBuilder.setPositiveButton(getString(R.string.cancel), null);
    		return genderBuilder.create();

    	// Unknown ids give no dialog.
    	default:
    		return null;
    	}
    }
	
	
	
	/**
	 * Message code for the save reply; msg.obj holds the server's string.
	 */
	private static final int SAVE_PROATTR = 15;	//保存属性
	
	/**
	 * 保存产品属性
	 * @param view
	 */
	public void saveProductAttr(View view) {
		// The network check comes first, so an offline device gets the network toast even before
		// loading has finished.
		if (!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
			return;
		}
		
		if (!isLoadFinish) {
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
			return;
		}

    	// Indeterminate and not cancelable, so the user cannot interact until the handler
    	// dismisses it on TIME_OUT or SAVE_PROATTR.
    	pd = ProgressDialog.show(this, null, getString(R.string.saving), true, false);
    	
    	new Thread(){
			public void run() {
				// 获取当前视图的属性
				List<ProductAttribute> attrs = getProAttrsFromView();
				// 保存产品属性
				String res = ProductService.saveProductAttrs(ProductService.genSaveProAttrXml(attrs));
				if (res == null) {
					handler.sendMessage(handler.obtainMessage(TIME_OUT, null));
				} else {
					handler.sendMessage(handler.obtainMessage(SAVE_PROATTR, res));
				}
			}
    	}.start();
	}
	

	/**
	 * 从视图中获得产品属性信息
	 * @return
	 */
	protected List<ProductAttribute> getProAttrsFromView() {
		// Always returns six attributes in a fixed order, each carrying pid. A button with empty
		// text, because nothing was stored and nothing was picked, gives an empty value. Otherwise
		// the value is the code at the choice index: a grade button showing gradeLevelData[2]
		// yields gradeMData.getCode()[2].
		List<ProductAttribute> attrs = new ArrayList<ProductAttribute>();
		ProductAttribute attr = new ProductAttribute();
		
		attr.setPid(pid);
		attr.setAttrType("CarLevel");
		if (!ValidateUtil.isEmpty(etCarLevel.getText().toString())) {
			attr.setAttrValue(carMData.getCode()[carChoose]);
		} else {
			attr.setAttrValue("");
		}
		attrs.add(attr);

		// A fresh object is needed for each entry, because the list holds references and reusing
		// attr would make every entry the same attribute.
		attr = new ProductAttribute();
		attr.setPid(pid);
		attr.setAttrType("GradeLevel");
		if (!ValidateUtil.isEmpty(etGradeLevel.getText().toString())) {
			attr.setAttrValue(gradeMData.getCode()[gradeChoose]);
		} else {
			attr.setAttrValue("");
		}
		attrs.add(attr);
		
		attr = new ProductAttribute();
		attr.setPid(pid);
		attr.setAttrType("ConsumLevel");
		if (!ValidateUtil.isEmpty(etConsumLevel.getText().toString())) {
			attr.setAttrValue(consumMData.getCode()[consumChoose]);
		} else {
			attr.setAttrValue("");
		}
		attrs.add(attr);
		
		attr = new ProductAttribute();
		attr.setPid(pid);
		attr.setAttrType("PriceLevel");
		if (!ValidateUtil.isEmpty(etPriceLevel.getText().toString())) {
			attr.setAttrValue(priceMData.getCode()[priceChoose]);
		} else {
			attr.setAttrValue("");
		}
		attrs.add(attr);
		
		attr = new ProductAttribute();
		attr.setPid(pid);
		attr.setAttrType("AgeLevel");
		if (!ValidateUtil.isEmpty(etAgeLevel.getText().toString())) {
			attr.setAttrValue(ageMData.getCode()[ageChoose]);
		} else {
			attr.setAttrValue("");
		}
		attrs.add(attr);
		
		attr = new ProductAttribute();
		attr.setPid(pid);
		attr.setAttrType("GenderPref");
		if (!ValidateUtil.isEmpty(etGenderPref.getText().toString())) {
			attr.setAttrValue(genderMData.getCode()[genderChoose]);
		} else {
			attr.setAttrValue("");
		}
		attrs.add(attr);
		
		return attrs;
	}
}
