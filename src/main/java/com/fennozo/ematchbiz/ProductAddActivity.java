/*
 * Screen for adding a new product: the user supplies a photo, a name, an optional price, quantity
 * and description, and a start and end date, and the product is sent to the server. A photo comes
 * from the camera or the gallery and always passes through a 4:3 crop activity before it is shown
 * in productImage. Dates are picked in dialogs 4 and 5 and written as text onto the two date
 * buttons, and those buttons are read back as form fields. Saving checks the network and validates
 * the form, then builds a Product on a worker thread and posts it through ProductService. The
 * reply returns through handler on the UI thread, which either closes the screen or shows an
 * error.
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import com.chainway.decoder.BASE64Encoder;
import com.fennozo.ematchbiz.model.Product;
import com.fennozo.ematchbiz.service.ProductService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.ImageTool;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.io.File;
import java.util.Calendar;

public class ProductAddActivity extends Activity{
	private ImageView productImage;
	private EditText productPrice;
	private EditText productNum;
	private EditText etProductDesc;
	private EditText etProductName;
	private Button effectFrom;
	private Button effectTo;
	private Button btSaveInfo;
	/**
	 * Shown in addProduct and dismissed by handler for both the reply and the timeout message, so
	 * it stays up until the worker thread reports back.
	 */
	private ProgressDialog pd;
	
	/**
	 * Both fields are filled by getProducFromView on the worker thread; handler later reads bid to
	 * clear that merchant's product-name cache.
	 */
	private Product product;
	private String bid;
	private SharedPreferences shared; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product_add);
		
		// setView has to run first because setListener attaches to the buttons it looks up;
		// reversing them would call methods on null fields.
		setView();
		setListener();
	}

	private void setListener() {
		effectFrom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showDialog caches the dialog per id, so the start-date picker is built once and
				// opens on the date of its first showing.
				showDialog(4);
			}
		});
		
		effectTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(5);
			}
		});
	}

	private void setView() {
		productImage = (ImageView) this.findViewById(R.id.productImage);
		effectFrom = (Button)  findViewById(R.id.effectFrom);
		effectTo = (Button)  findViewById(R.id.effectTo);
		productPrice = (EditText) findViewById(R.id.etProductPrice);
		productNum = (EditText) findViewById(R.id.etProductNum);
		etProductDesc = (EditText) findViewById(R.id.etProductDesc);
		etProductName = (EditText) findViewById(R.id.etProductName);
		shared = super.getSharedPreferences("ematch_shared", Context.MODE_PRIVATE);
	}
	
	public void back(View view) {
		finish();
	}
	
	public void changePhoto(View v){
		showDialog(1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setTitle(getString(R.string.upload_photo));
			// The item order fixes the meaning of which below: index 0 is the camera and index 1
			// is the gallery.
			final String[] items = new String[] {getString(R.string.take_picture), getString(R.string.album)};
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes its full-size photo to this file, and onActivityResult
						// reads the same name back for request 2, so both paths must match.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(EmatchBizUtil.productCache, "photoTemp.png")) );
						startActivityForResult(intent, 2);
						break;
					case 1:
						Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
						startActivityForResult(intent2, 3);
						break;
					default:
						break;
					}
				}
			});
			// The positive button is labelled cancel and has no listener, so pressing it only
			// dismisses the chooser.
			builder.setPositiveButton(getString(R.string.cancel), null);
			dialog = builder.create();
			break;
		case 4:
			Calendar calendar = Calendar.getInstance(); 
			int iYear = calendar.get(Calendar.YEAR);	
			int iMonth = calendar.get(Calendar.MONTH); 
			int iDay = calendar.get(Calendar.DAY_OF_MONTH);	
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener(){
				@Override
				public void onDateSet(DatePicker dp, int year, int month,
						int dayOfMonth) {
					// DatePicker months are zero-based, hence month + 1, and nothing is
					// zero-padded: January 5 comes out as year-1-5, not year-01-05.
					effectFrom.setText(new StringBuilder().append(year).append("-").append((month + 1)).append("-").append(dayOfMonth));
				}
			}, iYear, iMonth , iDay);  
			break;
		case 5:
			Calendar calendar2 = Calendar.getInstance(); 
			int iYear2 = calendar2.get(Calendar.YEAR);	
			int iMonth2 = calendar2.get(Calendar.MONTH); 
			int iDay2 = calendar2.get(Calendar.DAY_OF_MONTH);	
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener(){
				@Override
				public void onDateSet(DatePicker dp, int year, int month,
						int dayOfMonth) {
					effectTo.setText(new StringBuilder().append(year).append("-").append((month + 1)).append("-").append(dayOfMonth));
				}
			}, iYear2, iMonth2 , iDay2);  
			break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both sources go through the cropper. Camera (2, only when a photo was taken) and album (3)
		// feed startPhotoZoom, and the crop result (11) sets the image.
		switch (requestCode) {
		case 2:
			// Data is not checked here because with EXTRA_OUTPUT set the photo is in the file, so
			// only the result code shows whether a picture was taken.
			if(resultCode == RESULT_OK){
				File photoTemp = new File(EmatchBizUtil.productCache, "photoTemp.png");
				startPhotoZoom(Uri.fromFile(photoTemp));
			}
			break;
		case 3:
		    // A cancelled gallery pick returns no data, and the current image is left unchanged.
		    if(data != null){
		    	Uri uri = data.getData();
		    	startPhotoZoom(uri);
		    }
		    break;
		case 11:
		    if(data != null){
		    	setPicToView(data);
		    }
		    break;
		}
	}
	
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 4);                    // 裁剪框比例  
		intent.putExtra("aspectY", 3);
		intent.putExtra("outputX", 390);                //输出图片大小   
		intent.putExtra("outputY", 260);
		// With return-data set, the cropper puts the cropped bitmap into the "data" extra, which
		// setPicToView reads.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 11);
	}
	
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			// If no extras come back, the ImageView keeps its previous drawable, and validation
			// still rejects an empty one.
			Bitmap photo = extras.getParcelable("data");
			productImage.setImageBitmap(photo);
		}
	}
	
	// 保存商品信息
	public void addProduct(View view) {
		// The network is checked before validation, so an offline user sees only the network
		// toast, even with an incomplete form.
		if (!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		} else { 
			if (validateProductInfo()) {
				pd = ProgressDialog.show(this, null,
						getString(R.string.saving), true, false); // 显示进度条
				
				new Thread() {
					public void run() {
						getProducFromView();
						// A null reply becomes message 3, the timeout toast; any other reply is
						// passed on as message 15 with the string attached.
						String res = ProductService.addProduct(ProductService.genAddProductXml(product));
						if (res == null) {
							handler.sendMessage(handler.obtainMessage(3, null));
						}else {
							handler.sendMessage(handler.obtainMessage(15, res));
						}
				    }
				}.start();
			}
		}
	}
	
	/**
	 * Built as a field while the activity is created on the main thread, so handleMessage runs
	 * there and can dismiss dialogs and show toasts.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 15:
				if (pd != null) pd.dismiss(); 
				String res = (String) msg.obj;
				// A reply that ValidateUtil.isInteger accepts counts as success. "fail" and
				// "exist" get their own toasts, and any other reply only removes the progress
				// dialog, leaving the form open.
				if (ValidateUtil.isInteger(res)) {
					AlertMsg.ToastLong(ProductAddActivity.this, getString(R.string.add_pro_success));
					setRefreshTrue();
					ProductService.deleteProNameCache(bid);
					finish();
				} else {
					if ("fail".equals(res)) {
						AlertMsg.ToastShort(ProductAddActivity.this, getString(R.string.add_pro_fail)); 
					} else if ("exist".equals(res)) {
						AlertMsg.ToastShort(ProductAddActivity.this, getString(R.string.product_name_exist)); 
					}
				}
				break;
			case 3:
				if (pd != null) pd.dismiss(); 
				AlertMsg.ToastLong(ProductAddActivity.this, getString(R.string.link_server_timeout));
				break;
			}
		}
	};
	
	/**
	 * 数据校验
	 */
	public boolean validateProductInfo() {		
		// The checks run in order (photo, name, then both dates), and only the first failure is
		// shown; price, quantity and description are optional.
		if (productImage.getDrawable() == null) {
			AlertMsg.ToastLong(this, getString(R.string.product_photo_error));
		} else if (ValidateUtil.isEmpty(etProductName.getText().toString())) {
			AlertMsg.ToastLong(this, getString(R.string.product_name_hint));
		} else if (ValidateUtil.isEmpty(effectFrom.getText().toString()) || ValidateUtil.isEmpty(effectTo.getText().toString())) {
			AlertMsg.ToastLong(this, getString(R.string.effect_date_error));
		} else {
			return true;
		}
		return false;
	}
	
	/**
	 * 界面获取产品信息
	 */
	public void getProducFromView() {
		product = new Product();
		// 获得商家id
		bid = shared.getString("loginUserId", null);
		// With no stored login id, the product's bid is left unset.
		if (bid != null) {
			product.setBid(Long.parseLong(bid));
		}
		product.setProductName(etProductName.getText().toString());
		
		product.setEffectFrom(effectFrom.getText().toString());
		product.setEffectTo(effectTo.getText().toString());
		// An empty price or quantity is left unset on the product instead of being parsed.
		if (!ValidateUtil.isEmpty(productPrice.getText().toString()))
			product.setPrice(Float.valueOf(productPrice.getText().toString()));
		if (!ValidateUtil.isEmpty(productNum.getText().toString()))
			product.setTotalNum(Integer.valueOf(productNum.getText().toString()));
		product.setProductDesc(etProductDesc.getText().toString());
		Bitmap bitmap = ((BitmapDrawable)productImage.getDrawable()).getBitmap();
		// The image is shrunk only when both sides are larger: 800x600 becomes 390x260, while
		// 800x200 is sent unchanged.
		if (bitmap.getWidth() > 390) {
			if (bitmap.getHeight() > 260) {
				bitmap = ImageTool.createBitmapBySize(bitmap, 390, 260);
			}
		}
		byte[] buffer = ImageTool.convertBitmap2Bytes(bitmap);
		// The image bytes are Base64-encoded so they can travel as text inside the XML request.
		String imgBuffer = new BASE64Encoder().encodeBuffer(buffer);
		product.setPhotoBuff(imgBuffer);
	}
	
	// 设置刷新标志
	private void setRefreshTrue() {
		SharedPreferences.Editor editor = shared.edit();
		// commit writes synchronously, so the flag is stored before finish() closes the screen.
		editor.putInt("refreshFlag", 1);
		editor.commit();
	}
}
