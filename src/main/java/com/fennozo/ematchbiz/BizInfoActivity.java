/*
 * Loads the logged-in merchant's profile into editable text fields, saves the edits back, and
 * replaces the head photo. onCreate binds the views, reads the bid from preferences and starts two
 * threads: one fetches the profile and the other fetches a photo URI. Both report to the handler,
 * which fills the fields on message 11 and only then sets isLoadFinish. Saving copies the fields
 * into the same bizInfo object and sends it as XML from a worker thread. The reply arrives as
 * message 15, and on success the new name is stored in preferences. The photo goes from camera or
 * gallery to a crop, then to a Base64 upload answered by message 23.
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
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.chainway.decoder.BASE64Encoder;
import com.fennozo.ematchbiz.model.BizInfo;
import com.fennozo.ematchbiz.service.BizService;
import com.fennozo.ematchbiz.service.PhotoService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.ImageTool;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.io.File;

// 商户信息：名称、电话、联系人、手机、订座电话、网址、邮箱、QQ、微博、Facebook、简介、头像
public class BizInfoActivity extends Activity{

	/**
	 * Each field maps to one profile property; initBizInfoView fills them and getBizInfoFromView
	 * copies them back, so a new property needs both methods.
	 */
	private EditText etBizName, etBizPhone, etBizLinkMan, bizMobile,
		bizBookTel, bizWebsite, bizEmail, bizQQ, bizWeibo, bizFacebook, bizIntro;
	private ProgressBar progressBar;
	private SharedPreferences shared;
	private String bid; // current bizId
	/**
	 * Loaded once and reused for saving: only the properties with a text field are overwritten,
	 * and the rest are sent exactly as loaded.
	 */
	private BizInfo bizInfo;
	private ProgressDialog pd;
	private boolean isLoadFinish = false;
	/**
	 * Bitmap taken from the crop result just before it is encoded for upload.
	 */
	private Bitmap photo;// 头像
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.biz_info);
		setView();
		getBizInfo();
	}
	
	private void getBizInfo(){
		// Read on the UI thread before either thread starts, so both threads use the same value.
		bid = shared.getString("loginUserId", null);
		new Thread(new Runnable() {
			public void run() {
				try{
					if(bid != null){
						bizInfo = BizService.getBizInfoById(bid);
						// A null profile is reported as message 3, which closes the screen because
						// the load never finished.
						if(bizInfo==null)handler.sendMessage(handler.obtainMessage(3, null));
						else
						handler.sendMessage(handler.obtainMessage(11, null));
					}else{
						handler.sendEmptyMessage(22);
					}
				}catch (Exception e) {
					handler.sendEmptyMessage(22);
					e.printStackTrace();
				}
				
			}
		}).start();
		
		// 照片
		new Thread(new Runnable() {
			public void run() {
				// Runs alongside the profile load, so message 18 may arrive before or after
				// message 11.
				Uri photoUri = PhotoService.getPhotoById("BSP", bid, "");
				handler.sendMessage(handler.obtainMessage(18, photoUri));
			}
		}).start();
	}

	private void setView(){
		etBizName = (EditText) findViewById(R.id.etBizName);
		etBizPhone = (EditText) findViewById(R.id.etBizPhone);
		etBizLinkMan = (EditText) findViewById(R.id.etBizLinkMan);
		bizMobile = (EditText) findViewById(R.id.bizMobile);
		bizBookTel = (EditText) findViewById(R.id.bizBookTel);
		bizWebsite = (EditText) findViewById(R.id.bizWebsite);
		bizEmail = (EditText) findViewById(R.id.bizEmail);
		bizQQ = (EditText) findViewById(R.id.bizQQ);
		bizWeibo = (EditText) findViewById(R.id.bizWeibo);
		bizFacebook = (EditText) findViewById(R.id.bizFacebook);
		bizIntro = (EditText) findViewById(R.id.bizIntro);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		shared = super.getSharedPreferences("ematch_shared", Context.MODE_PRIVATE);
	}
	
	/**
	 * Created on the UI thread, so messages posted by the worker threads are handled there. Codes:
	 * 11 profile loaded, 15 save reply, 3 no answer, 22 load error, 18 photo URI, 23 head upload
	 * reply.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				initBizInfoView();
				progressBar.setVisibility(View.GONE);
				isLoadFinish = true;
				break;
			case 15:
				if(pd!=null)pd.dismiss();
				String res = (String) msg.obj;
				if("success".equals(res))
				{
					AlertMsg.ToastShort(BizInfoActivity.this,getString(R.string.modify_info_success));
					//保存商家名称到Shared：
					SharedPreferences.Editor editor = shared.edit();
					editor.putString("loginBizName",etBizName.getText().toString());
					editor.commit();
					BizInfoActivity.this.finish();
				}
				else
					AlertMsg.ToastShort(BizInfoActivity.this,getString(R.string.modify_info_fail));
				break;
			case 3:
				if(pd!=null)pd.dismiss();
				progressBar.setVisibility(View.GONE);
				AlertMsg.ToastLong(BizInfoActivity.this, getString(R.string.link_server_timeout));
				// Message 3 is shared by a failed load, a failed save and a failed head upload.
				// Only a failed load closes the screen; after the others the edits stay for a retry.
				if(!isLoadFinish)
					finish();
				break;
			case 22:
				progressBar.setVisibility(View.GONE);
				AlertMsg.ToastLong(BizInfoActivity.this, getString(R.string.link_server_error));
				break;
			//以下两个case为与头像相关的Handler判断语句
			case 18:
				Uri photoUri = (Uri) msg.obj;
				break;
			case 23:
				if(pd != null) pd.dismiss();
				String result = (String) msg.obj;
				if("success".equals(result)){
					// After a successful upload, the cached head image for this bid is removed
					// from bizHeadCache.
					BizService.deleteCacheImage(bid, EmatchBizUtil.bizHeadCache);
					AlertMsg.ToastLong(BizInfoActivity.this, "更换头像成功");
				}else{
					AlertMsg.ToastLong(BizInfoActivity.this, "更换头像失败");
				}
				break;
			default:
				break;
			}
		};
	};
	
	public void saveBizInfo(View v){
		// The first else pairs with the isLoadFinish check and the last else with this network
		// check.
		if(NetworkUtil.isNetworkConnected(this))
		if(!isLoadFinish){
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
		}else{
			pd = ProgressDialog.show(this, null, getString(R.string.saving), true, false);
			new Thread(){
				public void run() {
					// Runs on the worker thread: it reads the EditTexts and writes into bizInfo
					// before the object is turned into XML.
					getBizInfoFromView();
					String res = BizService.saveBizInfo(BizService.genSaveBizInfoXml(bizInfo));
					// A null reply is sent as message 3; any text, including a failure text, is
					// sent as message 15.
					if(res == null)
						handler.sendMessage(handler.obtainMessage(3, null));
					else
						handler.sendMessage(handler.obtainMessage(15, res));
				};
			}.start();
		}else{
			AlertMsg.ToastLong(BizInfoActivity.this, getString(R.string.network_is_error));
		}
	}
	
	public void back(View v){
		finish();
	}
	
	protected void getBizInfoFromView(){
		bizInfo.setName(etBizName.getText().toString());
		bizInfo.setEmail(bizEmail.getText().toString());
		bizInfo.setTel(etBizPhone.getText().toString());
		bizInfo.setMobile(bizMobile.getText().toString());
		bizInfo.setBookPhone(bizBookTel.getText().toString());
		bizInfo.setQq(bizQQ.getText().toString());
		bizInfo.setWeibo1(bizWeibo.getText().toString());
		bizInfo.setFacebook(bizFacebook.getText().toString());
		bizInfo.setIntro(bizIntro.getText().toString());
		bizInfo.setWebsite(bizWebsite.getText().toString());
		bizInfo.setContact(etBizLinkMan.getText().toString());
	}
	
	protected void initBizInfoView(){
		// Guards against a null profile, although message 11 is only posted when bizInfo is
		// non-null.
		if(bizInfo!=null){
			etBizName.setText(bizInfo.getName());
			etBizPhone.setText(bizInfo.getTel());
			bizBookTel.setText(bizInfo.getBookPhone());
			etBizLinkMan.setText(bizInfo.getContact());
			bizEmail.setText(bizInfo.getEmail());
			bizFacebook.setText(bizInfo.getFacebook());
			bizIntro.setText(bizInfo.getIntro());
			bizMobile.setText(bizInfo.getMobile());
			bizQQ.setText(bizInfo.getQq());
			bizWebsite.setText(bizInfo.getWebsite());
			bizWeibo.setText(bizInfo.getWeibo1());
		}
	}
	
	//商家Image
	/** 更换头像 */
	public void changeBizImage(View v){
		// The camera writes photoTemp.png into this directory, so the directory must exist before
		// the dialog offers the camera.
		if(!EmatchBizUtil.bizHeadCache.exists()){
			// 创建图片缓存目录
			EmatchBizUtil.bizHeadCache.mkdirs();
		}
		// With no logged-in id there is nothing to upload the image against, so the login screen
		// is opened instead.
		if(ValidateUtil.isNotEmpty(bid)){
			showDialog(13);
		}else{
			AlertMsg.ToastShort(this, getString(R.string.un_login));
			startActivity(new Intent(this, LoginActivity.class));
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alertDialog = null;
		switch (id) {
		case 13: // 拍照或从相册获取
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.upload_photo));
			builder.setItems(new String[]{getString(R.string.take_picture), getString(R.string.album)},
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:// 拍照
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// EXTRA_OUTPUT makes the camera write the picture to this file, so
						// onActivityResult reads that file rather than the returned intent.
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(EmatchBizUtil.bizHeadCache, "photoTemp.png")));
						startActivityForResult(intent, 2);
						break;
					case 1:// 从相册选取
						// The picked image's content URI comes back through data.getData() under
						// request 3.
						Intent intent1 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(intent1, 3);
						break;
					default:
						break;
					}
				}
			});
			builder.setPositiveButton(getString(R.string.cancel), null);
			alertDialog = builder.create();
			break;
		}
		return alertDialog;
	}
	
	/**
	 * Request codes used here: 2 is camera, 3 is gallery, 11 is crop. A cancelled camera is
	 * ignored; the gallery and crop results are checked for a null intent.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 拍照
		case 2:
			if (resultCode != RESULT_OK) {
				break;
			}
			// 启动图片处理
			startPhotoZoom(Uri.fromFile(new File(EmatchBizUtil.bizHeadCache, "photoTemp.png")));
			break;
		// 从相册中获取
		case 3:
			if (data != null) {
				Uri uri = data.getData();
				startPhotoZoom(uri);
			} else {
				System.out.println("CHOOSE_SMALL_PICTURE: data = " + data);
			}
			break;
		case 11:
			if (data != null) {
				setPicToView(data);
			}
			break;
		default:
			break;
		}
	}

	/** 裁剪图片方法实现 */
	private void startPhotoZoom(Uri uri) {
		// Asks a crop activity for a 390 by 260 area (a 3:2 ratio) scaled to 390x260 pixels.
		// Setting return-data hands the bitmap back in the "data" extra, which setPicToView reads
		// under request 11.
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

	/** 保存裁剪之后的图片数据 */
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			// 取得裁剪后的图片并上传
			photo = extras.getParcelable("data");
			byte[] buffer = ImageTool.convertBitmap2Bytes(photo);
			// The bitmap bytes are Base64-encoded so the upload can carry them as a string.
			final String imgBuffer = new BASE64Encoder().encodeBuffer(buffer);
			pd = ProgressDialog.show(this, null, getString(R.string.photo_saving), true, false);
			new Thread() {
				@Override
				public void run() {
					String res = BizService.saveBizHead(bid, imgBuffer);
					// A null or empty reply counts as no answer and becomes message 3; any other
					// text goes to message 23, where only "success" counts.
					if (ValidateUtil.isEmpty(res))
						handler.sendMessage(handler.obtainMessage(3, null));
					else
						handler.sendMessage(handler.obtainMessage(23, res));
				}
			}.start();
		}
	}
}
