/*
 * Binds Coupon records to rows of a caller-supplied layout, showing name, description, usage
 * counts, the validity range and a photo. getView reuses recycled rows through a DataWrapper kept
 * in the row's tag, marks coupons past their end date with an overlay, and starts an
 * AsyncImageTask that fetches the coupon picture through PhotoService off the main thread. The
 * image view's tag holds the coupon id last requested for it, and the task applies its result only
 * while the tag still matches, so a recycled row never shows an earlier coupon's picture.
 */
package com.fennozo.ematchbiz.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennozo.ematchbiz.R;
import com.fennozo.ematchbiz.model.Coupon;
import com.fennozo.ematchbiz.service.PhotoService;
import com.fennozo.ematchbiz.util.DateUtils;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.io.File;
import java.util.List;

public class CouponListAdapter extends BaseAdapter {

	private List<Coupon> coupons;
	private int listviewItem;
	private File cache;
	private Context context;
	LayoutInflater layoutInflater;
	/**
	 * Scratch values rewritten on every getView; effectTo also feeds the expiry check.
	 */
	private String effectFrom;
	private String effectTo;

	public CouponListAdapter(Context context, List<Coupon> coupons,
			int listviewItem, File cache) {
		this.coupons = coupons;
		this.listviewItem = listviewItem;
		this.cache = cache;
		this.context = context;
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null list counts as empty; getItem then returns null as well.
		return coupons == null ? 0 : coupons.size();
	}

	@Override
	public Object getItem(int position) {
		return coupons == null ? null : coupons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ImageView couponPhoto;
		TextView couponName;
		TextView couponDesc;
		TextView couponUsage;
		TextView couponEffectDate;

		if (convertView == null) {
			convertView = layoutInflater.inflate(listviewItem, null);

			couponPhoto = (ImageView) convertView
					.findViewById(R.id.couponPhoto);
			couponName = (TextView) convertView.findViewById(R.id.couponName);
			couponDesc = (TextView) convertView.findViewById(R.id.couponDesc);
			couponUsage = (TextView) convertView.findViewById(R.id.couponUsage);
			couponEffectDate = (TextView) convertView
					.findViewById(R.id.couponEffectDate);

			// The holder is stored once at inflation so reused rows skip the findViewById lookups.
			convertView.setTag(new DataWrapper(couponPhoto, couponName,
					couponDesc, couponUsage, couponEffectDate));
		} else {
			// 直接复用，把原来的缓存数据拿过来
			DataWrapper dataWrapper = (DataWrapper) convertView.getTag();

			couponPhoto = dataWrapper.couponPhoto;
			couponName = dataWrapper.couponName;
			couponDesc = dataWrapper.couponDesc;
			couponUsage = dataWrapper.couponUsage;
			couponEffectDate = dataWrapper.couponEffectDate;

		}

		Coupon coupon = coupons.get(position);
		couponName.setText(coupon.getCouponName());
		// An empty description shows the hasNoDesc text instead.
		if (!ValidateUtil.isEmpty(coupon.getDescription())) {
			couponDesc.setText(coupon.getDescription());
		} else {
			couponDesc.setText(R.string.hasNoDesc);
		}
		// Published is total minus reserve, e.g. total 100 and reserve 30 shows "已发布:70";
		// attention and used counts appear as given.
		couponUsage.setText("已发布:" + (coupon.getTotalNum() - coupon.getReserveNum()) + "  关注:"
				+ coupon.getAttentionNum() + "人  使用:" + coupon.getUsedNum()
				+ "人");
		// Keeps the first ten characters, e.g. "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-dd"; a
		// non-empty value shorter than ten characters makes substring throw, and an empty one
		// leaves that side of the range blank.
		effectFrom = ValidateUtil.isEmpty(coupon.getEffectFrom()) ? ""
				: coupon.getEffectFrom().substring(0, 10);
		effectTo = ValidateUtil.isEmpty(coupon.getEffectTo()) ? "" : coupon
				.getEffectTo().substring(0, 10);
		couponEffectDate.setText(effectFrom + " - " + effectTo);
		// Requested by coupon id and modify time. The photo arrives as the background, while the
		// expired mark is set as the foreground image, so both can show together. The mark is used
		// when effectTo is not today and getTimeDiffer on it is negative; otherwise the foreground
		// is cleared so a reused row loses an earlier mark.
		asyncImageLoad(couponPhoto, coupon.getCid(), coupon.getModifyTime());
		// 判断优惠券是否过期
		if (!DateUtils.isTheSameDay(DateUtils.parseDateOrToday(effectTo))
				&& DateUtils.getTimeDiffer(DateUtils.parseDateOrToday(effectTo)) < 0)
			couponPhoto
					.setImageResource(R.drawable.coupon_expired); // 过期
		else
			couponPhoto.setImageResource(0);
		convertView.setBackgroundColor(Color.TRANSPARENT);
		return convertView;
	}

	// 异步获取图片
	private void asyncImageLoad(ImageView imageView, String path,
			String modifyTime) {
		// 行被复用时，只有最后一次请求的图片可以显示
		imageView.setTag(path);
		// The path is given at construction so onPostExecute can compare it with the tag set just
		// above.
		AsyncImageTask asyncImageTask = new AsyncImageTask(imageView, path);
		asyncImageTask.execute(new String[] { path, modifyTime });
	}

	// 读取图片的异步任务类
	private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {

		private ImageView imageView;
		private String path;

		public AsyncImageTask(ImageView imageView, String path) {
			this.imageView = imageView;
			this.path = path;
		}

		@Override
		protected Uri doInBackground(String... params) {
			Uri photoById = null;
			// Any exception is printed and yields null, which leads to the default image.
			try {
				photoById = PhotoService
						.getPhotoById("CSP", params[0],
								params[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return photoById;
		}

		@Override
		protected void onPostExecute(Uri result) {
			// 设置图片（行已显示别的优惠券时不设）
			if (!path.equals(imageView.getTag()))
				return;
			// Reached only while the tag still holds this coupon id; e.g. a row reused for coupon
			// "B" dropped the late result for "A" above. The cached file becomes the background,
			// or moren_small when nothing came back.
			if (result != null && imageView != null) {
				Drawable d = Drawable.createFromPath(result.getPath());
				imageView.setBackgroundDrawable(d);
			} else
				imageView.setBackgroundResource(R.drawable.moren_small);
		}

	}

	/**
	 * Holds one row's five child views, attached to the row with setTag.
	 */
	private final class DataWrapper {
		public ImageView couponPhoto;
		public TextView couponName;
		public TextView couponDesc;
		public TextView couponUsage;
		public TextView couponEffectDate;

		public DataWrapper(ImageView couponPhoto, TextView couponName,
				TextView couponDesc, TextView couponUsage,
				TextView couponEffectDate) {
			this.couponPhoto = couponPhoto;
			this.couponName = couponName;
			this.couponDesc = couponDesc;
			this.couponUsage = couponUsage;
			this.couponEffectDate = couponEffectDate;
		}
	}

}
