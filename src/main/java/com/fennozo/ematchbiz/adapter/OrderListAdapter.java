/*
 * Builds one row per Order showing the buyer name, the received total, the ordered products with
 * any coupons, and a status text with an action button. Each getView inflates a fresh row, nests
 * one product sub-view per item and starts an AsyncTask for each product photo. The action
 * button's id encodes the row position as 40000 plus the position. Three shared click listeners
 * decode that id to open the express detail screen, open the shipping screen, or call the
 * PositionListener. Loaded photos are tracked in viewList and bitmapList, so recycleMemory can
 * drop older ones when decoding runs out of memory.
 */
package com.fennozo.ematchbiz.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennozo.ematchbiz.ExpressDetailActivity;
import com.fennozo.ematchbiz.R;
import com.fennozo.ematchbiz.ShipGoodsActivity;
import com.fennozo.ematchbiz.model.Order;
import com.fennozo.ematchbiz.model.OrderItem;
import com.fennozo.ematchbiz.model.Shipper;
import com.fennozo.ematchbiz.service.PhotoService;
import com.fennozo.ematchbiz.service.ShoppingService;
import com.fennozo.ematchbiz.util.StringUtils;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OrderListAdapter extends BaseAdapter
{

	/**
	 * Overwritten on every getView call, so it only holds the views of the row being built at that
	 * moment.
	 */
	private ViewHolder holder;

	/**
	 * viewList and bitmapList grow in load order, and recycleMemory removes from index 0, so the
	 * oldest loads are released first.
	 */
	private ArrayList<View> viewList = new ArrayList<View>();

	private ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();

	/** 上下文对象 */
	private Context context;

	/** 自定义的布局填充器 */
	private LayoutInflater layoutInflater;

	private List<Order> orders;

	private PositionListener positionListener;

	View.OnClickListener toExpressListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Button ids are set in getView as 40000 + position. For example, the button of row 3
			// has id 40003, which maps back to orders.get(3).
			int position = view.getId() - 40000;

			Intent toDetail = new Intent(context, ExpressDetailActivity.class);
			toDetail.putExtra("order", orders.get(position));
			context.startActivity(toDetail);

		}
	};

	View.OnClickListener toDeliverGoodsListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{

			int position = view.getId() - 40000;

			Intent toDetail = new Intent(context, ShipGoodsActivity.class);
			toDetail.putExtra("order", orders.get(position));
			// The cast makes the call resolve to a single putExtra overload, because a bare null
			// would be ambiguous; the extra carries no shipper.
			toDetail.putExtra("shipper", (Shipper) null);
			context.startActivity(toDetail);

		}
	};

	View.OnClickListener toConfirmListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			int position = view.getId() - 40000;
			// Confirmation is handed to the caller along with both the row position and the order
			// id. With no listener set, a tap does nothing.
			if (positionListener != null)
			{
				positionListener.GoOrderResume(position, orders.get(position)
						.getOid());
			}

		}
	};

	/**
	 * 外部调用完成回调
	 */
	public static interface PositionListener
	{
		public void GoOrderResume(int position, String orderId);
	}

	/**
	 * 设置确认按钮的回调
	 * 
	 * @param listener
	 */
	public void setPositionListener(PositionListener listener)
	{
		this.positionListener = listener;
	}

	public OrderListAdapter(Context context, List<Order> orders)
	{
		this.orders = orders;
		this.context = context;
		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		return orders == null ? 0 : orders.size();
	}

	@Override
	public Object getItem(int position)
	{
		return orders == null ? null : orders.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		// convertView is ignored and a new row is inflated on every call, so nothing from an
		// earlier row carries over. In return, each call inflates the views and starts the photo
		// loads again.
		holder = new ViewHolder();
		LinearLayout orderView = (LinearLayout) layoutInflater.inflate(
				R.layout.order_list_item, null);

		holder.userName = (TextView) orderView
				.findViewById(R.id.userName);

		holder.bizTotalPrice = (TextView) orderView
				.findViewById(R.id.bizTotalPrice);

		LinearLayout orderItemLayout = (LinearLayout) orderView
				.findViewById(R.id.orderItemLayout);

		Order order = orders.get(position);
		holder.userName.setText(order.getUserName());

		holder.bizTotalPrice.setText("实收￥"
				+ StringUtils.getStringFromFloat(order.getPrice()));

		// Declared outside the loop so that coupon items can write into the most recent product
		// sub-view.
		LinearLayout productView = null;

		for (OrderItem item : order.getOrderItems())
		{
			TextView productNameView;
			TextView productPriceView;
			TextView productNumView;

			// Items with a product id get their own sub-view, and items without one are coupons. A
			// coupon that comes before any product is dropped. Several coupons after the same
			// product write into the same three text views, so the last one shows.
			if (!ValidateUtil.isEmpty(item.getPid()))
			{
				productView = (LinearLayout) layoutInflater.inflate(
						R.layout.order_list_item1, null);

				ImageView productPhoto = (ImageView) productView
						.findViewById(R.id.productPhoto);

				productNameView = (TextView) productView
						.findViewById(R.id.productName);

				productPriceView = (TextView) productView
						.findViewById(R.id.unitPrice);

				productNumView = (TextView) productView
						.findViewById(R.id.numEditText);

				asyncImageLoad(productPhoto, item.getPid());

				productNameView.setText(item.getProName());

				productPriceView.setText("￥"
						+ StringUtils.getStringFromFloat(item.getProPrice()));

				productNumView.setText("X" + item.getQty());
				orderItemLayout.addView(productView);

			}
			else
			{
				// 没有商品id的项为优惠券，显示在上一个商品项中
				if (productView != null)
				{
					TextView couponNameTv = (TextView) productView
							.findViewById(R.id.couponName);
					TextView couponTypeTv = (TextView) productView
							.findViewById(R.id.couponType);
					TextView couponQtyTv = (TextView) productView
							.findViewById(R.id.couponQty);

					couponNameTv.setText(item.getCouponName());
					couponTypeTv.setText("("
							+ ShoppingService.getCouponTypeStr(item
									.getCouponType()) + ")");
					couponQtyTv.setText("X" + item.getQty());
				}
			}

		}

		holder.orderListBtn = (Button) orderView
				.findViewById(R.id.orderListBtn);
		holder.orderStatusText = (TextView) orderView
				.findViewById(R.id.orderStatusText);

		// Each constant is compared via its own equals, so a null status matches no branch and
		// ends with empty status text.
		if (Order.ORDER_STATUS_CANCEL.equals(order.getStatus()))
		{
			holder.orderStatusText.setText(context
					.getString(R.string.trade_close));
		}
		else if (Order.ORDER_STATUS_NEW.equals(order.getStatus()))
		{
			holder.orderStatusText.setText(context
					.getString(R.string.wait_buyer_pay));
		}
		else if (Order.ORDER_STATUS_RECEIVED.equals(order.getStatus()))
		{
			holder.orderStatusText.setText(context
					.getString(R.string.trade_success));
		}
		else if (Order.ORDER_STATUS_NEW_LOCKING.equals(order.getStatus()))
		{
			holder.orderStatusText.setText(context
					.getString(R.string.trade_biz_wait));
			// Only the locking, paid and shipped states make the button visible and bind a
			// listener. In the other states the button keeps whatever the inflated layout gives
			// it.
			holder.orderListBtn.setVisibility(View.VISIBLE);
			holder.orderListBtn.setText(context.getString(R.string.affirm));

			// 设置position
			holder.orderListBtn.setId(40000 + position);
			holder.orderListBtn.setOnClickListener(toConfirmListener);

		}
		else if (Order.ORDER_STATUS_PAID.equals(order.getStatus()))
		{
			// 已付款的订单由商家发货
			holder.orderStatusText.setText(context
					.getString(R.string.buyer_paided));
			holder.orderListBtn.setVisibility(View.VISIBLE);
			holder.orderListBtn.setText(context.getString(R.string.send_ship));
			holder.orderListBtn.setId(40000 + position);
			holder.orderListBtn.setOnClickListener(toDeliverGoodsListener);
		}
		else if (Order.ORDER_STATUS_SHIPPED.equals(order.getStatus()))
		{
			// 已发货的订单可查看物流
			holder.orderStatusText.setText(context
					.getString(R.string.seller_sended));
			holder.orderListBtn.setVisibility(View.VISIBLE);
			holder.orderListBtn.setText(context.getString(R.string.express_info));
			holder.orderListBtn.setId(40000 + position);
			holder.orderListBtn.setOnClickListener(toExpressListener);
		}
		else
		{
			holder.orderStatusText.setText("");
		}

		orderView.setBackgroundColor(Color.TRANSPARENT);

		return orderView;
	}

	public void asyncImageLoad(ImageView imageView, String pid)
	{
		// Each call starts a new task with no cancellation. The task holds the ImageView and sets
		// the image on it when the load finishes.
		AsyncImageTask asyncImageTask = new AsyncImageTask(imageView);
		asyncImageTask.execute(pid);
	}

	/**
	 * 异步任务载入图片
	 */
	private final class AsyncImageTask extends AsyncTask<String, Integer, Uri>
	{

		private ImageView imageView;

		public AsyncImageTask(ImageView imageView)
		{
			this.imageView = imageView;
		}

		@Override
		protected Uri doInBackground(String... params)
		{
			Uri uri = null;

			try
			{
				// Any exception from the photo lookup is printed and null is returned, which
				// onPostExecute treats as nothing to show.
				uri = loadImageFromUrl(params[0]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return uri;
		}

		@Override
		protected void onPostExecute(Uri result)
		{
			if (result != null && imageView != null)
			{
				try
				{
					setImage(imageView, result);
				}
				// 当imageView载入图片时出现内存溢出，解决方案是释放图片
				catch (java.lang.OutOfMemoryError e)
				{
					// After an OutOfMemoryError, the oldest tracked images are released and the
					// image is set once more. An error on that second attempt is not caught here.
					e.printStackTrace();
					// 释放图片后重新载入一次
					recycleMemory();
					setImage(imageView, result);
				}
			}
		}
	}


	private void setImage(ImageView imageView, Uri result)
	{
		try
		{
			// The URI is shown directly. A Bitmap is also decoded from it through the content
			// resolver, and the view and bitmap are appended as a pair for recycleMemory.
			imageView.setImageURI(result);
			Bitmap bitmap = MediaStore.Images.Media.getBitmap(context
					.getContentResolver(), result);
			viewList.add(imageView);
			bitmapList.add(bitmap);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 当imageView载入图片产生内存溢出时，回收bitmap，通知系统空闲内存
	 */
	private void recycleMemory()
	{
		// 当imageView的数量超过一定值时，保留7个显示
		while (viewList.size() > 7)
		{
			// 从集合中移除，并将imageView设置为默认图片
			((ImageView) viewList.remove(0))
					.setImageResource(R.drawable.moren);
		}

		// 清理bitmap，保留10个
		while (bitmapList.size() > 10)
		{
			// 从bitmap集合中移除
			Bitmap bitmap = bitmapList.remove(0);

			// 如果bitmap未回收，释放bitmap图片
			if (!bitmap.isRecycled())
			{
				// Only bitmaps not yet recycled are recycled; one already recycled is simply
				// dropped from the list.
				bitmap.recycle();
				System.out.println("recycle ");
			}
		}
	}

	/**
	 * 用于封装列表项中各个组件的布局<br/> 用于listView的优化
	 */
	final class ViewHolder
	{
		// 商品图标
		ImageView productPhoto;
		// 用户名
		TextView userName;
		// 实收总价
		TextView bizTotalPrice;
		// ItemBtn
		Button orderListBtn;
		// ItemStatus
		TextView orderStatusText;

		int position;

	}

	/**
	 * 获取商品图片。<br/> 返回图片的Uri
	 * 
	 * @param pid
	 * @return
	 * @throws IOException
	 */
	private static Uri loadImageFromUrl(String pid) throws IOException
	{

		// The lookup uses the fixed first argument "PSP" and an empty third argument, where
		// ProductListAdapter passes the product's modify time.
		return PhotoService.getPhotoById("PSP", pid, "");

	}


}
