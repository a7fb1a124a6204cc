/*
 * Runs the screen where a store user fills in and submits a new coupon. onCreate binds the views
 * and loads the take/use type arrays. It then starts a worker thread that fills the static product
 * tables in SystemConfig if they are empty, and message 11 closes the progress dialog. Fields are
 * filled from numbered dialogs built in onCreateDialog or from sub-activities whose results arrive
 * in onActivityResult; a photo from the camera or gallery always passes through a crop step first.
 * saveCoupon validates on the UI thread, then a worker thread builds the Coupon from the views and
 * posts it through CouponService. The worker reports back to the handler as message 3 (no reply)
 * or 15 (server reply).
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import com.chainway.decoder.BASE64Encoder;
import com.fennozo.ematchbiz.model.Coupon;
import com.fennozo.ematchbiz.model.Product;
import com.fennozo.ematchbiz.service.CouponService;
import com.fennozo.ematchbiz.service.ProductService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.ImageTool;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.SystemConfig;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Picker choices are kept as list indexes, and getCouponFromView turns them into server codes and
 * numbers only at save time.
 */
public class CouponCreateActivity extends Activity {
	// 门店优惠券分类code
	private String catCode;
	/**
	 * Display name of the category returned by CouponCatActivity under request 12; catCode from
	 * the same result is what gets sent.
	 */
	private String catName;
	// 优惠券类型code
	private String couponType;
	/**
	 * Re-read from the "loginUserId" preference on every save.
	 */
	private String bid;
	// 可用产品
	private String proName;
	/**
	 * Rebuilt from scratch by getCouponFromView on each save, on the worker thread.
	 */
	private Coupon coupon;
	// 底部提示语
	private EditText etSpecialTip;
	private ImageView ivCouponPhoto;
	private EditText etCouponName;
	private EditText etCouponDesc;
	private EditText etCouponValue;
	private Button btProName;
	private Button btCouponCat;
	private Button btCouponType;
	private Button etEffectFrom;
	private Button etEffectTo;
	private EditText etTotalNum;
	private Button btUsageRule;
	private Button btEachUsed;
	private Button btOnceUsed;
	private Button btTakeType;
	private Button btUseType;
	// 规则:是否可预定
	private boolean[] checkStatus = new boolean[9];
	/**
	 * Index shared by R.array.couponTypes, R.array.couponDescExas and
	 * EmatchBizUtil.COUPON_TYPE_CODES.
	 */
	private int couponTypeChoose = 0;
	/**
	 * Index into R.array.usedLimtiNum1; on save 0 is sent as -1 and any other value as the index
	 * itself.
	 */
	private int eachUsedChoose = 1;
	/**
	 * Index into R.array.usedLimtiNum2; sent to the server as index + 1.
	 */
	private int onceUsedChoose = 0;
	/**
	 * 0, 1 and 2 become take type TAKE, UNTAKE and AUTO on save.
	 */
	private int takeTypeChoose = 0;
	/**
	 * Index into the full useTypes array; 0, 1 and 2 become USE, SHARE and BOTH on save.
	 */
	private int useTypeChoose = 0;
	/**
	 * Index into the filtered useTypes2 list, used only as the checked row of dialog 15.
	 */
	private int useTypeChooseTemp = 0;
	/**
	 * Numbered rule text, rebuilt completely on each toggle in dialog 8 and sent as the coupon
	 * detail.
	 */
	private String usageRule = "";
	private String[] takeTypes;
	private String[] useTypes;
	/**
	 * Subset of useTypes allowed by the current take type; it is rebuilt in dialog 14 and read by
	 * dialog 15.
	 */
	private String[] useTypes2;
	private ProgressDialog pd;
	private int ruleCount = 0;
	private SharedPreferences shared;
	/**
	 * Built during activity construction, so handleMessage runs on the UI thread; the worker
	 * threads post here instead of touching dialogs or toasts themselves.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				if (pd != null) {
					pd.dismiss();
				}
				AlertMsg.ToastLong(CouponCreateActivity.this,
						getString(R.string.link_server_timeout));
				break;
			case 11:
				if (pd != null) {
					pd.dismiss();
				}
				break;
			case 15:
				if (pd != null) {
					pd.dismiss();
				}
				// Never null here, because saveCoupon sends a null reply as message 3.
				String res = (String) msg.obj;
				// Only "success" (addCoupon adds a backtick and the new cid), "fail" and "exist" are
				// recognised; any other reply just closes the progress dialog with no message.
				if (res.startsWith("success")) {
					AlertMsg.ToastShort(CouponCreateActivity.this,
							getString(R.string.create_cou_success));
					// Records refreshFlag = 1 in shared preferences before the screen closes.
					setRefreshTrue();
					CouponCreateActivity.this.finish();
				} else if ("fail".equals(res)) {
					AlertMsg.ToastShort(CouponCreateActivity.this,
							getString(R.string.create_cou_fail));
				} else if ("exist".equals(res)) {
					AlertMsg.ToastShort(CouponCreateActivity.this,
							getString(R.string.mod_cou_name_exist));
				}
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android rejects the window feature request.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.coupon_create);
		setView();
		// 准备从资源中读取可用的购物券使用方式
		takeTypes = getResources().getStringArray(R.array.takeTypes);
		useTypes = getResources().getStringArray(R.array.useTypes);
		initCouponView();
		setEffectDateListener();
	}

	private void setView() {
		ivCouponPhoto = (ImageView) findViewById(R.id.ivCouponPhoto);
		btProName = (Button) findViewById(R.id.couponProName);
		btCouponCat = (Button) findViewById(R.id.btCouponCat);
		btCouponType = (Button) findViewById(R.id.btCouponType);
		btUsageRule = (Button) findViewById(R.id.btUsageRule);
		btEachUsed = (Button) findViewById(R.id.btEachUsed);
		btOnceUsed = (Button) findViewById(R.id.btOnceUsed);
		btTakeType = (Button) findViewById(R.id.takeType);
		btUseType = (Button) findViewById(R.id.useType);
		etCouponName = (EditText) findViewById(R.id.etCouponName);
		etCouponDesc = (EditText) findViewById(R.id.etCouponDesc);
		etSpecialTip = (EditText) findViewById(R.id.etSpecialTip);
		etCouponValue = (EditText) findViewById(R.id.etCouponValue);
		etEffectFrom = (Button) findViewById(R.id.etEffectFrom);
		etEffectTo = (Button) findViewById(R.id.etEffectTo);
		etTotalNum = (EditText) findViewById(R.id.etTotalNum);
		// The same preference file supplies loginUserId and receives refreshFlag.
		shared = super.getSharedPreferences("ematch_shared",
				Context.MODE_PRIVATE);
	}

	private void setEffectDateListener() {
		etEffectFrom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showDialog builds the dialog once through onCreateDialog and reuses it on later
				// calls.
				showDialog(4);
			}
		});
		etEffectTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(5);
			}
		});
	}

	/**
	 * Builds the managed dialogs by id: 1 photo source, 4 and 5 dates, 7 coupon type, 8 rules, 9
	 * and 10 use limits, 14 take type, 15 use type. Because each dialog is cached after creation,
	 * its listeners keep the arrays captured at that moment.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			AlertDialog.Builder photoChoiceBuilder = new AlertDialog.Builder(
					this);
			photoChoiceBuilder.setTitle(getString(R.string.upload_photo));
			String choices[] = { getString(R.string.take_picture),
					getString(R.string.album) };
			photoChoiceBuilder.setItems(choices,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								Intent takePhotoIntent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								// The camera writes straight into this file, and onActivityResult
								// case 2 reads the same path back.
								takePhotoIntent.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(
												EmatchBizUtil.couponCache,
												"photoTemp.png")));
								startActivityForResult(takePhotoIntent, 2);
								break;
							case 1:
								Intent pickPhotoIntent = new Intent(
										Intent.ACTION_PICK,
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								startActivityForResult(pickPhotoIntent, 3);
								break;
							}
						}
					});
			photoChoiceBuilder.setPositiveButton(getString(R.string.cancel),
					null);
			dialog = photoChoiceBuilder.create();
			break;
		case 4:
			// The picker opens on today's date.
			Calendar effectFromCal = Calendar.getInstance();
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker dp, int year, int month,
						int dayOfMonth) {
					// DatePicker months start at 0, hence the + 1. For example, month 2 with day 5
					// is written as "year-3-5", with no zero padding.
					etEffectFrom.setText(new StringBuilder().append(year)
							.append("-").append(month + 1).append("-")
							.append(dayOfMonth).toString());
				}

			}, effectFromCal.get(Calendar.YEAR), effectFromCal
					.get(Calendar.MONTH), effectFromCal.get(Calendar.DAY_OF_MONTH));
			break;
		case 5:
			Calendar effectToCal = Calendar.getInstance();
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker dp, int year, int month,
						int dayOfMonth) {
					etEffectTo.setText(new StringBuilder().append(year)
							.append("-").append(month + 1).append("-")
							.append(dayOfMonth).toString());

				}
			}, effectToCal.get(Calendar.YEAR), effectToCal.get(Calendar.MONTH),
					effectToCal.get(Calendar.DAY_OF_MONTH));
			break;
		case 7:
			AlertDialog.Builder couponTypeBuilder = new AlertDialog.Builder(
					this);
			couponTypeBuilder.setIcon(R.drawable.menu_settings);
			couponTypeBuilder.setTitle(R.string.choose_type);
			final String couponTypes[] = getResources().getStringArray(
					R.array.couponTypes);
			// 从资源中读取优惠券各种类型的提示语
			final String couponDescExas[] = getResources().getStringArray(
					R.array.couponDescExas);
			// 设置列表框项及选中项
			couponTypeBuilder.setSingleChoiceItems(couponTypes,
					couponTypeChoose, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							couponTypeChoose = which;
							btCouponType.setText(couponTypes[which]);
							etCouponDesc.setHint(couponDescExas[which]);
							etCouponValue.setHint(R.string.choose_type_hint);
							// The server code is taken from the same index as the label the user
							// chose.
							couponType = EmatchBizUtil.COUPON_TYPE_CODES[which];
							dialog.dismiss();
						}
					});
			couponTypeBuilder.setPositiveButton(getString(R.string.cancel),
					null);
			dialog = couponTypeBuilder.create();
			break;
		case 8:
			AlertDialog.Builder usageRuleBuilder = new AlertDialog.Builder(this);
			usageRuleBuilder.setIcon(R.drawable.menu_settings);
			usageRuleBuilder.setTitle(R.string.choose_rule);
			final String rules[] = getResources().getStringArray(
					R.array.usageRules);
			usageRuleBuilder.setMultiChoiceItems(rules, checkStatus,
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							// The dialog has already written the new checked state into
							// checkStatus, so the text is rebuilt from the whole array. For
							// example, checking rows 0 and 3 gives "1、" + rules[0] + "\n2、" +
							// rules[3] + "\n".
							ruleCount = 1;
							usageRule = "";
							for (int i = 0; i < checkStatus.length; i++) {
								if (checkStatus[i]) {
									usageRule = usageRule + (ruleCount++) + "、"
											+ rules[i] + "\n";
								}
							}
						}
					});
			usageRuleBuilder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The button shows the text only on OK or back, but usageRule and
							// checkStatus have already changed by then.
							btUsageRule.setText(usageRule);
						}
					});
			usageRuleBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						dialog.dismiss();
						btUsageRule.setText(usageRule);
						break;
					}
					// Returning false lets the back key go on to its default handling.
					return false;
				}
			});
			dialog = usageRuleBuilder.create();
			break;
		case 9:
			AlertDialog.Builder eachUsedBuilder = new AlertDialog.Builder(this);
			eachUsedBuilder.setIcon(R.drawable.menu_settings);
			eachUsedBuilder.setTitle(R.string.choose_num);
			final String usedNum[] = getResources().getStringArray(
					R.array.usedLimtiNum1);
			eachUsedBuilder.setSingleChoiceItems(usedNum, eachUsedChoose,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							eachUsedChoose = which;
							btEachUsed.setText(usedNum[eachUsedChoose]);
							dialog.dismiss();
						}
					});
			eachUsedBuilder.setPositiveButton(getString(R.string.cancel), null);
			dialog = eachUsedBuilder.create();
			break;
		case 10:
			AlertDialog.Builder onceUsedBuilder = new AlertDialog.Builder(this);
			onceUsedBuilder.setIcon(R.drawable.menu_settings);
			onceUsedBuilder.setTitle(R.string.choose_num);
			final String usedNum2[] = getResources().getStringArray(
					R.array.usedLimtiNum2);
			onceUsedBuilder.setSingleChoiceItems(usedNum2, onceUsedChoose,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onceUsedChoose = which;
							btOnceUsed.setText(usedNum2[onceUsedChoose]);
							dialog.dismiss();
						}
					});
			onceUsedBuilder.setPositiveButton(getString(R.string.cancel), null);
			dialog = onceUsedBuilder.create();
			break;
		case 14:
			AlertDialog.Builder takeTypeBuilder = new AlertDialog.Builder(this);
			takeTypeBuilder.setIcon(R.drawable.menu_settings);
			takeTypeBuilder.setTitle(R.string.tv_take_type_hint);
			takeTypeBuilder.setSingleChoiceItems(takeTypes, takeTypeChoose,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Changing the take type clears the use type button, so
							// validateCouponInfo blocks saving until a use type is picked again;
							// useTypeChoose itself keeps its old value.
							if (takeTypeChoose != which) {
								btUseType.setText("");
								useTypeChooseTemp = 0;
							}
							takeTypeChoose = which;
							// Take types 0 and 1 offer useTypes[1] and [2]; take type 2 offers
							// only useTypes[0].
							if (which == 0) {
								useTypes2 = new String[2];
								useTypes2[0] = useTypes[1];
								useTypes2[1] = useTypes[2];
							}
							if (which == 1) {
								useTypes2 = new String[2];
								useTypes2[0] = useTypes[1];
								useTypes2[1] = useTypes[2];
							}
							if (which == 2) {
								useTypes2 = new String[1];
								useTypes2[0] = useTypes[0];
							}
							btTakeType.setText(takeTypes[takeTypeChoose]);
							dialog.dismiss();
						}
					});
			takeTypeBuilder.setPositiveButton(getString(R.string.cancel), null);
			dialog = takeTypeBuilder.create();
			break;
		case 15:
			AlertDialog.Builder useTypeBuilder = new AlertDialog.Builder(this);
			useTypeBuilder.setIcon(R.drawable.menu_settings);
			useTypeBuilder.setTitle(R.string.tv_use_type_hint);
			// useTypes2 is captured when this dialog is built, which is why selectUseType removes
			// the dialog before each show.
			useTypeBuilder.setSingleChoiceItems(useTypes2, useTypeChooseTemp,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 两项时对应 useTypes 的第 1、2 项，一项时对应第 0 项
							if (useTypes2.length > 1) {
								// For example, with two rows, picking row 1 gives useTypeChoose 2,
								// which is saved as BOTH.
								useTypeChoose = which + 1;
							} else {
								useTypeChoose = which;
							}
							useTypeChooseTemp = which;
							btUseType.setText(useTypes[useTypeChoose]);
							dialog.dismiss();
						}
					});
			useTypeBuilder.setPositiveButton(getString(R.string.cancel), null);
			dialog = useTypeBuilder.create();
			break;
		}
		return dialog;
	}

	/**
	 * Request codes: 2 camera, 3 gallery, 6 product picker, 11 crop result, 12 category picker.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 2:
			// The path must match the EXTRA_OUTPUT file given to the camera intent. A cancelled
			// camera took no photo, so nothing is cropped.
			if (resultCode == RESULT_OK) {
				File photoTemp = new File(EmatchBizUtil.couponCache, "photoTemp.png");
				startPhotoZoom(Uri.fromFile(photoTemp));
			}
			break;
		case 3:
			// The gallery returns no data when cancelled, so nothing is cropped.
			if (data != null) {
				Uri uri = data.getData();
				startPhotoZoom(uri);
			}
			break;
		case 6:
			if (data != null) {
				// Only the display name is kept; getCouponFromView maps it to a product id through
				// proNameIDMap.
				proName = data.getStringExtra("proName");
				btProName.setText(proName);
			}
			break;
		case 11:
			if (data != null) {
				setPicToView(data);
			}
			break;
		case 12:
			if (data != null) {
				catName = data.getStringExtra("catName");
				catCode = data.getStringExtra("catCode");
				btCouponCat.setText(catName);
			}
			break;
		}
	}

	/**
	 * 照片切割
	 * 
	 * @param uri
	 */
	private void startPhotoZoom(Uri uri) {
		// Asks the crop activity for a 390x260 image at a 390:260 ratio. With return-data the
		// bitmap comes back in the "data" extra, which setPicToView reads under request 11.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 390);
		intent.putExtra("aspectY", 260);
		intent.putExtra("outputX", 390);
		intent.putExtra("outputY", 260);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 11);
	}

	/**
	 * 获取照片资源并设置图片界面
	 * 
	 * @param picdata
	 */
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			// The cropped bitmap is now the photo that validateCouponInfo requires and that
			// getCouponFromView encodes.
			Bitmap photo = extras.getParcelable("data");
			ivCouponPhoto.setImageBitmap(photo);
		}
	}

	/**
	 * 初始化添加优惠券界面
	 */
	private void initCouponView() {
		// Not cancelable, so the form stays blocked until the worker sends message 11.
		pd = ProgressDialog.show(CouponCreateActivity.this, null,
				"正在初始化数据,请稍候...", true, false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 初始化产品集信息
				if (SystemConfig.proNameIDMap == null
						|| SystemConfig.productNames == null) {
					initProNameIDMap();
				}
				handler.sendMessage(handler.obtainMessage(
						11, null));
			}
		}).start();
	}

	/**
	 * 获取该门店的所有产品信息
	 */
	private void initProNameIDMap() {
		// Slot 0 is the "all products" entry with id "0", and product i goes to slot i. For
		// example, 2 products give a names array of length 3. A later product with a duplicate
		// name overwrites the earlier id in proNameIDMap.
		String bid = shared.getString("loginUserId", null);
		List<Product> products = ProductService.getAllProNameByBid(bid);
		// 加 1 是为了存所有产品
		SystemConfig.productNames = new String[products.size() + 1];
		SystemConfig.proIDNameMap = new HashMap<String, String>();
		SystemConfig.proNameIDMap = new HashMap<String, String>();
		// 设置所有产品
		SystemConfig.productNames[0] = this
				.getString(R.string.all_product);
		SystemConfig.proIDNameMap
				.put("0", SystemConfig.productNames[0]);
		SystemConfig.proNameIDMap.put(
				SystemConfig.productNames[0],
				"0");
		int i = 1;
		for (Product product : products) {
			SystemConfig.productNames[i] = product
					.getProductName();
			SystemConfig.proIDNameMap.put(product.getPid(), SystemConfig.productNames[i]);
			SystemConfig.proNameIDMap.put(SystemConfig.productNames[i],
					product.getPid());
			i++;
		}
	}

	// 上传照片
	public void changeCouponPhoto(View v) {
		showDialog(1);
	}

	// 选择产品名称
	public void changeProName(View v) {
		Intent intent = new Intent(this, ProductLinkActivity.class);
		// ProductLinkActivity gets the names array, including the "all products" entry, and
		// returns the choice as "proName".
		intent.putExtra("productNames", SystemConfig.productNames);
		startActivityForResult(intent, 6);
	}
	/**
	 * 选择优惠券分类
	 */
	public void changeCouponCat(View v) {
		Intent intent = new Intent(this, CouponCatActivity.class);
		startActivityForResult(intent, 12);
	}

	// 选择优惠券类型
	public void selectCouponType(View v) {
		showDialog(7);
	}

	// 选择使用规则
	public void selectUsageRule(View v) {
		showDialog(8);
	}

	// 每个用户限用
	public void selectEachUsedNum(View v) {
		showDialog(9);
	}

	// 一张购物券限用
	public void selectOnceUsedNum(View v) {
		showDialog(10);
	}

	public void selectTakeType(View v) {
		showDialog(14);
	}

	public void selectUseType(View v) {
		// The use type list depends on the take type, so a take type has to be chosen first.
		if (ValidateUtil.isEmpty(btTakeType.getText().toString())) {
			AlertMsg.ToastLong(this, getString(R.string.tv_take_type_hint2));
			return;
		}
		removeDialog(15); // 按当前领取方式重新生成使用方式列表
		showDialog(15);
	}

	// 返回
	public void back(View v) {
		this.finish();
	}

	// 保存优惠券
	public void saveCoupon(View v) {
		// Checked on the UI thread before any progress dialog is shown.
		if (!NetworkUtil.isNetworkConnected(CouponCreateActivity.this)) {
			AlertMsg.ToastLong(CouponCreateActivity.this,
					getString(R.string.network_is_error));
			return;
		}
		if (validateCouponInfo()) {
			pd = ProgressDialog.show(CouponCreateActivity.this, null,
					getString(R.string.saving), true, false);
			new Thread() {
				@Override
				public void run() {
					getCouponFromView();
					// A null reply from addCoupon is reported as a timeout through message 3; any
					// other reply goes to message 15.
					String res = CouponService.addCoupon(CouponService
							.genAddCouponXml(coupon));
					if (res == null) {
						handler.sendMessage(handler.obtainMessage(
								3, null));
					} else {
						handler.sendMessage(handler.obtainMessage(
								15, res));
					}
				}
			}.start();
		}
	}

	/**
	 * 验证输入的优惠券信息
	 * @return boolean
	 */
	public boolean validateCouponInfo() {
		// Checks run in on-screen order and stop at the first failure, showing only that one
		// message.
		if (ivCouponPhoto.getDrawable() == null) {
			AlertMsg.ToastLong(CouponCreateActivity.this,
					getString(R.string.coupon_photo_error));
			return false;
		}
		if (ValidateUtil.isEmpty(btCouponType.getText().toString())) {
			AlertMsg.ToastLong(CouponCreateActivity.this,
					getString(R.string.bt_coupon_type_hint));
			return false;
		}
		if (ValidateUtil.isEmpty(catCode)) {
			AlertMsg.ToastLong(CouponCreateActivity.this,
					getString(R.string.tv_coupon_cat_tip));
			return false;
		}
		if (ValidateUtil.isEmpty(etCouponName.getText().toString())) {
			AlertMsg.ToastLong(CouponCreateActivity.this,
					getString(R.string.et_coupon_name_hint));
			return false;
		}
		if (ValidateUtil.isEmpty(etEffectFrom.getText().toString())
				|| ValidateUtil.isEmpty(etEffectTo.getText().toString())) {
			AlertMsg.ToastLong(CouponCreateActivity.this,
					getString(R.string.effect_date_error));
			return false;
		}
		if (ValidateUtil.isEmpty(etTotalNum.getText().toString())) {
			AlertMsg.ToastLong(CouponCreateActivity.this,
					getString(R.string.tv_total_num_hint));
			return false;
		}
		// For example, eachUsedChoose 2 with onceUsedChoose 3 is rejected, while eachUsedChoose 0
		// skips this comparison.
		if (eachUsedChoose > 0 && onceUsedChoose > eachUsedChoose) {
			AlertMsg.ToastLong(CouponCreateActivity.this,
					getString(R.string.once_used_error));
			return false;
		}
		if (ValidateUtil.isEmpty(btTakeType.getText().toString())) {
			AlertMsg.ToastLong(CouponCreateActivity.this,
					getString(R.string.tv_take_type_hint));
			return false;
		}
		if (ValidateUtil.isEmpty(btUseType.getText().toString())) {
			AlertMsg.ToastLong(CouponCreateActivity.this,
					getString(R.string.tv_use_type_hint));
			return false;
		}
		return true;
	}

	/**
	 * 从界面获取优惠券信息
	 */
	public void getCouponFromView() {
		coupon = new Coupon();
		// If no product was chosen, proName is null and the lookup uses a null key.
		coupon.setPid(SystemConfig.proNameIDMap.get(proName));
		bid = shared.getString("loginUserId", null);
		if (!ValidateUtil.isEmpty(bid)) {
			coupon.setBid(Integer.valueOf(bid));
		}
		coupon.setCouponCat(catCode);
		coupon.setCouponName(etCouponName.getText().toString());
		coupon.setDescription(etCouponDesc.getText().toString());
		coupon.setCouponType(couponType);
		coupon.setSpecialTip(etSpecialTip.getText().toString());
		coupon.setEffectFrom(etEffectFrom.getText().toString());
		coupon.setEffectTo(etEffectTo.getText().toString());
		if (ValidateUtil.isEmpty(etCouponValue.getText().toString())) {
			coupon.setValue("0");
		} else {
			coupon.setValue(etCouponValue.getText().toString());
		}
		// validateCouponInfo has already made sure this field is not empty.
		coupon.setTotalNum(Integer.valueOf(etTotalNum.getText().toString()));
		if (checkStatus[0]) {
			coupon.setIsBook("Y");
		} else {
			coupon.setIsBook("N");
		}
		coupon.setDetail(usageRule);
		// For example, index 0 is sent as -1 and index 3 as 3.
		if (eachUsedChoose < 1) {
			coupon.setEachUsed(-1);
		} else {
			coupon.setEachUsed(eachUsedChoose);
		}
		coupon.setOnceUsed(onceUsedChoose + 1);
		// The cast relies on setImageBitmap having put a BitmapDrawable into the view.
		Bitmap bitmap = ((BitmapDrawable) ivCouponPhoto.getDrawable())
				.getBitmap();
		// The image is scaled only when both sides are larger. For example, 780x520 is reduced to
		// 390x260, while 400x200 is sent unchanged.
		if (bitmap.getWidth() > 390 && bitmap.getHeight() > 260) {
			bitmap = ImageTool.createBitmapBySize(bitmap, 390, 260);
		}
		byte[] buffer = ImageTool.convertBitmap2Bytes(bitmap);
		// The image bytes travel as a Base64 string inside the coupon XML.
		String imgBuffer = new BASE64Encoder().encodeBuffer(buffer);
		coupon.setPhotoBuff(imgBuffer);
		if (takeTypeChoose == 0) {
			coupon.setTakeType("TAKE");
		}
		if (takeTypeChoose == 1) {
			coupon.setTakeType("UNTAKE");
		}
		if (takeTypeChoose == 2) {
			coupon.setTakeType("AUTO");
		}
		if (useTypeChoose == 0) {
			coupon.setUseType("USE");
		}
		if (useTypeChoose == 1) {
			coupon.setUseType("SHARE");
		}
		if (useTypeChoose == 2) {
			coupon.setUseType("BOTH");
		}
	}

	/**
	 * commit writes the flag synchronously before finish is called.
	 */
	private void setRefreshTrue() {
		SharedPreferences.Editor editor = shared.edit();
		editor.putInt("refreshFlag", 1);
		editor.commit();
	}
}
