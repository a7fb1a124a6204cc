/*
 * Runs a form screen for adding a new product or editing or resubmitting an existing one. onCreate
 * reads the logged-in user id from shared preferences and an optional pid and status from the
 * intent extras, binds the views, then loads the existing product when pid is present. Network
 * calls run on plain worker threads and report back through the handler with message codes 3 (no
 * result), 11 (product loaded) and 15 (save result). The product and pd fields are shared between
 * those threads and the handler, and each handler branch dismisses the progress dialog before
 * acting.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.fennozo.ematchbiz.model.Product;
import com.fennozo.ematchbiz.service.ProductService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.DateUtils;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.SystemConfig;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class ProductAdd1Activity extends Activity{
	private EditText productNameEt;
	private Button effectFromBtn;
	private Button effectToBtn;
	private EditText productDescEt;
	private EditText  productPriceEt;
	private EditText productNumEt;
	private EditText servicePriceEt;
	
	private ProgressDialog pd;
	private TextView titleTv;
	private Product product;
	private String pid;//如果是修改产品，该pid不空，如果是增加产品，该pid为null
	private SharedPreferences shared;
	private Button btServiceCat;
	
	private String bid;
	private String catCode;
	private String catName;
	/**
	 * Status value "COMPLETE" turns an edit into a resubmission: the title reads as adding, and
	 * submit calls saveCopyProduct instead of updateProduct.
	 */
	private String status;
	
	/**
	 * Order matters: initParameter sets pid before setView checks it for the title, and
	 * initProductView runs last because it writes into the views that setView binds.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.product_add1);
		initParameter();
		setView();
		setListener();
		initProductView();
	}
	
	private void initParameter() {
		shared = super.getSharedPreferences("ematch_shared", Context.MODE_PRIVATE);
		// Stays null when no login id is stored; getProducFromView then leaves the product's bid
		// unset.
		bid = shared.getString("loginUserId", null);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			pid = bundle.getString("pid");
			status = bundle.getString("status");
		}
	}

	private void setListener() {
		effectFromBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					// Activity.showDialog calls onCreateDialog only the first time an id is shown
					// and reuses that dialog afterwards, so the preset date comes from the button
					// text at the first opening.
					showDialog(4);
				}
		});
		
		effectToBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An end date can only be picked after a start date, because dialog 5 falls back
				// to the start date text when no end date is set yet.
				if ( ValidateUtil.isEmpty(effectFromBtn.getText().toString())) {
					AlertMsg.ToastLong(ProductAdd1Activity.this, getString(R.string.effect_date_error));
				} else {
					showDialog(5);
				}
			}
		});
	}

	/**
	 * 初始化控件
	 */
	private void setView() {
		effectFromBtn = (Button) findViewById(R.id.effectFrom);
		effectToBtn = (Button) findViewById(R.id.effectTo);
		productPriceEt = (EditText) findViewById(R.id.etProductPrice);
		productNumEt = (EditText) findViewById(R.id.etProductNum);
		productDescEt = (EditText) findViewById(R.id.etProductDesc);
		productNameEt = (EditText)findViewById(R.id.etProductName);
		titleTv = (TextView) findViewById(R.id.titleTv);
		btServiceCat = (Button) findViewById(R.id.btServiceCat);
		servicePriceEt = (EditText) findViewById(R.id.etServicePrice);
		if (!ValidateUtil.isEmpty(pid)) {
			titleTv.setText(getString(R.string.product_modi));
		}
		shared = super.getSharedPreferences("ematch_shared",
				Context.MODE_PRIVATE);
		catCode = shared.getString("loginedBizCatCode", null);
		catName = shared.getString("", null);
		// The label shown here is replaced later by the category chooser result or, when editing,
		// by the loaded product's category.
		btServiceCat.setText(catName);
	}
	
	/**
	 * 如果是修改产品，则初始化产品的信息
	 */
	private void initProductView() {
		if (!ValidateUtil.isEmpty(pid)) {//如果是修改产品
			titleTv.setText(getString(R.string.product_modi));
			// Resubmitting a completed product saves a copy, so the title shows the add text
			// rather than the modify text.
			if ("COMPLETE".equals(status)) {
				titleTv.setText(getString(R.string.add_product));
			}
			// The dialog cannot be cancelled, so the user waits until the handler dismisses it on
			// message 3 or 11.
			pd = ProgressDialog.show(ProductAdd1Activity.this, null, getString(R.string.loading), true, false);
			new Thread(new Runnable() {
				public void run() {
					//获取产品信息
					product =ProductService.getProductByPid(pid);
					if (product == null) {
						handler.sendMessage(handler.obtainMessage(3, null));
					} else {
						handler.sendMessage(handler.obtainMessage(11,null));
					}
				}
			}).start();
		}
	}
	
	public void back(View view) {
		finish();
	}
	
	/**
	 * 改变图片
	 * @param v
	 */
	public void changePhoto(View v) {
		showDialog(1);
	}
	
	/**
	 * Handles three ids: 1 is the photo source chooser, 4 the start date picker, 5 the end date
	 * picker; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.upload_photo));
			builder.setItems(new String[] { getString(R.string.take_picture),
					getString(R.string.album) },
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int index) {
							switch (index) {
							case 0:
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// The camera writes its image to photoTemp.png in the product
								// cache folder, and the result comes back under request code 2.
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(EmatchBizUtil.productCache,"photoTemp.png")));
								startActivityForResult(intent, 2);
								break;
							case 1:
								/**
								 * 调用系统提供的Intent.ACTION_PICK常量，设置活动动作
								 */
								Intent openAlbumIntent = new Intent(Intent.ACTION_PICK,
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								startActivityForResult(openAlbumIntent, 3);
								break;
							default:
								break;
							}
						}
					});
			// The cancel text sits on the positive button with a null listener, so pressing it
			// only dismisses the chooser.
			builder.setPositiveButton(getString(R.string.cancel), null);
			dialog = builder.create();
			break;
		case 4: // 生效开始日期
			Calendar fromCalendar = Calendar.getInstance();
			if (!ValidateUtil.isEmpty(effectFromBtn.getText().toString())) {
				fromCalendar.setTime(DateUtils.parseDateOrToday(effectFromBtn.getText().toString()));
			} 
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker datePicker, int year, int month,
						int dayOfMonth) {
					// The picker's month is zero-based, hence the +1, and parts are not
					// zero-padded: month index 0 and day 5 give "…-1-5".
					effectFromBtn.setText(new StringBuilder().append(year).append("-").append((month+1)).append("-").append(dayOfMonth).toString());
				}
			}, fromCalendar.get(Calendar.YEAR),fromCalendar.get(Calendar.MONTH), fromCalendar.get(Calendar.DAY_OF_MONTH));
			break;
		case 5: // 生效结束日期
			Calendar toCalendar = Calendar.getInstance();
			if (!ValidateUtil.isEmpty(effectToBtn.getText().toString())) {
				toCalendar.setTime(DateUtils.parseDateOrToday(effectToBtn.getText().toString()));
			}else{
			    // With no end date chosen yet, the end picker opens on the start date.
			    toCalendar.setTime(DateUtils.parseDateOrToday(effectFromBtn.getText().toString()));
			}
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker datePicker, int year, int month,
						int dayOfMonth) {
					effectToBtn.setText(new StringBuilder().append(year).append("-").append((month+1)).append("-").append(dayOfMonth).toString());
				}
			}, toCalendar.get(Calendar.YEAR), toCalendar.get(Calendar.MONTH), toCalendar.get(Calendar.DAY_OF_MONTH));
			break;
		}
		return dialog;
	}
	
	private void startPhotoZoom(Uri uri) {
		/**
		 * 调用裁剪功能
		 */
		Intent intent = new Intent("com.android.camera.action.CROP");
		// 调用Gallery程序时要设置的数据及其MIME类型
		intent.setDataAndType(uri, "image/*");
		// 设置允许裁剪
		intent.putExtra("crop", "true");
		// Asks the crop activity for a 4 by 3 crop scaled to 390 by 260, with the image returned
		// inline in the result under request code 11.
		intent.putExtra("aspectX", 4);
		intent.putExtra("aspectY", 3);
		intent.putExtra("outputX", 390);
		intent.putExtra("outputY", 260);
		// 设置是否返回数据
		intent.putExtra("return-data", true);
		this.startActivityForResult(intent, 11);
	}
	
	public void submit(View view) {
		// The network check comes first, so validation toasts appear only when a connection
		// exists.
		if (!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, this.getString(R.string.network_is_error));
		} else if (validateProductInfo()) {
			pd = ProgressDialog.show(ProductAdd1Activity.this, null,getString(R.string.saving), true, false);
			new Thread() {
				public void run() {
					//从界面获取产品的信息
					getProducFromView();
					
					String res;
					// All three branches send the same XML from genAddProductXml; only the service
					// call differs: no pid means add, pid with status "COMPLETE" means copy, any
					// other pid means update.
					if (ValidateUtil.isEmpty(pid)){//新增产品
						res = ProductService.addProduct(ProductService.genAddProductXml(product));
					} else {//修改产品
						if ("COMPLETE".equals(status)) {//复制
							res = ProductService.saveCopyProduct(ProductService.genAddProductXml(product));
						} else {
							res = ProductService.updateProduct(ProductService.genAddProductXml(product));
						}
					}
					
					// Only null is treated as a timeout; every other string, expected or not, goes
					// to message 15 for interpretation.
					if (res == null) {//链接到服务器超时
						handler.sendMessage(handler.obtainMessage(3, null));
					} else {//提交
						handler.sendMessage(handler.obtainMessage(15, res));
					}
				};
			}.start();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 12 from the category chooser is acted on here.
		switch (requestCode) {
		
		case 12:
			// Null data, for example when the chooser returns without a choice, leaves the current
			// category unchanged.
			if (data != null) {
			catName = data.getStringExtra("catName");
			catCode = data.getStringExtra("catCode");
			btServiceCat.setText(catName);
			}
			break;
		}
	}
	
	/**
	 * 验证产品信息
	 */
	public boolean validateProductInfo() {
		// Checks run in a fixed order and stop at the first failure with a toast: name, both
		// dates, both prices, price not above the service price, end date not before start date.
		// Example: price 12.5 with service price 10 fails the price check; equal start and end
		// dates pass, since before is strict. Quantity and description are not checked.
		boolean validate = false;
		if (ValidateUtil.isEmpty(productNameEt.getText().toString())){
			AlertMsg.ToastLong(this,getString(R.string.product_name_hint));
		}else if (!ValidateUtil.isEmpty(effectFromBtn.getText().toString())
				&&!ValidateUtil.isEmpty(effectToBtn.getText().toString())) {
			if (!ValidateUtil.isEmpty(productPriceEt.getText().toString())
				&&!ValidateUtil.isEmpty(servicePriceEt.getText().toString())) {
				float price = Float.parseFloat(productPriceEt.getText()
						.toString());
				float maxPrice = Float.parseFloat(servicePriceEt.getText()
						.toString());
				if (price > maxPrice) {
					AlertMsg.ToastLong(this,getString(R.string.product_price_error1));
				} else {
					Date fromDate = DateUtils.parseDateOrToday(effectFromBtn.getText().toString());
					Date toDate = DateUtils.parseDateOrToday(effectToBtn.getText().toString());
					if (toDate.before(fromDate)) {
						AlertMsg.ToastLong(this,getString(R.string.effect_date_error1));
					} else {
						validate = true;
					}
				}
			} else {
				AlertMsg.ToastLong(this,getString(R.string.prdouct_price_error));
			}
		} else {
			AlertMsg.ToastLong(this,getString(R.string.effect_date_error));
		}
		return validate;
	}
	
	public void getProducFromView() {
		// A new Product is built on each call, so no values carry over from the loaded product
		// except those copied back into the views.
		product = new Product();
		if(bid!=null){
			product.setBid(Long.parseLong(bid));
		}
		product.setProductCat(catCode);
		product.setProductName(productNameEt.getText().toString());
		product.setEffectFrom(effectFromBtn.getText().toString());
		product.setEffectTo(effectToBtn.getText().toString());
		// Price, service price and quantity stay unset when their fields are empty; pid is set
		// only when editing, so an add request carries none.
		if (!ValidateUtil.isEmpty(productPriceEt.getText().toString())) {
			product.setPrice(Float.valueOf(productPriceEt.getText().toString()));
		}
		if(ValidateUtil.isNotEmpty(servicePriceEt.getText().toString())){
			product.setMaxPrice(Float.valueOf(servicePriceEt.getText().toString()));
		}
		if (!ValidateUtil.isEmpty(productNumEt.getText().toString())) {
			product.setTotalNum(Integer.valueOf(productNumEt.getText().toString()));
		}
		product.setProductDesc(productDescEt.getText().toString());
		if (!ValidateUtil.isEmpty(pid)) {
			product.setPid(pid);
		}
	}
	
	/**
	 * The handler is created during field initialisation on the main thread, so its messages run
	 * on the UI thread.
	 */
	Handler handler = new Handler() {  
        public void handleMessage(Message msg) {  
            switch (msg.what) {
            case 3: { // 链接到服务器超时 
			    if(pd!=null){
				pd.dismiss();
				}
				AlertMsg.ToastLong(ProductAdd1Activity.this, getString(R.string.link_server_timeout));
			    break;
            }
            case 11:{ // 获取到产品信息后显示在界面上
						if(pd!=null){
						pd.dismiss();
						}
						setProductView();
						break;
		    }
			case 15: { // 提交保存产品的信息
				if(pd!=null){
				    pd.dismiss();
				}
				
				String res = (String) msg.obj;
				if (ValidateUtil.isEmpty(pid)) {//新增产品
					// For an add, an integer response is the new product's id, which is passed on
					// to the photo dialog; "fail" and "exist" show toasts and keep the form open.
					if (ValidateUtil.isInteger(res)) {//如果是增加产品,则弹出对话框,提示是否添加产品图片.
						setRefreshTrue();
						//删除产品名称缓存
						ProductService.deleteProNameCache(bid);
						Product1Activity.status = "OPEN";
						showAddPhotosDialog(res);
					} else if ("fail".equals(res)) {
						AlertMsg.ToastShort(ProductAdd1Activity.this, getString(R.string.add_pro_fail));
					} else if ("exist".equals(res)) {
						AlertMsg.ToastShort(ProductAdd1Activity.this, getString(R.string.product_name_exist));
					}
				} else {//修改产品
					// A successful edit clears the name cache and the cached images for this pid,
					// creating the cache folder first if missing, then closes this screen and the
					// open info screen and starts a fresh info screen for the same pid.
					if ("success".equals(res) && !"COMPLETE".equals(status)) {
						AlertMsg.ToastShort(ProductAdd1Activity.this, getString(R.string.modify_produce_success));
						//删除产品名称缓存
						ProductService.deleteProNameCache(bid);
						//删除图片
						if(!EmatchBizUtil.productCache.exists())
							EmatchBizUtil.productCache.mkdirs();
						ProductService.deleteCacheImage(pid, EmatchBizUtil.productCache);
						setRefreshTrue();
						Intent intent = new Intent(ProductAdd1Activity.this, ProductInfoActivity.class);
						intent.putExtra("pid", pid);
						intent.putExtra("status", status);
						finish();
						ProductInfoActivity.instance.finish();
						startActivity(intent);
					} else if ("success".equals(res) && "COMPLETE".equals(status)) {//复制产品
						AlertMsg.ToastShort(ProductAdd1Activity.this, "重新提交产品成功");
						//删除产品名称缓存
						ProductService.deleteProNameCache(bid);
						//删除图片
						if(!EmatchBizUtil.productCache.exists())
							EmatchBizUtil.productCache.mkdirs();
						ProductService.deleteCacheImage(pid, EmatchBizUtil.productCache);
						Product1Activity.status = "OPEN";
						setRefreshTrue();
						ProductInfoActivity.instance.finish();
						finish();
					} else if ("fail".equals(res)) {
						AlertMsg.ToastShort(ProductAdd1Activity.this, getString(R.string.modify_produce_fail));
					} else if ("exist".equals(res)) {
						AlertMsg.ToastShort(ProductAdd1Activity.this, getString(R.string.product_name_exist));
					}
				}
			}
			}
        };  
	};
	
	private void setProductView() {
		if (product != null) {
			productNameEt.setText(product.getProductName());
			// Keeps the first ten characters, so "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-dd", the
			// same format the date pickers write.
			effectFromBtn.setText(ValidateUtil.isEmpty(product.getEffectFrom()) ? "" : product.getEffectFrom().substring(0, 10));
			productDescEt.setText(product.getProductDesc());
			effectToBtn.setText(ValidateUtil.isEmpty(product.getEffectTo()) ? "" : product.getEffectTo().substring(0, 10));
			productDescEt.setText(product.getProductDesc());
			// Numbers are turned into text by concatenation with an empty string.
			productPriceEt.setText(product.getPrice()+"");
			servicePriceEt.setText(product.getMaxPrice()+"");
			productNumEt.setText(product.getTotalNum()+"");
			// The product keeps its own category; the label is set only once the category map is loaded.
			catCode = product.getProductCat();
			// Without the category map only catCode changes, and the button keeps its earlier
			// label.
			if(SystemConfig.catCodeMap!=null){
			btServiceCat.setText(SystemConfig.catCodeMap.get(catCode));
			}
		}
	}
	
	private void setRefreshTrue(){
		// Stores refreshFlag 1 in the shared preferences; commit writes it synchronously before
		// the screen finishes.
		SharedPreferences.Editor editor =  shared.edit();
		editor.putInt("refreshFlag", 1);
		editor.commit();
	}
	
	public void changeServiceCat(View v){
		Intent intent =  new Intent(ProductAdd1Activity.this, CouponCatActivity.class);
		// The result comes back to onActivityResult under request code 12.
		startActivityForResult(intent, 12);
	}
	
	/**
	 * 添加产品图片
	 */
	private void showAddPhotosDialog(final String pid){
		// The pid parameter is the new product's id and shadows the field. Every way out of the
		// dialog (add now, next time, or cancel) sets the refresh flag and finishes this screen;
		// only add now goes on to open the photo screen for that id.
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(getString(R.string.notice))
		.setMessage(getString(R.string.add_pro_success))
		.setPositiveButton(getString(R.string.add_immediately), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setRefreshTrue();
				ProductAdd1Activity.this.finish();
				Intent intent =  new Intent(ProductAdd1Activity.this, ProductPhotosActivity.class);
				intent.putExtra("pid", pid);
				startActivity(intent);
			}
		})
		.setNegativeButton(getString(R.string.next_time), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setRefreshTrue();
				ProductAdd1Activity.this.finish();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				setRefreshTrue();
				ProductAdd1Activity.this.finish();
			}
		})
		.show();
	}
}
