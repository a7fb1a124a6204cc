/*
 * Lets the user crop an image given by the intent's data URI. onCreate decodes the URI to a
 * bitmap, retrying once after an OutOfMemoryError, and closes at once if that fails. Otherwise it
 * places a CropView sized to the screen over the layout's TouchImageView and links the two. The
 * buttons rotate the picture 90 degrees either way, cancel, or save. Saving returns the picture to
 * the caller as PNG bytes in the "bitmap" extra with result code 200.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.fennozo.ematchbiz.util.ImageTool;
import com.fennozo.ematchbiz.zxing.view.CropView;
import com.fennozo.ematchbiz.zxing.view.TouchImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 裁剪图片的Activity
 */

public class CropImgActivity extends Activity implements
		android.view.View.OnClickListener {
	private TouchImageView mImageView;
	private ImageButton leftRotate, rightRotate;
	private Button save, cencal;
	private CropView cropView;
	private Bitmap bitmap;
	private Uri uri;
	
	private LinearLayout.LayoutParams lp = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题栏

		// get uri from intent
		Intent intent = getIntent();
		if (intent != null) {
			uri = intent.getData();
		}
		// convert uri to bitmap
		try {
			bitmap = ImageTool.convertUri2Bitmap(this, uri);
		} catch (OutOfMemoryError e) {
			// On OutOfMemoryError, forces garbage collection and finalization, then decodes once
			// more; a picture that still cannot be read leaves bitmap null.
			if (bitmap == null) {// 内存不足时回收内存后重试
				System.gc();
				System.runFinalization();
				try {
					bitmap = ImageTool.convertUri2Bitmap(this, uri);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 图片读不出来时无法裁剪，按取消返回
		if (bitmap == null) {
			// Finishing without setResult gives the caller RESULT_CANCELED, the same as pressing
			// cancel.
			finish();
			return;
		}
		setContentView(R.layout.crop_img);
		init();

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        // The crop area gets the full screen width, and the screen height less 85 dp as converted
        // to pixels by ImageTool.dip2px.
        int height = wm.getDefaultDisplay().getHeight()-ImageTool.dip2px(this, 85);
		cropView = new CropView(this, bitmap,width,height);
		//在代码里添加view，首先实例化一个基本布局，将cropView添加进去，再将整个布局添加进原父view
		LinearLayout layout=new LinearLayout(this);
		layout.addView(cropView);
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Keeps the other margins and sets a 50 px top margin, so the overlay starts 50 px below
		// the top of the content area.
		lp.setMargins(lp.leftMargin, 50, lp.rightMargin, lp.bottomMargin);
		addContentView(layout, lp);
		// Must run after init, which assigns mImageView, and after cropView has been built above.
		mImageView.setCropView(cropView);
	}

	private void init() {
		save = (Button) findViewById(R.id.save);
		cencal = (Button) findViewById(R.id.cencal);
		mImageView = (TouchImageView) findViewById(R.id.imageview);
		mImageView.setBitmap(bitmap);

		leftRotate = (ImageButton) findViewById(R.id.leftRotate);
		rightRotate = (ImageButton) findViewById(R.id.rightRotate);

		leftRotate.setOnClickListener(this);
		rightRotate.setOnClickListener(this);
		save.setOnClickListener(this);
		cencal.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			// The picture built by the image view replaces the overlay's bitmap. That bitmap is
			// then scaled to a fixed 390 × 260 px whatever the crop's aspect, and encoded as PNG,
			// where the quality value 100 has no effect because PNG is lossless.
			cropView.setBitmap(mImageView.CreatNewPhoto());
			//返回byte[]值
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			Bitmap bitmap=Bitmap.createScaledBitmap(cropView.getBitmap(), 390, 260, true);
	        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);  
	        byte[] bitmapByte = baos.toByteArray();
			Intent data = new Intent();
			data.putExtra("bitmap",bitmapByte);
			// Uses result code 200 rather than RESULT_OK (-1), so callers must check for 200.
			setResult(200, data);
			finish();
			clearCache();
			break;
		case R.id.leftRotate:
			mImageView.rotateDegrees(90);
			break;
		case R.id.rightRotate:
			mImageView.rotateDegrees(-90);
			break;
		// Returns with no result data, so the caller gets RESULT_CANCELED.
		case R.id.cencal:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.gc();
		System.runFinalization();
	}

	private void clearCache() {
		if (null != bitmap) {
			if (bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
		}
		System.gc();
		System.runFinalization();
	}
	
}
