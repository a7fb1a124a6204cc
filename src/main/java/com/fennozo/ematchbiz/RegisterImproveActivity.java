/*
 * Loads the logged-in merchant's pending review record, lets the user edit it and attach a license
 * image from the camera or the gallery, then submits it for review. getCheckBizInfo reads the user
 * id from the "ematch_shared" preferences and fetches a BizInfo on a worker thread. The handler
 * then fills the fields and sets isLoadFinish. Upload and submit both refuse to run until that
 * flag is set, because both write into the shared bizInfo. The chosen image is read,
 * Base64-encoded and stored on bizInfo. submitCheck copies the fields in and sends the XML built
 * by BizService, and the result comes back through the same handler.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennozo.ematchbiz.model.BizInfo;
import com.fennozo.ematchbiz.service.BizService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.kobjects.base64.Base64;

public class RegisterImproveActivity extends Activity {
	private SharedPreferences shared;

	private String bid;// 用户Id

	private ProgressBar progressBar;// 加载进度条

	private EditText etBizName, etBizPhone, etBizContact, etBizNo;

	private ProgressDialog pd = null;// 等待对话框

	private Bitmap photo;

	/**
	 * Null until the loader thread assigns it; later changed by setPicToView and
	 * getBizInfoFromView.
	 */
	private BizInfo bizInfo;// 缓存商户信息

	/**
	 * Set only by handler case 11; it gates uploadLicense and submitCheck.
	 */
	private boolean isLoadFinish = false;
	
	private TextView tvUpLicense;

	/**
	 * Code 11 means loaded, code 3 means no data or no reply and closes the screen, code 15
	 * carries the submission result, and code 22 means no stored login or a load exception. Code
	 * 22 keeps the screen open with isLoadFinish false, so upload and submit stay blocked.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 11:
				// 初始化界面
				initBizInfoView();

				// 进度条隐藏
				progressBar.setVisibility(View.GONE);

				// 数据加载完成
				isLoadFinish = true;
				break;
			case 3: // 链接不上服务器
				if (pd != null) {
					pd.dismiss();
				}
				progressBar.setVisibility(View.GONE);
				AlertMsg.ToastLong(RegisterImproveActivity.this,
						getString(R.string.link_server_timeout));
				finish();
				break;
			case 15: // 提交审核结果
				if (pd != null) {
					pd.dismiss();
				}
				String res = (String) msg.obj;
				// Only the exact string "success" counts; any other reply keeps the screen open so
				// the user can resubmit.
				if ("success".equals(res)) {
					AlertMsg.ToastShort(RegisterImproveActivity.this,
							getString(R.string.submit_check_success));
					finish();
				} else {
					AlertMsg.ToastShort(RegisterImproveActivity.this,
							getString(R.string.submit_check_fail));
				}
				break;
			case 22:
				progressBar.setVisibility(View.GONE);
				AlertMsg.ToastLong(RegisterImproveActivity.this,
						getString(R.string.link_server_error));
				break;
			};
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 设置显示界面
		setContentView(R.layout.biz_register_impro);

		// 初始化界面
		setViews();

		// 获取审核商户信息
		getCheckBizInfo();
	}

	/**
	 *  初始化界面
	 */
	private void setViews() {
		etBizName = (EditText) findViewById(R.id.etBizName);// 商户名称
		etBizPhone = (EditText) findViewById(R.id.etBizPhone);// 联系电话
		etBizContact = (EditText) findViewById(R.id.etBizContact);// 联系人
		etBizNo = (EditText) findViewById(R.id.etBizNo);// 营业执照
		tvUpLicense = (TextView) findViewById(R.id.tvUpLicense);// 上传营业执照
		progressBar = (ProgressBar) findViewById(R.id.progressBar);// 进度条
		shared = super.getSharedPreferences("ematch_shared", MODE_PRIVATE);
	}


	/**
	 * 获取审核商户信息
	 */
	private void getCheckBizInfo() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// A missing "loginUserId" entry means there is no stored login, which is
					// reported as code 22.
					bid = shared.getString("loginUserId", null);// 获取登入用户ID
					if (bid != null) {
						bizInfo = BizService.getCheckBizInfoById(bid);
						// A null record is handled like an unreachable server: code 3 closes the
						// activity.
						if(bizInfo==null)
						{
							handler.sendMessage(handler
									.obtainMessage(3, null));
						}else{
							handler.sendMessage(handler
									.obtainMessage(11, null));
						}
					} else {
						handler.sendEmptyMessage(22);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(22);
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 初始化商户信息界面
	 */
	protected void initBizInfoView() {
		if (bizInfo != null) {
			etBizName.setText(bizInfo.getName());
			etBizPhone.setText(bizInfo.getTel());
			etBizContact.setText(bizInfo.getContact());
			etBizNo.setText(bizInfo.getLicense());
		}
	}

	public void uploadLicense(View v) {
		// The camera writes photoTemp.png into this directory, so it must exist before the picker
		// opens.
		if (!EmatchBizUtil.bizLicenseCache.exists()) {
			EmatchBizUtil.bizLicenseCache.mkdirs();
		}

		if (!isLoadFinish) {
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
		} else {
			// Dialog id 16 is built by onCreateDialog; showDialog reuses the managed dialog after
			// the first time.
			showDialog(16);
		}
	}
	
	/**
	 * 调用系统相机和相册时的选择对话框
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alertDialog = null;
		switch (id) {
		case 16:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.upload_photo));
			builder.setItems(new String[] { getString(R.string.take_picture),
					getString(R.string.album) },
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Item 0 is the camera and item 1 the gallery, matching the items
							// array order. The camera writes the full image to photoTemp.png under
							// request code 2, and the gallery uses request code 3.
							switch (which) {
							case 0:
								Intent intent1 = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								intent1.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(
												EmatchBizUtil.bizLicenseCache,
												"photoTemp.png")));
								startActivityForResult(intent1,
										2);
								break;
							case 1:
								Intent intent2 = new Intent(
										Intent.ACTION_PICK,
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								startActivityForResult(intent2,
										3);
								break;
							}
						}
					});
			// The positive button is labelled cancel and has no listener, so it only closes the
			// dialog.
			builder.setPositiveButton(getString(R.string.cancel), null);
			alertDialog = builder.create();
			break;
		}
		return alertDialog;
	}

	/**
	 * activity返回结果对应处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri uri;
		switch (requestCode) {
		case 2: // 拍照
			// The camera path requires RESULT_OK, while the gallery path only checks that data is
			// non-null.
			if (resultCode != RESULT_OK) {
				break;
			}
			// The capture intent supplied its own output file, so the image is read back from that
			// fixed path.
			File photoTemp = new File(
					EmatchBizUtil.bizLicenseCache.getPath(), "photoTemp.png");
			uri = Uri.fromFile(photoTemp);
			setPicToView(uri);
			break;
		case 3: // 相册
			if (data != null) {
				uri = data.getData();
				setPicToView(uri);
			} else {
				System.out.println("CHOOSE_SMALL_PICTURE: data = " + data);
			}
			break;
		}
	}

	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 390);
		intent.putExtra("aspectY", 260);
		// outputX,outputY 是裁剪图片宽高
		intent.putExtra("outputX", 390);
		intent.putExtra("outputY", 260);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 11);
	}

	private void setPicToView(Uri uri) {
		if (uri != null) {
			String imgBuffer = null;
			try {
				// A file: URI means the camera capture, so the fixed photoTemp.png path is read;
				// other URIs are resolved to a path through uri2Path.
				if (uri.toString().startsWith("file")) {
					imgBuffer = getByteByFile(EmatchBizUtil.bizLicenseCache
							.getPath() + File.separatorChar + "photoTemp.png");
				} else {
					imgBuffer = getByteByFile(uri2Path(uri));
				}
			} catch (OutOfMemoryError e) {
				System.gc();
				System.runFinalization();
				try {
					if (uri.toString().startsWith("file")) {
						imgBuffer = getByteByFile(EmatchBizUtil.bizLicenseCache
								.getPath()
								+ File.separatorChar
								+ "photoTemp.png");
					} else {
						imgBuffer = getByteByFile(uri2Path(uri));
					}
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			// 图片读不出时保留原来的执照和提示
			if (imgBuffer != null) {
				// bizInfo is non-null here because the picker is only offered after loading has
				// finished.
				bizInfo.setLicenseBuffer(imgBuffer);
				
				tvUpLicense.setText(getString(R.string.has_uploaded));
			}
		} else {
			tvUpLicense.setText(getString(R.string.click_to_upload));
		}
	}

	public String uri2Path(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// Takes the DATA column of the first row as the file path; getColumnIndexOrThrow throws if
		// the provider has no such column.
		Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
		int actual_image_column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(actual_image_column_index);
	}

	/**
	 * 读取文件并进行Base64编码后返回
	 * 
	 * @param fileUri
	 * @return
	 * @throws FileNotFoundException
	 */
	public String getByteByFile(String fileUri) throws FileNotFoundException {
		// Reads the whole file into memory in 1024-byte chunks, then Base64-encodes it, so a
		// 3000-byte image becomes 4000 characters. Returns null after an IOException.
		FileInputStream fis = new FileInputStream(fileUri);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		byte[] buffer = new byte[1024];
		try {
			int count;

			while ((count = fis.read(buffer)) >= 0)
				baos.write(buffer, 0, count);

			// The return still runs the finally block, which closes both streams.
			return new String(Base64.encode(baos.toByteArray())); // 进行Base64编码
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
					fis = null;
				}

				if (baos != null) {
					baos.close();
					baos = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public void submitCheck(View v) {
		// Checks network first, then load state, then the required fields.
		if(!NetworkUtil.isNetworkConnected(this))
		{
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		}else if (!isLoadFinish) {
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
		} else if (validateBizInfo()) {
			pd = ProgressDialog.show(this, null,
					getString(R.string.submit_checking), true, false);
			new Thread() {
				public void run() {
					// Copies the edited fields into bizInfo on the worker thread before
					// genSaveBizInfoXml serializes it.
					getBizInfoFromView();
					String res = BizService.saveCheckBizInfo(BizService
							.genSaveBizInfoXml(bizInfo));
					// A null reply goes through code 3, which dismisses the dialog and closes the
					// screen.
					if(res==null)
					{
						handler.sendMessage(handler
								.obtainMessage(3, null));
					}else{
						handler.sendMessage(handler
								.obtainMessage(15, res));
					}
				}
			}.start();
		}
	}

	/**
	 * Only name, contact and phone are required; the license number may be empty. The first
	 * failure shows that field's hint text.
	 */
	public boolean validateBizInfo() {
		boolean valid = false;
		if (ValidateUtil.isEmpty(etBizName.getText().toString())) {
			AlertMsg.ToastLong(this, getString(R.string.et_biz_name_hint));
		} else if (ValidateUtil.isEmpty(etBizContact.getText().toString())) {
			AlertMsg.ToastLong(this, getString(R.string.et_biz_contact_hint));
		} else if (ValidateUtil.isEmpty(etBizPhone.getText().toString())) {
			AlertMsg.ToastLong(this, getString(R.string.et_biz_phone_hint));
		} else {
			valid = true;
		}

		return valid;
	}

	/**
	 * Overwrites only the text fields, so a license buffer set by setPicToView is kept.
	 */
	protected void getBizInfoFromView() {
		bizInfo.setName(etBizName.getText().toString());
		bizInfo.setContact(etBizContact.getText().toString());
		bizInfo.setTel(etBizPhone.getText().toString());
		bizInfo.setLicense(etBizNo.getText().toString());
	}

	
	public void back(View v) {
		finish();
	}

}
