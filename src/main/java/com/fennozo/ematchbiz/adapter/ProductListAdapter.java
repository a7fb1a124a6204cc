/*
 * Fills product rows with the name, description, price and stock, validity dates and a photo, and
 * marks rows whose end date has passed. getView reuses recycled rows through a DataWrapper tag. It
 * then starts an AsyncImageTask that fetches the photo by product id and modify time through
 * PhotoService and puts it into the view's background. The ImageView's tag holds the product id
 * currently shown, which the task checks before touching the view. effectFrom and effectTo are
 * scratch fields written by each getView call and read later in the same call.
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
import com.fennozo.ematchbiz.model.Product;
import com.fennozo.ematchbiz.service.PhotoService;
import com.fennozo.ematchbiz.util.DateUtils;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.io.File;
import java.util.List;

/**
 * 自定义的适配器，用于填充数据到模型视图。<br/>
 * 
 * 异步加载品牌图标<br/>
 * 
 */
public class ProductListAdapter extends BaseAdapter {

	private List<Product> products;
	private int listviewItem;
	LayoutInflater layoutInflater;

	private File cache;

	private String effectFrom;

	private String effectTo;

	public ProductListAdapter(Context context, List<Product> products, int item, File cache) {
		this.products = products;
		this.listviewItem = item;
		this.cache = cache;
		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return products == null ? 0 : products.size();
	}

	@Override
	public Object getItem(int position) {
		return products == null ? null : products.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// 品牌图标
		ImageView productPhoto;
		// 品牌名 product name
		TextView productName;
		// 品牌描述
		TextView productDesc;
		// 品牌基本信息
		TextView proBaseInfo;
		// 有效期
		TextView effectDate;

		if (convertView == null) {
			// 获得组件布局
			convertView = layoutInflater.inflate(listviewItem, null);

			productPhoto = (ImageView) convertView.findViewById(R.id.productPhoto);
			productName = (TextView) convertView.findViewById(R.id.productName);
			productDesc = (TextView) convertView.findViewById(R.id.productDesc);
			proBaseInfo = (TextView) convertView.findViewById(R.id.proBaseInfo);
			effectDate = (TextView) convertView.findViewById(R.id.effectDate);

			convertView.setTag(new DataWrapper(productPhoto, productName, productDesc, proBaseInfo, effectDate));
		} else {
			DataWrapper dataWrapper = (DataWrapper) convertView.getTag();
			productPhoto = dataWrapper.productPhoto;
			productName = dataWrapper.productName;
			productDesc = dataWrapper.productDesc;
			proBaseInfo = dataWrapper.proBaseInfo;
			effectDate = dataWrapper.effectDate;
		}

		// 每个商品实体
		Product product = products.get(position);

		// 填充商品名
		productName.setText(product.getProductName());

		// 产品描述有值时进行修改，没有值时清空（复用的行不留上一个商品的描述）
		if (!ValidateUtil.isEmpty(product.getProductDesc())) {
			productDesc.setText(product.getProductDesc());
		} else {
			productDesc.setText("");
		}

		proBaseInfo.setText("价格:" + product.getPrice() + "  " + "库存:" + product.getTotalNum());

		// Only the first ten characters of a non-empty date string are kept, so such values need
		// at least ten characters. An empty value becomes an empty string on its side of the " - "
		// separator.
		effectFrom = ValidateUtil.isEmpty(product.getEffectFrom()) ? "" : product.getEffectFrom().substring(0, 10);
		effectTo = ValidateUtil.isEmpty(product.getEffectTo()) ? "" : product.getEffectTo().substring(0, 10);

		effectDate.setText(effectFrom + " - " + effectTo);

		// 载入图片
		asyncImageLoad(productPhoto, product.getPid(), product.getModifyTime());

		// 已过期时显示过期标记
		if (DateUtils.isTheSameDay(DateUtils.parseDateOrToday(effectTo))
				|| DateUtils.getTimeDiffer(DateUtils.parseDateOrToday(effectTo)) >= 0) {
			// When the end date is today, or getTimeDiffer on it is non-negative, the foreground
			// image is cleared with resource 0; otherwise the expired marker is shown. The value
			// parsed is the truncated effectTo string built above.
			productPhoto.setImageResource(0);
		} else {
			productPhoto.setImageResource(R.drawable.coupon_expired);
		}

		// 背景透明
		convertView.setBackgroundColor(Color.TRANSPARENT);

		return convertView;

	}

	/**
	 * 载入图片
	 * 
	 * 采用异步线程load图片
	 * 
	 * @param imageView
	 * @param pid
	 * @param modifyTime
	 */
	private void asyncImageLoad(ImageView imageView, String pid, String modifyTime) {
		// Each call starts a new task. The image goes into the background drawable, so the expiry
		// marker set as the foreground image does not overwrite it. The tag names the product the
		// row shows now, so a late task of a recycled row leaves it alone.
		imageView.setTag(pid);
		AsyncImageTask asyncImageTask = new AsyncImageTask(imageView);
		asyncImageTask.execute(pid, modifyTime);
	}

	/**
	 * 异步任务加载图片 <br/>
	 * 
	 * 
	 */
	private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {

		// 品牌图标
		private ImageView imageView;

		// 要载入图片的商品
		private String pid;

		public AsyncImageTask(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Uri doInBackground(String... params) {
			Uri uri;
			// The product id is saved on the task so onPostExecute can compare it with the view's
			// current tag.
			pid = params[0];
			try {
				// The second parameter is the modify time, passed through to the photo lookup. Any
				// exception yields null.
				uri = PhotoService.getPhotoById("PSP", params[0], params[1]);
			} catch (Exception e) {
				e.printStackTrace();
				uri = null;
			}
			return uri;
		}

		@Override
		protected void onPostExecute(Uri result) {
			// 行已被复用给别的商品时不设置
			if (!pid.equals(imageView.getTag())) {
				return;
			}
			// A null URI from a failed lookup sets the small default image as the background.
			// Otherwise a Drawable is decoded from the URI's file path.
			if (result != null && imageView != null) {
				Drawable d = Drawable.createFromPath(result.getPath());
				imageView.setBackgroundDrawable(d);
			} else {
				imageView.setBackgroundResource(R.drawable.moren_small);
			}
		}
	}

	/**
	 * 用于封装列表项中各个组件的布局
	 */
	private final class DataWrapper {

		// 品牌图标
		public ImageView productPhoto;
		// 品牌名
		public TextView productName;
		// 品牌描述
		public TextView productDesc;
		// 品牌基本描述
		public TextView proBaseInfo;
		// 品牌有效期
		public TextView effectDate;

		public DataWrapper(ImageView productPhoto, TextView productName, TextView productDesc, TextView proBaseInfo,
				TextView effectDate) {
			this.productPhoto = productPhoto;
			this.productName = productName;
			this.productDesc = productDesc;
			this.proBaseInfo = proBaseInfo;
			this.effectDate = effectDate;
		}
	}
}
