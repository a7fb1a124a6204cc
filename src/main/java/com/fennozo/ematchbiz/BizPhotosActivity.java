/*
 * Shows and edits a business's photo album. It fetches the photo list and then each image on
 * worker threads, lets the user add pictures by camera or gallery through a crop screen, and lets
 * them remove pictures by long press. The handler is where worker results reach the UI: message 40
 * ends the list fetch and starts image loading, 41 delivers one image, and 23 and 45 end a save.
 * photos and datas are parallel lists, and addPhotos and delPhotos hold pending changes. On save,
 * deletions are posted to the server as XML, while additions are written to a local table and
 * handed to UploadBizService.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.chainway.decoder.BASE64Encoder;
import com.fennozo.ematchbiz.db.DatabaseHelper;
import com.fennozo.ematchbiz.db.DbUtil;
import com.fennozo.ematchbiz.model.BizPhoto;
import com.fennozo.ematchbiz.service.BizService;
import com.fennozo.ematchbiz.service.PhotoService;
import com.fennozo.ematchbiz.service.UploadBizService;
import com.fennozo.ematchbiz.uploadimage.AdapterMain;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.ConstantUtil;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.ImageTool;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BizPhotosActivity extends Activity {

	private Button btn_send;
	private TextView uploadTitle;
	private GridView grv_content;
	private Button btn_add;
	private ProgressDialog progress;
	/**
	 * Batch sent to the server on save; sendRequset fills it only from delPhotos, so it holds just
	 * photos flagged D.
	 */
	private List<BizPhoto> _photos;
	/**
	 * Photos added this session (flag A); written to the local database after a save, never put in
	 * the upload XML.
	 */
	private List<BizPhoto> addPhotos;
	/**
	 * Already-stored photos the user removed, flagged D; they become the upload payload.
	 */
	private List<BizPhoto> delPhotos;
	private ProgressBar progressBar;
	private BaseAdapter adapter;
	private File photoTemp;
	/**
	 * Bitmaps the grid shows, kept index-for-index with photos, which the long-press delete relies
	 * on.
	 */
	private ArrayList<Bitmap> datas = new ArrayList<Bitmap>();
	/**
	 * Set by any add or delete and cleared after a successful upload; while it is false,
	 * sendRequset only shows a warning.
	 */
	private boolean modFlag = false;
	/**
	 * Current album, assigned on the fetch thread and read on the UI thread only after message 40
	 * arrives.
	 */
	private List<BizPhoto> photos;
	private String bid;
	private SharedPreferences _shared;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 23:// 保存相册
				progress.dismiss();
				if (msg.obj != null) {
					if ("success".equals(msg.obj)) {
						Toast.makeText(BizPhotosActivity.this, "上传成功！", Toast.LENGTH_SHORT).show();
						modFlag = false;
						// On success the added photos are written locally and the upload service
						// is started before the screen closes.
						genAddBizToDb(addPhotos, bid);// 写入数据库
						BizPhotosActivity.this.finish();
						setRefreshTrue();
					} else {
						Toast.makeText(BizPhotosActivity.this, "上传失败！", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(BizPhotosActivity.this, "返回值为空", Toast.LENGTH_SHORT).show();
				}
				break;
			case 45: {
				progress.dismiss();
				String str = (String) msg.obj;
				Toast.makeText(BizPhotosActivity.this, str, Toast.LENGTH_SHORT).show();
				break;
			}
			case 40:
				// An empty or failed fetch ends loading here, because no 41 message will come to
				// hide the spinner.
				if (photos == null || photos.size() == 0) {
					progressBar.setVisibility(View.GONE);
					photos = new ArrayList<BizPhoto>(); // 获取失败时按空相册处理
				}
				loadBizPhotos();
				break;
			case 41:
				// The spinner hides once every photo still in the list has its image (a long press
				// may have removed some of both).
				Uri photoUri = (Uri) msg.obj;
				Bitmap bitmap = getBitmapFromUri(photoUri);
				datas.add(bitmap);
				adapter.notifyDataSetChanged();
				if (datas.size() >= photos.size()) {
					progressBar.setVisibility(View.GONE);
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upload_photos);
		_shared = super.getSharedPreferences("ematch_shared", MODE_PRIVATE);
		
		// Views and the adapter must exist before the fetch starts, because the handler uses
		// progressBar and adapter.
		initCompengts();
		uploadTitle.setText("商家相册");
		registerListener();
		getBizPhotos();
		
	}

	/**
	 * 获取商家相册照片列表
	 */
	private void getBizPhotos() {
		// The launching intent must carry extras with a bid; the same bid is reused for image
		// loads and for new photos.
		bid = this.getIntent().getExtras().getString("bid");
		new Thread() {
			public void run() {
				photos = PhotoService.getPhotosByIdBiz(bid, "1",BizPhotosActivity.this);
				handler.sendEmptyMessage(40);
			}
		}.start();
	}

	/**
	 * 根据URI返回图片
	 * 
	 * @param uri
	 * @return
	 */
	private Bitmap getBitmapFromUri(Uri uri) {
		Bitmap bitmap = null;
		try {
			// Any exception while reading is swallowed and null is returned, so the caller still
			// appends one entry to datas per message.
			bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 加载账户照片
	 */
	private void loadBizPhotos() {
		// The thread walks its own copy, so the UI thread may change photos meanwhile.
		final List<BizPhoto> loading = new ArrayList<BizPhoto>(photos);
		new Thread() {
			public void run() {
				// Loads the photos one at a time on this single thread, so the 41 messages arrive
				// in list order, one per photo (a null uri for a photo that cannot be fetched).
				// That keeps datas aligned index-for-index with photos.
				for (BizPhoto photo : loading) {
					Uri uri = PhotoService.getPhotoByPtr("BBP", bid, photo.getBpid(), photo.getPhotoPtr(),
							photo.getPicModTime());
					handler.sendMessage(handler.obtainMessage(41, uri));
				}
			}
		}.start();
	}

	/**
	 * 上传图片提示
	 */
	private void downLoadTip() {
		// Dismissed by handler messages 23 and 45, or directly in the local-save branch of
		// sendRequset.
		progress = new ProgressDialog(this);
		progress.setMessage("正在保存相册...");
		progress.show();
	}

	private void initCompengts() {
		_photos = new ArrayList<BizPhoto>();
		addPhotos = new ArrayList<BizPhoto>();
		delPhotos = new ArrayList<BizPhoto>();
		uploadTitle = (TextView) findViewById(R.id.uploadTitle);
		grv_content = (GridView) findViewById(R.id.grv_content);
		btn_add = (Button) findViewById(R.id.btn_add);
		btn_send = (Button) findViewById(R.id.btn_send);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		adapter = new AdapterMain(BizPhotosActivity.this, datas);
		grv_content.setAdapter(adapter);
	}

	/*** 监听事件 ****/
	private void registerListener() {
		btn_send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendRequset();
			}
		});

		btn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The album is capped at 8 photos. Adding waits until the album has loaded, so the
				// new picture goes after the loaded ones.
				if (progressBar.getVisibility() == View.VISIBLE) {
					AlertMsg.ToastLong(BizPhotosActivity.this, getString(R.string.data_not_load_finish));
				} else if (photos.size() < 8) {
					showDialog(1);
				} else {
					AlertMsg.ToastLong(BizPhotosActivity.this, "相册照片数限定为8张");
				}
			}
		});

		grv_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!modFlag) {
					AlertMsg.ToastLong(BizPhotosActivity.this, "长按删除图片");
				}
			}

		});

		/**
		 * 删除相册中的图片
		 */
		grv_content.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
				modFlag = true;
				// Grid positions map straight onto photos because datas and photos are parallel.
				BizPhoto _photo = photos.get(index);
				// A photo added this session is just dropped from the pending additions; a stored
				// one is flagged D so the save deletes it on the server.
				if("A".equals(_photo.getOperaFlag())){
					addPhotos.remove(_photo);
				}else{
					_photo.setOperaFlag("D");
					delPhotos.add(_photo);
				}
				photos.remove(index);
				datas.remove(index);
				adapter.notifyDataSetChanged();
				return false;
			}
		});
	}

	/**
	 * 创建对话框
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.upload_photo));
			String[] strings = { getString(R.string.take_picture), getString(R.string.album) };
			builder.setItems(strings, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						// The camera writes the full picture to this file, so photoTemp must still
						// point to it when result 2 comes back.
						photoTemp = new File(EmatchBizUtil.productCache, "photoTemp.png");
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoTemp));
						startActivityForResult(intent, 2);
						break;
					case 1:
						Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(i, 3);
						break;
					}
				}
			});
			// The positive button is labeled cancel and has no listener, so it only closes the
			// dialog.
			builder.setPositiveButton(getString(R.string.cancel), null);
			return builder.create();
		default:
			return null;
		}
	}

	/**
	 * 回调方法
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera (2) and gallery (3) both end in CropImgActivity under request 19; they differ
		// only in where the image URI comes from.
		switch (requestCode) {
		case 3: {
			if (data != null) {
				Uri uri = data.getData();
				Intent intent = new Intent(this, CropImgActivity.class);
				intent.setData(uri);
				startActivityForResult(intent, 19);
			}
			break;
		}
		case 19:
			if (data != null) {
				// The crop screen returns the picture as encoded bytes under the bitmap extra.
				byte[] bis = data.getByteArrayExtra("bitmap");
				Bitmap bm = BitmapFactory.decodeByteArray(bis, 0, bis.length);
				setPicToView(bm);
			}
			break;
		case 2:
			// The camera returns its picture in photoTemp rather than in data, so only the result
			// code is checked here.
			if (resultCode != RESULT_OK) {
				break;
			}
			Intent i = new Intent(this, CropImgActivity.class);
			i.setData(Uri.fromFile(photoTemp));
			startActivityForResult(i, 19);
			break;
		}
	}

	private void startPhotoZoom(Uri uri) {
		// Asks a system crop activity for a 4:3 crop scaled to 390 by 260, with the bitmap
		// returned in the result intent under request code 11.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 4);
		intent.putExtra("aspectY", 3);
		intent.putExtra("outputX", 390);
		intent.putExtra("outputY", 260);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 11);
	}

	/**
	 * 在GridView上显示
	 * 
	 * @param bitmap
	 */
	private void setPicToView(Bitmap bitmap) {
		datas.add(bitmap);

		byte[] buffer = ImageTool.convertBitmap2Bytes(bitmap);
		// The bitmap is kept both for display and as Base64 text, which is what the local database
		// row stores.
		String photoBuff = new BASE64Encoder().encodeBuffer(buffer);

		BizPhoto photo = new BizPhoto();
		photo.setBid(bid);
		// The index is one above what BizService.getMaxIndexFromArray reports for the album; for
		// example, 5 gives 6.
		photo.setIndex(BizService.getMaxIndexFromArray(photos)+1);
		photo.setPhotoBuff(photoBuff);
		photo.setOperaFlag("A");
		photos.add(photo);
		addPhotos.add(photo);

		modFlag = true;
		adapter.notifyDataSetChanged();
	}

	/**
	 * 发送请求
	 */
	private void sendRequset() {
		if (modFlag) {
			downLoadTip();
			new Thread() {
				public void run() {
					if (photos != null) {
						String res = "";
						// Only deletions go to the server here; additions reach it later through
						// the local table and UploadBizService.
						_photos.addAll(delPhotos);
						if (_photos.size() > 0) {
							res = PhotoService.addPhotos("BPS", BizService.genAddBizPhotosXml(_photos));
						} else if (photos.size() > 0) {
							if(_shared.getInt("bizRefresh", 0)!=1){
								progress.dismiss();
								genAddBizToDb(addPhotos, bid);// 写入数据库
								setRefreshTrue();
								finish();
							}
							return;
						}
						// If the album ended up empty with no deletions, res stays empty and
						// message 23 reports failure.
						handler.sendMessage(handler.obtainMessage(23, res));
					} else {
						handler.sendMessage(handler.obtainMessage(45, "上传图片为空"));
					}
				}
			}.start();
		} else {
			AlertMsg.ToastLong(this, "相册没有被修改，无须上传");
		}
	}

	public void back(View v) {
		finish();
	}
	
	/**
	 * 设置缓存刷新（更新）
	 */
	private void setRefreshTrue(){
		SharedPreferences.Editor editor = _shared.edit();
		// Sets the refreshFlag key in the ematch_shared preferences; commit writes it
		// synchronously.
		editor.putInt("refreshFlag", 1);
		editor.commit();
	}
	
	/**
	 * 将新增照片写入本地数据库，并启动上传服务
	 * @param photos
	 * @param bid
	 */
	private void genAddBizToDb(List<BizPhoto> photos , String bid) {
		BizPhoto photo;

		ContentValues values = new ContentValues();
		// If rows are already in the local table, DbUtil.deleteData is called with flag A before
		// the new rows go in.
		int count = DbUtil.getCount(BizPhotosActivity.this,ConstantUtil.LOCAL_BIZ_TABLE_NAME);
		if(count>0){
			DbUtil.deleteData(BizPhotosActivity.this,"A",ConstantUtil.LOCAL_BIZ_TABLE_NAME);
		}
		
		Iterator<BizPhoto> itr = photos.iterator();
		while (itr.hasNext()) {
			photo = itr.next();
			// One ContentValues is refilled for each photo; all five keys are overwritten, so no
			// value carries over between rows.
			values.put("bpid", photo.getBpid());
			values.put("bid", bid);
			values.put("id", photo.getIndex());
			values.put("photoBuff", photo.getPhotoBuff());
			values.put("operaFlag", "A");

			DatabaseHelper dbHelper = new DatabaseHelper(BizPhotosActivity.this, 
					ConstantUtil.LOCAL_DATABASE_NAME, ConstantUtil.LOCAL_DATABASE_VERSION);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.insert(ConstantUtil.LOCAL_BIZ_TABLE_NAME, null, values);
		}

		// Started once per call after the inserts, even when the list of added photos is empty.
		Intent startIntent = new Intent(this, UploadBizService.class);
		this.startService(startIntent);// 启动上传服务
	}
}
