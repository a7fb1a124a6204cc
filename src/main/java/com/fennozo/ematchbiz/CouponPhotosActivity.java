/*
 * Edits the photo album of one coupon, whose id comes from the "cid" extra, for the user id stored
 * at login. onCreate fetches the photo list on a worker thread, which then posts message 40. That
 * message reserves one grid place per photo and starts a second thread. The second thread
 * downloads each photo and posts message 41 for each, and the main thread decodes it into its
 * place. New pictures come from the camera (request 2) or the gallery (request 3), pass through
 * CropImgActivity (request 19) and join the list flagged "A". A long press removes a picture, and
 * server photos are flagged "D" for deletion. sendRequset sends deletions to the server, and new
 * photos are written to a local table that UploadCouponService uploads.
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
import android.util.Pair;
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
import com.fennozo.ematchbiz.model.CouponPhoto;
import com.fennozo.ematchbiz.service.CouponService;
import com.fennozo.ematchbiz.service.PhotoService;
import com.fennozo.ematchbiz.service.UploadCouponService;
import com.fennozo.ematchbiz.uploadimage.AdapterMain;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.ConstantUtil;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.ImageTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CouponPhotosActivity extends Activity {

	private TextView uploadTitle;
	
	private Button btn_add;
	private Button btn_send;
	private GridView grv_content;

	/**
	 * Thumbnails shown in the grid. A long press removes the same position here and from photos,
	 * so the two lists stay index-aligned: each loaded photo holds its place (null until its
	 * download arrives).
	 */
	private ArrayList<Bitmap> datas = new ArrayList<Bitmap>();
	/**
	 * Wraps datas itself, so notifyDataSetChanged after any change to datas redraws the grid.
	 */
	private BaseAdapter adapter;

	/**
	 * Set when the camera is chosen and read back when request 2 returns.
	 */
	private File photoTemp; // 暂存文件

	private ProgressDialog progress;
	private ProgressBar progressBar;

	/**
	 * Assigned by the worker thread and null if the service returns null; long press, add and crop
	 * results use it without a null check.
	 */
	private List<CouponPhoto> photos;
	
	/**
	 * Photos added in this session and not yet saved; they are the only rows written to the local
	 * table.
	 */
	private List<CouponPhoto> addPhotos;
	
	private List<CouponPhoto> delPhotos;
	
	/**
	 * Collects the photos sent in the server request; each save attempt appends delPhotos to it.
	 */
	private List<CouponPhoto> _photos;
	
	private SharedPreferences shared;
	
	// 业务关键字
	private String bid,cid;
	
	// 是否已修改
	private boolean modFlag = false;
	
	// 列表加载数量
	private int listSize = 0;
	
	private Handler handler = new Handler(){
        
        @Override
		public void handleMessage(Message msg) {
			switch (msg.what){

			// Result of the server save. Only the exact string "success" clears the modified flag,
			// queues the added photos for upload, raises the refresh flag and closes the screen.
			case 23:
				// Created by downLoadTip before the save thread started.
				progress.dismiss();
				if (msg.obj != null) {
					if ("success".equals(msg.obj)) {
						Toast.makeText(
								CouponPhotosActivity.this,
								getString(R.string.upload_success),
								Toast.LENGTH_SHORT).show();
						modFlag = false;
						genAddCouponPhotosToDb(addPhotos, bid); // 新增的照片写入数据库，在后台上传
						setRefreshTrue(); 
						finish();
					} else {
						Toast.makeText(
								CouponPhotosActivity.this,
								"上传失败！",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(
							CouponPhotosActivity.this,
							"返回值为空",
							Toast.LENGTH_SHORT).show();
				}
				break;
				
			// The photo list has arrived. The bar hides at once when there is nothing to download,
			// otherwise each photo gets its place in the grid and the downloads start.
			case 40:
				// With 3 photos the grid gets 3 null places at indices 0 to 2, which the downloads
				// fill later.
				if(photos==null || photos.size()==0)
					progressBar.setVisibility(View.GONE);
				for(int i=0; photos!=null && i<photos.size(); i++)
					datas.add(null);
	
				loadCouponPhotos();
				break;
			// One message per downloaded photo. The image is decoded here on the main thread and
			// shown in the place of its photo, unless that photo was removed meanwhile.
			case 41:
				// Counts arrivals; the bar hides once the count reaches the current number of
				// photos, so if 1 of 3 photos is removed first, 2 arrivals are enough.
				listSize ++;
				Pair<CouponPhoto, Uri> loaded = (Pair<CouponPhoto, Uri>) msg.obj;
				
				// Null when decoding fails; a null still fills the place so positions stay
				// aligned.
				Bitmap bitmap = getBitmapFromUri(loaded.second);
				if(photos.indexOf(loaded.first)>=0)
					datas.set(photos.indexOf(loaded.first), bitmap);
				adapter.notifyDataSetChanged();
				if(listSize>=photos.size())
					progressBar.setVisibility(View.GONE);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upload_photos);
		
		// The login user id is read from this file, defaulting to "" if absent.
		shared = super.getSharedPreferences("ematch_shared", MODE_PRIVATE);
		
		// 读取登录用户id
		bid = shared.getString("loginUserId", "");
		
		initCompengts();
		uploadTitle.setText("优惠券相册");
		registerListener();
		
		// Must come after initCompengts, because the handler uses the adapter, progressBar and
		// datas set up there.
		getCouponPhotos();
	}
	
	private void getCouponPhotos()
	{
		// 优惠券ID
		cid = this.getIntent().getExtras().getString("cid");
		
		new Thread(){
			@Override
			public void run() {
				// Message 40 is sent even when the result is null; case 40 handles that.
				photos = PhotoService.getPhotosByIdCoupon(cid,"2",CouponPhotosActivity.this);
				handler.sendEmptyMessage(40);
			}}.start();
	}

	private Bitmap getBitmapFromUri(Uri uri) {

		Bitmap bitmap = null;
		try {
			// Reads the whole image through the content resolver; any exception is printed and
			// null is returned.
			bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
					uri);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}
	
	private void loadCouponPhotos()
	{
		// 下载线程遍历列表的副本，下载期间可以增删照片；没有取到列表时不下载
		final List<CouponPhoto> loading = photos==null ? new ArrayList<CouponPhoto>() : new ArrayList<CouponPhoto>(photos);
		new Thread(){
			@Override
			public void run() {
				
				for(CouponPhoto photo:loading){
					
					// A null uri sends no message, so that place keeps its null bitmap and
					// listSize does not count it.
					Uri uri= PhotoService.getPhotoByPtr("CBP",photo.getCid(),photo.getCpid(), photo.getPhotoPtr(), photo.getPicModTime());
					if(uri!=null)
						handler.sendMessage(handler.obtainMessage(41,new Pair<CouponPhoto, Uri>(photo,uri)));
				}
			}}.start();
	}

	private void downLoadTip() {
		// Not cancelable, so only case 23 or the additions-only path of sendRequset closes it.
		progress = new ProgressDialog(this);
		progress.setMessage("正在保存相册...");
		progress.setCancelable(false);
		progress.show();
	}

	private void initCompengts() {
		_photos = new ArrayList<CouponPhoto>();
		addPhotos = new ArrayList<CouponPhoto>();
		
		// 用于删除已上传的图片
		delPhotos = new ArrayList<CouponPhoto>();
		
		uploadTitle = (TextView) findViewById(R.id.uploadTitle);
		grv_content = (GridView) findViewById(R.id.grv_content);
		btn_add = (Button) findViewById(R.id.btn_add);
		btn_send = (Button) findViewById(R.id.btn_send);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		adapter = new AdapterMain(this, datas);
		grv_content.setAdapter(adapter);

	}

	private void registerListener() {
		btn_send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				sendRequset();
			}
		});
		btn_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The limit of 8 counts photos in the list now, unsaved additions included; when
				// photos is null the dialog still opens.
				if(photos!=null && photos.size()>=8)
					AlertMsg.ToastLong(CouponPhotosActivity.this, "相册照片数限定为8张");
				else
					showDialog(1);
			}
		});
		grv_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only a hint; a tap changes nothing, and the hint stops once the album has been
				// modified.
				if(!modFlag)
					AlertMsg.ToastLong(CouponPhotosActivity.this, "长按删除图片");
			}
		});
		
		grv_content.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				modFlag=true;
				
				CouponPhoto photo = photos.get(position);
				
				// A photo added in this session is dropped from the pending additions, while a
				// server photo is flagged "D" and queued for deletion.
				if("A".equals(photo.getOperaFlag()))
					addPhotos.remove(photo);
				else{
					photo.setOperaFlag("D");
					delPhotos.add(photo);
				}
				
				photos.remove(position);
				datas.remove(position);
				adapter.notifyDataSetChanged();
				
				// Returning false leaves the event unconsumed, so a click may follow; modFlag is
				// already true, so it shows no hint.
				return false;
			}
		});

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// Id 1 comes from btn_add's showDialog(1); the framework creates the dialog once and
		// reuses it.
		case 1:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.upload_photo));
			builder.setItems(
					new String[] { getString(R.string.take_picture),  getString(R.string.album) },
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								// 选择拍照
								photoTemp = new File(EmatchBizUtil.productCache,
										"photoTemp.png");
								// 启动照相的意图
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								// 保存的路径
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(photoTemp));
								// Request 2 writes the camera image to photoTemp instead of
								// returning it in the intent.
								startActivityForResult(intent, 2);
								break;
							case 1:
								// 选择相册
								Intent pickPhotoIntent = new Intent(
										Intent.ACTION_PICK,
										android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								// Request 3 returns the chosen picture's uri in the result intent.
								startActivityForResult(pickPhotoIntent, 3);
								break;
							default:
								break;
							}
						}
					}).setPositiveButton(getString(R.string.cancel),
					null);
			dialog = builder.create();
			break;
		default:
			break;
		}
		return dialog;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera (2) and gallery (3) results both go to CropImgActivity, whose result comes back
		// as request 19.
		switch (requestCode) {
		case 2:
			if (resultCode == RESULT_OK) { // 取消拍照时没有新照片，不去裁剪
				Intent cropIntent = new Intent(this,CropImgActivity.class);
				cropIntent.setData(Uri.fromFile(photoTemp));
				startActivityForResult(cropIntent,19);
			}
			break;
		case 3:
			// A cancelled pick returns no intent, so nothing is cropped.
			if (data != null) {
				Uri uri = data.getData();
				Intent cropIntent = new Intent(this,CropImgActivity.class);
				cropIntent.setData(uri);
				startActivityForResult(cropIntent,19);
			}
			break;
		case 19:
			// CropImgActivity returns the cropped image as JPEG or PNG bytes under "bitmap", which
			// are decoded here.
			if (data != null) {
				byte [] bis =  data.getByteArrayExtra("bitmap");
				Bitmap bitmap = BitmapFactory.decodeByteArray(bis, 0, bis.length);
		        setPicToView(bitmap);
			}
			break;
		}
	}
    
    /**
     * Asks the system crop action for a 4:3 crop scaled to 390 by 260, returned inline, with
     * request code 11.
     */
    private void startPhotoZoom(Uri uri) { 
        Intent intent = new Intent("com.android.camera.action.CROP"); 
        intent.setDataAndType(uri, "image/*"); 
        // crop为true是设置在开启的intent中设置显示的view可以剪裁 
        intent.putExtra("crop", "true"); 
        // aspectX aspectY 是宽高的比例 
        intent.putExtra("aspectX", 4); 
        intent.putExtra("aspectY", 3); 
        intent.putExtra("outputX", 390);
        intent.putExtra("outputY", 260); 
        intent.putExtra("return-data", true); 
        startActivityForResult(intent, 11); 
    }
	
	private void setPicToView(Bitmap bitmap) {

		// 优惠券显示图
		datas.add(bitmap);
		byte []buffer = ImageTool.convertBitmap2Bytes(bitmap);
		// The image is kept as base64 text in photoBuff, which is what gets stored in the local
		// table.
		String photoBuff = new BASE64Encoder().encodeBuffer(buffer);
		
		CouponPhoto photo = new CouponPhoto();
		photo.setCid(cid);
		// The new index is one above the highest in the list; if the highest is 3, the new photo
		// gets 4.
		photo.setIndex(CouponService.getMaxIndexFromArray(photos) + 1);
		photo.setPhotoBuff(photoBuff);
		photo.setOperaFlag("A");
		photos.add(photo);
		addPhotos.add(photo);
		
		modFlag=true;

		adapter.notifyDataSetChanged();

	}

	/**
	 * When any deletions are pending, they go to the server and the result comes back as message
	 * 23. Otherwise, if only additions exist, they are written to the local table for the upload
	 * service and the screen closes without waiting. That path only closes the progress dialog
	 * when couponRefresh is 1.
	 */
	private void sendRequset() {
		
		if(modFlag)
		{
			// The dialog is shown on the main thread before the worker starts, so it exists when a
			// later step dismisses it.
			downLoadTip();
			
			new Thread()
			{
				@Override
				public void run() {

					if (photos != null) {
						String res ="";	
						
						// The server request is only built when there is something to delete.
						_photos.addAll(delPhotos);
						
						if(_photos.size()>0)
						{
							
							// 上传优惠券图片的删除
							res = PhotoService.addPhotos("CPS", CouponService.genAddCouponPhotosXml(
									bid, _photos));
						}
						
						else if(photos.size()>0){
							
							// This path finishes without message 23, so a success toast is never
							// shown for it.
							progress.dismiss();
							// couponRefresh defaults to 0 when absent.
							if(shared.getInt("couponRefresh", 0) !=1)
							{
								
								genAddCouponPhotosToDb(addPhotos, bid);
								
								// 保存完成后更新刷新标识
								setRefreshTrue();
								
								finish();
							}
							
							return;
						}
						
						// res stays "" when nothing is queued for deletion and the list is empty.
						// For example, adding a photo and then long-pressing it away leads to the
						// failure toast in case 23.
						Message msg = new Message();
						msg.what = 23;
						msg.obj = res;
						handler.sendMessage(msg);

					} else {
						Toast.makeText(
								CouponPhotosActivity.this,
								getString(R.string.photo_is_null),
								Toast.LENGTH_SHORT).show();
					}
				}

			}.start();
		}
		else
			AlertMsg.ToastLong(CouponPhotosActivity.this, "相册没有被修改，无须上传");
	}

	/**
	 * commit writes synchronously and returns only after the value is stored.
	 */
	private void setRefreshTrue() {
		 
		SharedPreferences.Editor editor = shared.edit();
		editor.putInt("refreshFlag", 1);

		editor.commit();
	} 
	
	public void back(View v)
	{
		backAction();
	}
	
	private void backAction()
	{
		// Unsaved changes bring up a prompt: yes saves through sendRequset, while no or cancelling
		// the dialog closes without saving.
		if(modFlag)
		{
			// 询问用户是否保存照片
			AlertDialog.Builder build = new AlertDialog.Builder(CouponPhotosActivity.this);
			build.setTitle(getString(R.string.notice))
					.setMessage(getString(R.string.photo_not_save))
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									sendRequset();

								}
							})
					.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									finish();
								}
							}).show();
		}
        else
        	finish();
	}
	
	/**
	 * The back key goes through the same unsaved-changes prompt as the back button.
	 */
	@Override
	   public void onBackPressed() {
		   
		backAction();
		
	   }
	
	/**
	 * The photos parameter hides the field of the same name; callers pass addPhotos. The upload
	 * service is started even when that list is empty.
	 */
	private void genAddCouponPhotosToDb(List<CouponPhoto> photos,String bid){                   
        
		ContentValues values = new ContentValues();
    	
    	// 每次保存时先删除本地所有未上传图片
    	int count = DbUtil.getCount(this, ConstantUtil.LOCAL_COUPON_TABLE_NAME);
    	if(count>0)
    		DbUtil.deleteData(this, "A",ConstantUtil.LOCAL_COUPON_TABLE_NAME);
		
        for(CouponPhoto photo:photos) {
        	// values is reused, and each put replaces the same keys, so each insert carries only
        	// the current photo's fields.
        	values.put("cpid", photo.getCpid());
        	values.put("bid", bid);
        	values.put("cid", photo.getCid());
        	values.put("id",photo.getIndex());
        	values.put("photoBuff",photo.getPhotoBuff());
        	values.put("operaFlag","A");
        	
        	// A new helper and writable database are opened for every photo.
        	DatabaseHelper dbHelper=new DatabaseHelper(this, ConstantUtil.LOCAL_DATABASE_NAME, ConstantUtil.LOCAL_DATABASE_VERSION);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            
            //插入数据
            db.insert(ConstantUtil.LOCAL_COUPON_TABLE_NAME, null, values);
        }
        
        // 上传照片
        Intent intent = new Intent(this,UploadCouponService.class);
    	startService(intent);
    }
}
