/*
 * Shows one order's buyer, number, total and item rows, lets the merchant pick a shipping company
 * and enter a tracking number, then submits the shipment. onCreate binds the views, reads the
 * Order and an optional Shipper from the intent, and only then fills the screen, because setValues
 * dereferences order. Picking a company goes through ShipperNameActivity with request code 17, and
 * its reply sets shipperid both here and on the order. Submission builds request XML from the
 * order on a worker thread and posts the reply to the handler. On "success", the handler stores a
 * refresh flag in shared preferences and closes the screen.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennozo.ematchbiz.model.Order;
import com.fennozo.ematchbiz.model.OrderItem;
import com.fennozo.ematchbiz.model.Shipper;
import com.fennozo.ematchbiz.service.PhotoService;
import com.fennozo.ematchbiz.service.ShoppingService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.StringUtils;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.io.IOException;

public class ShipGoodsActivity extends Activity {

	private TextView userName, orderNo, bizTotalPrice;
	private LinearLayout orderItemLayout;
	private EditText shipperNo;
	private String shipperName;
	private ProgressDialog pd;
	private Button btnShipperName;
	private Order order;
	private Shipper shipper;
	private int shipperid;
	private SharedPreferences shared;
	/**
	 * what 3 marks a null server reply and what 15 carries the reply. A reply other than "fail" or
	 * "success" only dismisses the dialog.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 连接服务器超时
			case 3:
				if (pd != null) {
					pd.dismiss();
				}
				AlertMsg.ToastLong(ShipGoodsActivity.this,
						getString(R.string.link_server_timeout));
				break;
			// 发货返回结果
			case 15:
				if (pd != null) {
					pd.dismiss();
				}
				String res = (String) msg.obj;
				if ("fail".equals(res)) {
					AlertMsg.ToastLong(ShipGoodsActivity.this,
							getString(R.string.ship_goods_fail));
				} else if ("success".equals(res)) {
					AlertMsg.ToastLong(ShipGoodsActivity.this,
							getString(R.string.ship_goods_success));
					// The flag is committed before finish, so it is already stored by the time
					// this screen closes.
					setOrderListFrash();
					finish();
				}
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ship_goods);
		setupView();
		requestPara();
		setValues();
	}

	private void requestPara() {
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// The launching intent must carry an "order" extra, because setValues uses order
			// without a null check.
			order = (Order) bundle.getSerializable("order");
			shipper = (Shipper) bundle.getSerializable("shipper");
		}
	}

	/**
	 * 初始化数据
	 * 
	 */
	private void setValues() {
		userName.setText(order.getUserName());
		orderNo.setText(order.getOid());

		bizTotalPrice.setText("实收￥"
				+ StringUtils.getStringFromFloat(order.getPrice()));

		// One row is inflated per item and appended in list order. Each row's photo starts loading
		// here and appears later, when its AsyncImageTask completes.
		for (OrderItem orderItem : order.getOrderItems()) {
			LinearLayout itemView = (LinearLayout) LayoutInflater.from(this)
					.inflate(R.layout.order_list_item1, null);
			ImageView productPhoto = (ImageView) itemView
					.findViewById(R.id.productPhoto);
			TextView numEditText = (TextView) itemView
					.findViewById(R.id.numEditText);

			TextView productName = (TextView) itemView
					.findViewById(R.id.productName);

			TextView unitPrice = (TextView) itemView
					.findViewById(R.id.unitPrice);
			// 加载商品图片
			asyncImageLoad(productPhoto, orderItem.getPid());
			productName.setText(orderItem.getProName());
			unitPrice.setText(StringUtils.getStringFromFloat(orderItem
					.getProPrice()));
			// Concatenating with "" produces a String, so the text overload of setText is used
			// rather than the resource-ID one.
			numEditText.setText(orderItem.getQty() + "");

			orderItemLayout.addView(itemView);
		}
		// A passed shipper (from the tracking screen) is taken as chosen; otherwise shipperid is
		// set in onActivityResult, and validateInfo requires it to be non-zero.
		if (shipper != null) {
			btnShipperName.setText(shipper.getShipperName());
			shipperid = shipper.getShipperid();
		}
		// An existing tracking number is prefilled so it can be edited and submitted again.
		if (ValidateUtil.isNotEmpty(order.getShipno())) {
			shipperNo.setText(order.getShipno());
		}
	}

	private void setupView() {
		shared = super.getSharedPreferences("ematch_shared", MODE_PRIVATE);
		orderItemLayout = (LinearLayout) findViewById(R.id.orderItemLayout);
		userName = (TextView) findViewById(R.id.userName);
		orderNo = (TextView) findViewById(R.id.orderNo);
		bizTotalPrice = (TextView) findViewById(R.id.bizTotalPrice);
		btnShipperName = (Button) findViewById(R.id.shipperName);
		shipperNo = (EditText) findViewById(R.id.shipperNo);
	}

	public void selectShipperName(View v) {
		Intent i = new Intent(this, ShipperNameActivity.class);
		// The request code 17 must match the case in onActivityResult.
		startActivityForResult(i, 17);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 选择物流公司返回
		case 17:
			// Leaving the picker with back finishes it without setResult, so data is null and the
			// earlier choice stays.
			if (data != null) {
				// The default 0 stands for "no company chosen", which validateInfo rejects.
				shipperid = data.getIntExtra("shipperid", 0);
				shipperName = data.getStringExtra("shipperName");
				btnShipperName.setText(shipperName);
				order.setShipperid(shipperid);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 返回键的单击事件
	 * 
	 * @param v
	 */
	public void back(View v) {
		finish();
	}

	/**
	 * 提交发货给服务器
	 * 
	 * @param v
	 */
	public void submitShipGoods(View v) {

		if (!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		} else {
			if (validateInfo()) {
				pd = ProgressDialog.show(ShipGoodsActivity.this, null,
						getString(R.string.saving), true, false);
				new Thread() {
					@Override
					public void run() {

						// The tracking number is copied into order right before the XML is built,
						// so the request carries the field's current text.
						order.setShipno(shipperNo.getText().toString());

						String requestXml = ShoppingService.genOrderBaseInfoXml(order);
						String res = ShoppingService.submitShipOrder(requestXml);
						if (res == null) {
							handler.sendMessage(handler.obtainMessage(
									3, null));
						} else {
							handler.sendMessage(handler.obtainMessage(
									15, res));

						}
					}
				}.start();
			}
		}

	}

	/**
	 * 校验发货信息
	 * 
	 * @return
	 */
	private boolean validateInfo() {
		// Both a non-zero id and a non-empty button label are needed. A Shipper passed in the
		// intent sets both, and so does a pick returned from the picker.
		if (shipperid == 0
				|| ValidateUtil.isEmpty(btnShipperName.getText().toString())) {
			AlertMsg.ToastLong(this, getString(R.string.shipper_name_hint));
			return false;
		} else if (ValidateUtil.isEmpty(shipperNo.getText().toString())) {
			AlertMsg.ToastLong(this, getString(R.string.shipper_no_hint));
			return false;
		}
		return true;
	}

	private void setOrderListFrash() {
		SharedPreferences.Editor editor = shared.edit();
		// shared中写入数据
		editor.putInt("orderrefrash", 1);
		editor.commit();
	}

	public void asyncImageLoad(ImageView imageView, String pid) {
		AsyncImageTask task = new AsyncImageTask(imageView);
		task.execute(pid);
	}

	private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {
		private ImageView imageView;

		public AsyncImageTask(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Uri doInBackground(String... param) {

			Uri u = null;
			try {
				u = loadImageFromUrl(param[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return u;
		}

		protected void onPostExecute(Uri result) {
			// The Uri is null when the fetch threw or returned nothing; in that case the row keeps
			// its layout's default image.
			if (result != null && imageView != null)
				try {
					imageView.setImageURI(result);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					imageView.setImageURI(result);
				}
		}
	}

	// 从网络获取图片
	private static Uri loadImageFromUrl(String pid) throws IOException {
		// Any IOException thrown here is caught in doInBackground, which then returns a null Uri.
		return PhotoService.getPhotoById("PSP", pid, "");
	}
}
