/*
 * Feeds a ListView with coupon usage records. getView fills a recycled row holder with the coupon
 * name (plus its sequence number when present), the product name or a fallback string, the consume
 * time and the category. It then starts an AsyncTask that fetches the coupon photo Uri off the UI
 * thread. The ImageView's tag holds the coupon id of the latest request, so a finished task only
 * paints a row still showing that coupon. Each painted ImageView, and a bitmap decoded from the
 * same Uri, are recorded in two lists that recycleMemory trims when drawing runs out of memory.
 */
package com.fennozo.ematchbiz.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.fennozo.ematchbiz.R;
import com.fennozo.ematchbiz.model.CouponUsage;
import com.fennozo.ematchbiz.service.PhotoService;
import com.fennozo.ematchbiz.util.BitmapHelp;
import com.fennozo.ematchbiz.util.ImageTool;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UsageListAdapter extends BaseAdapter {

	private Context context;
	private List<CouponUsage> usages;
	private int listviewItem;
	LayoutInflater layoutInflater;
	
	private BitmapUtils bitmapUtils;

	public UsageListAdapter(Context context, List<CouponUsage> usages,
			 int listviewItem) {

		this.context = context;
		this.usages = usages;
		this.listviewItem = listviewItem;
		
		// 获得LayoutInflater服务
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Configures the shared BitmapUtils with a small placeholder for both loading and failure,
		// and with RGB_565 bitmaps, then clears its caches each time an adapter is built.
		bitmapUtils = BitmapHelp.getBitmapUtils(context.getApplicationContext());
		 //设置图片在下载期间显示的图片
		bitmapUtils.configDefaultLoadingImage(R.drawable.moren_small);
		 //设置图片加载失败后显示的图片
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.moren_small);
		//设置图片压缩类型
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		bitmapUtils.clearMemoryCache();
		bitmapUtils.clearCache();
	}

	public int getCount() {
		// A null list counts as empty, so getView is never asked for a row.
		return usages == null ? 0 : usages.size();
	}

	public Object getItem(int position) {
		return (usages == null) ? null : usages.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		DataWrapper dataWrapper;
		// Only freshly inflated rows look up their child views; recycled rows reuse the
		// DataWrapper stored as the row's tag, so each row's views are found once.
		if (convertView == null) {
			dataWrapper = new DataWrapper();

			// Inflated with no parent, so the root layout parameters of the item layout are not
			// applied.
			convertView = layoutInflater.inflate(listviewItem, null);

			dataWrapper.couponName = (TextView) convertView
					.findViewById(R.id.uCouponName);
			dataWrapper.productName = (TextView) convertView
					.findViewById(R.id.uproName);
			dataWrapper.consumeTime = (TextView) convertView
					.findViewById(R.id.uConsumeTime);
			dataWrapper.couponPhoto = (ImageView) convertView.findViewById(R.id.ucouponPhoto);
			dataWrapper.couponCatgory = (TextView) convertView.findViewById(R.id.ucouponCat);		

			convertView.setTag(dataWrapper);
		} else {
			dataWrapper = (DataWrapper) convertView.getTag();
		}

		// 设置图片列表项内容
		CouponUsage couponUsage = usages.get(position);
		// A non-empty sequence number is appended in brackets, e.g. coupon "A" with number 12
		// shows as "A(编号:12)".
		String couName = couponUsage.getCouponName();
		if(ValidateUtil.isNotEmpty(couponUsage.getSeqNum())){
			couName+="(编号:"+couponUsage.getSeqNum()+")";
		}
		dataWrapper.couponName.setText(couName);
		String proName = couponUsage.getProName();
		if(ValidateUtil.isEmpty(proName)){
			dataWrapper.productName.setText(R.string.not_have_product);
		} else {
			dataWrapper.productName.setText(proName);
		}
		// Shows only the first 19 characters of the consume time; the string must be at least that
		// long or substring throws StringIndexOutOfBoundsException.
		dataWrapper.consumeTime.setText(couponUsage.getConsumeTime().substring(0, 19));
		dataWrapper.couponCatgory.setText(couponUsage.getCouponCat());
		convertView.setBackgroundColor(Color.TRANSPARENT) ;
		// Started on every bind, including for recycled rows, so scrolling issues one photo
		// request per displayed row.
		asyncImageLoad(dataWrapper.couponPhoto,couponUsage.getCid(),couponUsage.getModifyTime());
		
		return convertView;
	}
	
	/**
	 * Row holder kept as the row view's tag; its fields are filled once per inflated row.
	 */
	private final class DataWrapper {
		public TextView couponName;
		public TextView productName;
		public TextView consumeTime;
		public ImageView couponPhoto ;
		public TextView couponCatgory ;
	}

	
	/**
	 * Must be called on the UI thread, as AsyncTask.execute requires; the cid tag written here is
	 * what onPostExecute compares against before painting.
	 */
	public void asyncImageLoad(ImageView imageView,String cid,String modifyTime) {
		imageView.setTag(cid);//行被复用后，旧的任务不再设置图片
		AsyncImageTask task = new AsyncImageTask(imageView, false);
		task.execute(new String[] { cid ,modifyTime});
	}
	
	/**
	 * 异步加载图片类
	 */
	private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {
		
		private ImageView imageView;
		private String cid;
		private boolean isBig ;
		public AsyncImageTask(ImageView imageView,boolean isBigPic) {
			this.imageView = imageView;
			this.isBig = isBigPic ;
		}

		/**
		 * Runs on a worker thread, where param[0] is the coupon id and param[1] the modification
		 * time. An exception from the photo lookup is printed and null is returned, which
		 * onPostExecute treats as nothing to show.
		 */
		protected Uri doInBackground(String... param) {
			Uri photo = null;
			cid = param[0];
			try {
				photo = PhotoService.getPhotoById("CSP", param[0],param[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return photo;
		}

		/**
		 * On OutOfMemoryError, older images are released and the image is set once more; a second
		 * error is not caught. A row recycled for another coupon meanwhile is left alone.
		 */
		protected void onPostExecute(Uri result) {
			if (result != null && imageView != null && cid.equals(imageView.getTag())) {
				try{
					setImage(imageView, result);
				}catch (OutOfMemoryError e) {
					e.printStackTrace();
					UsageListAdapter.this.recycleMemory();
					setImage(imageView, result);
				}
			}
		}
	}

	/**
	 * Parallel lists in insertion order: setImage appends each painted view and its bitmap, so
	 * index 0 holds the oldest.
	 */
	private ArrayList<View> viewList = new ArrayList<View>();
	private ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();

	/**
	 * The view loads the image from the Uri itself; the bitmap kept in bitmapList is a separate
	 * decode of the same Uri through the content resolver. An IOException from that decode is
	 * printed after the view has already been set, and neither list gains an entry.
	 */
	private void setImage(ImageView iv, Uri result) {
		try {
			iv.setImageURI(result);
			Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), result);
			viewList.add(iv);
			bitmapList.add(bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called only from the OutOfMemoryError path. Walks both lists from the front, where the
	 * oldest entries are: views get the placeholder drawable back and are dropped, and bitmaps
	 * still live are recycled, each followed by a garbage collection request. The loop bounds use
	 * 7 for views and 10 for bitmaps, so a list no longer than its bound is left untouched.
	 */
	private void recycleMemory(){
		int showCount = 7;
		for (int i = 0; i < viewList.size()-showCount; i++) {
			ImageView iv = (ImageView) viewList.get(i);
			iv.setImageBitmap(ImageTool.readBitMap(context, R.drawable.moren_small));
			viewList.remove(i);
		}

		for (int i = 0; i < bitmapList.size()-10; i++) {
			Bitmap bitmap = bitmapList.get(i);
			if (null != bitmap && !bitmap.isRecycled()) {
				bitmap.recycle();
				System.out.println("recycle ");
				System.gc();
			}
			bitmapList.remove(i);
		}
	}
}
