/*
 * Account screen for a logged-in merchant: it reads login state from the "ematch_shared"
 * preferences, shows name, status and head image, and routes menu taps to other screens. Slow work
 * runs on plain threads that post results to the handler, and the handler updates views on the
 * main thread. Code 18 carries the head image URI, code 19 redraws status, and code 15 or 3 ends a
 * head upload. Changing the head chains camera or album results into a crop and then a Base64
 * upload. Business status lives in SystemConfig, and this screen and its threads both read it.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.chainway.decoder.BASE64Encoder;
import com.fennozo.ematchbiz.service.BizService;
import com.fennozo.ematchbiz.service.PhotoService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.ImageTool;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.SystemConfig;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class AccountActivity extends Activity {
	/**
	 * Merchant id from the "loginUserId" preference; it is re-read in onResume because login may
	 * change while this screen is hidden.
	 */
	private String bid;

	private TextView arrowIcon; // 登录标志

	private TextView loginInfo, bizName; // 登录其它信息显示

	private Button login; // 登录操作按钮

	private SharedPreferences shared; // 存放登录信息

	private ProgressDialog pd; // 进度圈、

	private Bitmap photo; // 商家头像
	private ImageView imBizImage; // 商家头像显示

	/**
	 * Set by message 62; while it is not zero, editBizPhotos refuses to open the photo list.
	 */
	private int uploadCount;

	public static AccountActivity instance;

	/**
	 * Created on the main thread, so every case below runs there even when a worker thread sent
	 * the message.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// Sent when the upload returns an empty result, which is shown as a server timeout.
			case 3:
				if(pd!=null) 
					pd.dismiss(); 
				AlertMsg.ToastLong(AccountActivity.this, getString(R.string.link_server_timeout));
				break;
			case 62:
				// Concatenating with "" first lets both an Integer and a numeric String in obj
				// parse the same way.
				uploadCount = Integer.parseInt(""+msg.obj);
				break;
			case 15:
				if(pd!=null) 
					pd.dismiss();
				String res = (String)msg.obj;
				// Only the exact text "success" counts. The cached head is deleted so later loads
				// fetch the new one, and the just-cropped bitmap is shown at once.
				if("success".equals(res)) {
					BizService.deleteCacheImage(bid, EmatchBizUtil.bizHeadCache);
					imBizImage.setImageBitmap(photo); // 显示加载的本地头像
					AlertMsg.ToastLong(AccountActivity.this, "更换头像成功");
				} else {
					AlertMsg.ToastLong(AccountActivity.this, "更换头像失败");
				}
				break;
			case 18:
				Uri uri = (Uri)msg.obj;
				imBizImage.setImageURI(uri);
				break;
			case 19:
				// Status "Y" shows the saved name, "N" prompts for completion, and any other value
				// shows the under-review text.
				String bizname = shared.getString("loginBizName", null);
				if(SystemConfig.bizStatus.equals("Y")) {
					if(ValidateUtil.isNotEmpty(bizname))
						bizName.setText(bizname);
				} else if(SystemConfig.bizStatus.equals("N")) {
					bizName.setText("点此完善资料提交审核");
				} else {
					bizName.setText("正在审核商家信息,请稍后...");
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		instance = this;
		// Must run before any preference read, because setView is what assigns shared.
		setView();
		bid = shared.getString("loginUserId", null); // 取出登录的商户id
		if(shared.getString("loginUsername", null)!=null) {
			loginInfo.setText(shared.getString("loginUsername", null));
			login.setText(getString(R.string.logout));
			arrowIcon.setVisibility(View.VISIBLE);
			// 启动子线程获得商户头像Uri
			getBizPhotoThread();
		} else {
			loginInfo.setText(getString(R.string.un_login));
		}
		// Draws the status already held in SystemConfig right away; onResume then fetches a fresh
		// value and sends 19 again.
		handler.sendEmptyMessage(19);
		// Queried only while the flag is false, so a true result is not fetched again.
		if(!SystemConfig.isLoc) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// 判断商家是否已设置定位
					SystemConfig.isLoc = BizService.getBizIsLoc(bid);
				}
			}).start();
		}
	}

	// 初始化数据
	private void setView() {
		loginInfo = (TextView) findViewById(R.id.loginInfo);
		bizName = (TextView) findViewById(R.id.bizName);
		imBizImage = (ImageView)findViewById(R.id.imBizImage);
		login = (Button) findViewById(R.id.login);
		arrowIcon = (TextView)findViewById(R.id.arrowIcon);
		// Holds the keys loginUserId, loginUsername and loginBizName, which every menu method
		// checks.
		shared = super.getSharedPreferences("ematch_shared", Activity.MODE_PRIVATE); // 存放登录标志

		// The camera writes photoTemp.png into this folder, so it must exist before a picture is
		// taken.
		if(!EmatchBizUtil.bizHeadCache.exists()) {
			EmatchBizUtil.bizHeadCache.mkdirs();
		}
	}

	// 更换商户logo（商户头像）
	public void changeBizImage(View v) {
		if(!EmatchBizUtil.bizHeadCache.exists()) {
			EmatchBizUtil.bizHeadCache.mkdirs();
		}
		if(ValidateUtil.isNotEmpty(bid)) {
			// Id 13 must match the case in onCreateDialog; showDialog builds the dialog on first
			// use and reuses it afterwards.
			showDialog(0x0d);
		} else {
			AlertMsg.ToastShort(this, getString(R.string.un_login));
			startActivity(new Intent(this, LoginActivity.class));
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case 0x0d:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.upload_photo));
			// Index 0 (camera) and index 1 (album) match the "which" values handled below.
			final String[] upload_photos = new String[]{getString(R.string.take_picture), getString(R.string.album)}; // 上传照片
			builder.setItems(upload_photos, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
					case 0:
						// 拍照
						Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
						// With EXTRA_OUTPUT set, the camera writes the image to this file, and
						// request 2 later reads it back from the same path.
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(EmatchBizUtil.bizHeadCache, "photoTemp.png")));
						startActivityForResult(cameraIntent, 2);
						break;
					case 1:
						// 从相册中选择
						Intent albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
						startActivityForResult(albumIntent, 3); 
						break; 
					} 
				} 
			}); 
			// The positive button serves as cancel; a null listener only dismisses the dialog.
			builder.setPositiveButton(getString(R.string.cancel), null); // 取消按钮无操作
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// Request 2 is camera, 3 is album, and 11 is crop; both image sources feed the crop, and
		// only the crop result is uploaded.
		switch(requestCode) { 
		case 2:
			// 调用摄像头
			if(resultCode == RESULT_OK) { // 取消拍照时没有新照片，不去裁剪
				File photoTemp = new File(EmatchBizUtil.bizHeadCache, "photoTemp.png");
				startPhotoZoom(Uri.fromFile(photoTemp)); 
			}
			break;
		case 3: 
			// data is null when the album pick is cancelled, so no crop starts.
			if(data != null) { 
				Uri uri = data.getData();
				startPhotoZoom(uri); // 剪切操作
			} else { 
				System.out.println("CHOOSE_SMALL_PICTURE: data = " + data);
			} 
			break;
		case 11: 
			// 获取裁剪后的图片数据
			if(data != null) {
				setPicToView(data); 
			} 
			break;
		default:
			break;
		} 
	};
	
	// 按指定尺寸动态进行图片裁剪处理
	private void startPhotoZoom(Uri uri) { 
		Intent intent = new Intent("com.android.camera.action.CROP"); 
		intent.setDataAndType(uri, "image/*"); 
		intent.putExtra("crop", "true"); // 设置剪切是否有效，为"true"时为有效
		// 390 by 260 gives a 3:2 frame, and the output is also 390 by 260 pixels; "return-data"
		// makes the crop return the bitmap in the "data" extra read by setPicToView.
		int x = 390; // 剪切框长度
		int y = 260; // 剪切框宽度
		intent.putExtra("aspectX", x); // X方向上的比例
		intent.putExtra("aspectY", y); // Y方向上的比例
		intent.putExtra("outputX", x); // X方向上的剪切数
		intent.putExtra("outputY", y); // Y方向上的剪切数
		intent.putExtra("return-data", true); 
		startActivityForResult(intent, 11); 
	}

	// 将剪切出的图片数据显示
	private void setPicToView(Intent picdata) {
		// Without extras nothing happens: no dialog is shown and no upload starts.
		Bundle extras = picdata.getExtras(); 
		if(extras != null) { 
			photo = extras.getParcelable("data"); 
			byte[] buffer = ImageTool.convertBitmap2Bytes(photo);
			// 进行图片的Base64编码
			final String imgBuffer = new BASE64Encoder().encodeBuffer(buffer);
			// Indeterminate and not cancelable, so it stays until the handler receives 3 or 15.
			pd = ProgressDialog.show(AccountActivity.this, null, getString(R.string.saving), true, false);
			new Thread() {
				@Override
				public void run() {
					String res = BizService.saveBizHead(bid, imgBuffer);
					// An empty response is routed to code 3 as a timeout; any other text goes to
					// code 15, which checks it for "success".
					if(ValidateUtil.isEmpty(res)) {
						handler.sendMessage(handler.obtainMessage(3, null));
					} else {
						handler.sendMessage(handler.obtainMessage(15, res));
					}
				}
			}.start();
		}
	}

	// 点击“企业信息”编辑操作
	public void editBizInfo(View v) {
		Log.i("editBizInfo", "已启动");
		if(!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		} else {
			// With a saved name, status "Y" opens the info screen and any other status opens
			// completion. Without a name, "N" opens completion, "A" shows a review toast, and
			// other values do nothing.
			if(shared.getString("loginBizName", null)!=null) { // 商家完善资料成功
				if(SystemConfig.bizStatus.equals("Y")) {
					startActivity(new Intent(this, BizInfoActivity.class));
				} else {
					startActivity(new Intent(this, RegisterImproveActivity.class));
				}
			} else {
				if(SystemConfig.bizStatus.equals("N")) {
					startActivity(new Intent(this, RegisterImproveActivity.class));
				} else if(SystemConfig.bizStatus.equals("A")) {
					AlertMsg.ToastShort(this, "商家正在审核，请稍后再试");
				}
			}
		}
	}

	// 点击“账号信息”编辑操作
	public void editUserProperty(View v) {
		// Same rule as the other menu methods: a network check first, then a login check on
		// loginUsername.
		if(!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		} else {
			if(shared.getString("loginUsername", null) != null) {
				startActivity(new Intent(this, BizAttributeActivity.class));
			} else {
				AlertMsg.ToastShort(this, getString(R.string.un_login));
			}
		}
	}

	// 点击“定位信息”编辑操作
	public void editBizLoc(View v) {
		if(!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		} else {
			if(shared.getString("loginUsername", null) != null) {
				startActivity(new Intent(this, BizLocationActivity.class));
			} else {
				AlertMsg.ToastShort(this, getString(R.string.un_login));
			}
		}
	}

	// 点击“设置密码/修改密码”操作
	public void toModiPass(View v) {
		if(!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		} else {
			if(shared.getString("loginUsername", null) != null) {
				startActivity(new Intent(this, ModiPassActivity.class));
			} else {
				AlertMsg.ToastShort(this, getString(R.string.un_login));
			}
		}
	}
	
	// 点击“消费明细”操作
	public void toOrderManager(View v) {
		if(!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		} else {
			if(shared.getString("loginUsername", null) != null) {
				startActivity(new Intent(this, OrderManagerActivity.class));
			} else {
				AlertMsg.ToastShort(this, getString(R.string.un_login));
			}
		}
	}

	// 点击"抢购模板操作"
	public void toTemplateManager(View v) {
		if(!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		} else {
			if(shared.getString("loginUsername", null) != null) {
				Intent intent = new Intent(this, SelectTemplateActivity.class); // 选择抢购模板类型
				// 10001 is passed as the "type" extra to the template selection screen.
				intent.putExtra("type", 10001); // 返回类型
				startActivity(intent);
			} else {
				AlertMsg.ToastShort(this, getString(R.string.un_login));
			}
		}
	}

	// 点击"会员管理"
	public void toMemberManager(View v) {
		if(!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		} else {
			if(shared.getString("loginUsername", null) != null) {
				Intent intent = new Intent(this, BizMemberListActivity.class);
				intent.putExtra("bid", bid);
				startActivity(intent);
			} else {
				AlertMsg.ToastShort(this, getString(R.string.un_login));
			}
		}
	}

	// 点击"订单列表"
	public void toOrderList(View v) {
		if(!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		} else {
			if(shared.getString("loginUsername", null) != null) {
				Intent intent = new Intent(this, OrderManagerActivity.class);
				startActivity(intent);
			} else {
				AlertMsg.ToastShort(this, getString(R.string.un_login));
			}
		}
	}

	// 点击登录或注销按钮
	public void loginOrOut(View v) {
		// Logged in means loginUsername is present. In both branches the login screen opens and
		// this screen then finishes.
		if(shared.getString("loginUsername", null)!=null) { // 点击注销操作
			clearLoginInfo(); // 清除登录信息
			AlertMsg.ToastShort(this, getString(R.string.cancel_login));
			arrowIcon.setVisibility(View.GONE);
			login.setText(getString(R.string.login));
			startActivity(new Intent(AccountActivity.this, LoginActivity.class));
		} else { // 点击登录操作
			startActivity(new Intent(AccountActivity.this, LoginActivity.class));
		}
		finish();
	}

	// 清除存放的登录信息
	private void clearLoginInfo() {
		SharedPreferences.Editor editor = shared.edit(); // 获得编辑权
		// Putting null for a key removes it, so after commit the logged-out checks see no
		// username.
		editor.putString("loginUserId", null);
		editor.putString("loginUsername", null);
		editor.putString("loginBizName", null);
		editor.commit(); // 提交操作

		// Clears the push alias and tags as well as the stored login.
		clearJPshInfo();
	}

	// 清除极光推送ID
	private void clearJPshInfo() {
		TagAliasCallback callback = new TagAliasCallback() {
			@Override
			public void gotResult(int code, String alias, Set<String> tags) {
				// A code of 0 is success; for a failure, only a timeout with returned alias and
				// tags is retried.
				if(code != 0) { // 失败时
					// Only a timeout (6002) is retried, with the values it got back, reusing this callback.
					if(code != 6002 || alias == null || tags == null) return;
					// 超时时重新设置别名和标签
					JPushInterface.setAliasAndTags(getApplicationContext(), 
							alias, tags, this);
				} else { // 成功时
					Log.i("JPushInfo:", "alias:" + alias + "tags:" + tags);
					System.out.println("JPushInfo:" + "alias:" + alias + "tags:" + tags);
				}
			}
		}; 
		Set<String> tags = new HashSet<String>();
		// Sends an empty alias and an empty tag set; the callback above handles the outcome.
		JPushInterface.setAliasAndTags(getApplicationContext(), "", tags, callback);
	}

	// 重载onKeyDown方法以捕获返回键事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		// The back key opens a confirm dialog, and only "ok" finishes the screen; returning true
		// consumes the key.
		case KeyEvent.KEYCODE_BACK:
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle(getString(R.string.notice)).setMessage(getString(R.string.isok_exit))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish(); // 关闭该界面
				}
			}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 取消操作
				}
			}).show();
			return true;
		}
		// Other keys return false without calling super, so the default key handling does not run
		// here.
		return false;
	}

	// 回到界面时刷新登录状态、商户头像和激活状态
	@Override
	protected void onResume() {
		super.onResume();
		// Exposes this handler through SystemConfig so code outside this class can post messages
		// such as 62 to this screen.
		SystemConfig.handler = handler;
		bid = shared.getString("loginUserId", null);
		if(ValidateUtil.isNotEmpty(bid)) {
			login.setText(getString(R.string.logout));
		} else {
			login.setText(getString(R.string.login));
		}
		// 此处再次获取头像Uri
		getBizPhotoThread();
		// Both fetches run on every resume; on first start, onCreate has already requested the
		// photo once when logged in.
		getBizActiveThread();
	}
	
	// 获取商户头像Uri
	private void getBizPhotoThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The resulting URI, which may be null, is posted as code 18 and shown with
				// setImageURI.
				Uri uri = PhotoService.getPhotoById("BSP", bid, "");
				handler.sendMessage(handler.obtainMessage(18, uri));
			}
		}).start();
	}
	
	// 获取商家激活状态
	private void getBizActiveThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Writes the shared status before sending 19, so the handler and editBizInfo read
				// the new value.
				SystemConfig.bizStatus = BizService.getBizIsActive(bid);
				handler.sendEmptyMessage(19);
			}
		}).start();
	}

	// 进入“查看商家照片”
	public void editBizPhotos(View v) {
		// A non-zero count means an upload reported through message 62 is still in progress.
		if(uploadCount != 0) {
			Toast.makeText(this, "图片还在上传中", Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, BizPhotosActivity.class);
			intent.putExtra("bid", bid);
			startActivity(intent);
		}
	}
}
