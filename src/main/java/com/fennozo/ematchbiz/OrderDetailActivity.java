/*
 * Shows one order passed in by OrderManagerActivity. onCreate binds views, reads the serialized
 * order from the intent and fills in the price, delivery, item and status fields. It then starts a
 * background lookup of the seller, and handler applies the outcome on the main thread. Each order
 * item is inflated into either the product list or the coupon list, and AsyncImageTask fetches its
 * photo off the main thread. The confirm button opens OrderConsumeActivity; if that screen reports
 * a change, the order is set back to new here and canRefresh is handed back to the list screen on
 * back.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennozo.ematchbiz.model.BizInfo;
import com.fennozo.ematchbiz.model.Order;
import com.fennozo.ematchbiz.model.OrderItem;
import com.fennozo.ematchbiz.service.BizService;
import com.fennozo.ematchbiz.service.PhotoService;
import com.fennozo.ematchbiz.service.ShoppingService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.StringUtils;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 订单详细
 */
public class OrderDetailActivity extends Activity {

	/**
	 * Request code for OrderConsumeActivity; onActivityResult accepts a result only when both the
	 * request code and the result code equal 17.
	 */
	public static int ORDER_REFRESH = 17;
	
	private TextView totalPriceView;
	private TextView addressText;
	private TextView nameText;
	private TextView mobileText;
	private TextView zipText;
	
	private TextView buyerName;
	private TextView buyerPhone;
	
	private TextView orderNo;
	private TextView orderDate;
	private TextView payDate;
	private TextView orderStatus;
	private ProgressBar progressBar;
	private LinearLayout orderCouponLayout,orderItemLayout,orderDateLayout,payDateLayout;
	private Button orderDetailBtn1;
	
	private SharedPreferences shared;
	private String bid;
	private Order order;
	private BizInfo bizInfo;
	
	/**
	 * Set once OrderConsumeActivity reports a change; GoBack returns it as canChange so the list
	 * screen can update its own copy of the order.
	 */
	private boolean canRefresh=false;
	
	/**
	 * Type tags sent with each image request: AsyncImageTask uses the service photo loader only
	 * for IS_SERVICE, and any other tag loads a coupon photo.
	 */
	private String IS_COUPON = "COUPON";
	private String IS_SERVICE = "SERVICE";
	
	/**
	 * Parallel lists filled by setImage with each shown ImageView and its bitmap, oldest first, so
	 * recycleMemory can release entries from the front.
	 */
	private ArrayList<View> viewList = new ArrayList<View>();
	private ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();
	
    /**
     * Runs on the main thread. 3 means the seller lookup failed; 11 means bizInfo is set, and the
     * buyer's phone from the order is shown.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            	case 3:
            		progressBar.setVisibility(View.GONE);
            		AlertMsg.ToastLong(OrderDetailActivity.this, getString(R.string.link_server_timeout));
            		break;
                case 11:
                	progressBar.setVisibility(View.GONE);
                	buyerPhone.setText(order.getUserMobile());
                	break;
                default:
                	break;
            }
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested after content
		// is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_detail);
		setUpView();
		// Order matters: views must exist before initValue writes into them, and order must be
		// read before initValue and getOrderInfo, which both do nothing while it is null.
		requstParameter();
		initValue();
		getOrderInfo();
	}

	private void getOrderInfo() {
		// 从服务器获取
		if(order!=null){
			new Thread(new Runnable() {
				public void run() {
					// Runs on a worker thread so the network call stays off the main thread; all
					// view changes are left to handler. The seller id is converted to a String for
					// the call.
					bizInfo = BizService.getBizInfoById(order.getBid()+"");
					if (bizInfo == null) {
			            handler.sendMessage(handler.obtainMessage(3,null));  
					} else{
			    		handler.sendEmptyMessage(11); 
					}
				}
			}).start();
		}
	}
	
	private void setUpView() {
		totalPriceView = (TextView) findViewById(R.id.totalPriceView);
		addressText = (TextView) findViewById(R.id.addressText);
		nameText = (TextView) findViewById(R.id.nameText);
		mobileText = (TextView) findViewById(R.id.mobileText);
		zipText = (TextView) findViewById(R.id.zipText);
		
		buyerName = (TextView) findViewById(R.id.buyerName);
		buyerPhone = (TextView) findViewById(R.id.buyerPhone);
		
		orderNo = (TextView) findViewById(R.id.orderNo);
		orderDate = (TextView) findViewById(R.id.orderDate);
		payDate = (TextView) findViewById(R.id.payDate);
		orderStatus = (TextView) findViewById(R.id.orderStatus);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		orderCouponLayout = (LinearLayout) findViewById(R.id.couponListView);
		orderItemLayout = (LinearLayout) findViewById(R.id.orderItemLayout);
		orderDateLayout = (LinearLayout) findViewById(R.id.orderDateLayout);
		payDateLayout = (LinearLayout) findViewById(R.id.payDateLayout);
		orderDetailBtn1 = (Button) findViewById(R.id.orderDetailBtn1);
		
		// Same preference file the list screen reads, so both see the same loginUserId.
		shared = super.getSharedPreferences("ematch_shared",
				Activity.MODE_PRIVATE);
	}

	private void requstParameter() {
		bid = shared.getString("loginUserId", null);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Filled by the list screen's item click with the tapped order; with no extras, order
			// stays null and the screen stays blank.
			order = (Order) bundle.getSerializable("order");
		}
	}

	private void initValue() {
		if(order!=null){
			totalPriceView.setText(getString(R.string.total_price)+ StringUtils.getStringFromFloat(order.getPrice()));
			buyerName.setText(order.getUserName());
			// 收货信息
			addressText.setText(order.getRecAddr());
			// Recipient name, mobile and zip are filled only when a receive address object exists;
			// the address line comes from getRecAddr either way.
			if(order.getReceiveAddress()!=null){
				nameText.setText(order.getReceiveAddress().getName());
				mobileText.setText(order.getReceiveAddress().getMobile());
				zipText.setText(order.getReceiveAddress().getZip());
			}
			
			// Each item gets its own inflated row. A non-empty product id marks a product, which
			// goes to orderItemLayout with a service photo. Otherwise the row is treated as a
			// coupon keyed by its coupon id and goes to orderCouponLayout.
			for(OrderItem item: order.getOrderItems()){
				LinearLayout itemView =(LinearLayout) LayoutInflater.from(this).inflate(R.layout.order_list_item2, null);
				ImageView productPhoto = (ImageView)itemView.findViewById(R.id.productPhoto);
				TextView numEditText = (TextView)itemView.findViewById(R.id.numEditText);
				TextView productName = (TextView)itemView.findViewById(R.id.productName);
				TextView unitPrice = (TextView)itemView.findViewById(R.id.unitPrice);
				if(!ValidateUtil.isEmpty(item.getPid())){
					asyncImageLoad(productPhoto, item.getPid(),IS_SERVICE);
					productName.setText(item.getProName());
					unitPrice.setText("￥" + StringUtils.getStringFromFloat(item.getProPrice()));
					numEditText.setText("X"+item.getQty());
					orderItemLayout.addView(itemView);
				} else {
					asyncImageLoad(productPhoto, item.getCid(),IS_COUPON);
					// The coupon name is shown only when a coupon type exists; the value text is
					// set in both cases.
					if(!ValidateUtil.isEmpty(item.getCouponType())){
						productName.setText(item.getCouponName()+"--("+ShoppingService.getCouponTypeStr(item.getCouponType())+")");
					}
					unitPrice.setText(ShoppingService.getCouponValuestr(item.getCouponType(), item.getCouponValue()));
					numEditText.setText("X"+item.getQty());
					orderCouponLayout.addView(itemView);
				}
			}
			
			orderNo.setText(order.getOid());
			if(ValidateUtil.isNotEmpty(order.getOrderDate()))
			{
				// Keeps the first 19 characters of the date string and reveals its row, so the
				// string must be at least that long; without a date the row keeps its layout
				// visibility.
				orderDate.setText(order.getOrderDate().substring(0, 19));
				orderDateLayout.setVisibility(View.VISIBLE);
			}
			if(ValidateUtil.isNotEmpty(order.getPayDate()))
			{
				payDate.setText(order.getPayDate().substring(0, 19));
				payDateLayout.setVisibility(View.VISIBLE);
			}
			// Maps the status to a label. Cancelled and new orders hide the confirm button, and a
			// locking order shows it as the price confirmation. The remaining statuses leave the
			// button as the layout sets it, and an unknown status clears the label.
			if(Order.ORDER_STATUS_CANCEL.equals(order.getStatus())){
				orderStatus.setText(getString(R.string.trade_close));
				orderDetailBtn1.setVisibility(View.GONE);
			} else if(Order.ORDER_STATUS_NEW.equals(order.getStatus())){
				orderStatus.setText(getString(R.string.wait_buyer_pay));
				orderDetailBtn1.setVisibility(View.GONE);
			} else if(Order.ORDER_STATUS_RECEIVED.equals(order.getStatus())){
				orderStatus.setText(getString(R.string.trade_success));
			} else if(Order.ORDER_STATUS_NEW_LOCKING.equals(order.getStatus())){
				orderStatus.setText(getString(R.string.trade_biz_wait));
				orderDetailBtn1.setVisibility(View.VISIBLE);
				orderDetailBtn1.setText(getString(R.string.affirm_price));
			} else if(Order.ORDER_STATUS_PAID.equals(order.getStatus())){
				orderStatus.setText(getString(R.string.buyer_paided));
			} else if(Order.ORDER_STATUS_SHIPPED.equals(order.getStatus())){
				orderStatus.setText(getString(R.string.seller_sended));
			} else {
				orderStatus.setText("");
			}
		}
	}

	/**
	 * Click handler for the confirm button; opens OrderConsumeActivity for this order id and waits
	 * for a result under ORDER_REFRESH.
	 */
	public void confrimOrder(View view) {
		Intent intent = new Intent(this, OrderConsumeActivity.class);
		intent.putExtra("oid", order.getOid());
		startActivityForResult(intent, ORDER_REFRESH);
	}	
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if(requestCode==ORDER_REFRESH && resultCode == ORDER_REFRESH)
	    {
	    	// canChange true means the order was moved back to new. The label and button are set
	    	// to match what initValue shows for ORDER_STATUS_NEW, and canRefresh keeps the flag
	    	// for GoBack.
	    	boolean canChange = data.getBooleanExtra("canChange", false);
	    	if(canChange)
	    	{
	    		order.setStatus(Order.ORDER_STATUS_NEW);
				orderStatus.setText(getString(R.string.wait_buyer_pay));
				orderDetailBtn1.setVisibility(View.GONE);
				canRefresh = canChange;
	    	}
	    }
	 }
	
	private void GoBack()
	{
		// Reuses the launching intent as the result and adds canChange; result code 17 matches the
		// check in OrderManagerActivity.onActivityResult.
		Intent intent = getIntent();
		intent.putExtra("canChange", canRefresh);
		setResult(OrderManagerActivity.ORDER_REFRESH, intent);
		finish();
	}
	
	public void back(View view) {
		GoBack();
	}
	
	/**
	 * 图片异步加载
	 * 
	 * @param imageView
	 * @param imageid
	 */
	public void asyncImageLoad(ImageView imageView, String imageid, String type) {
		// A new task is made for each image; execute passes the id first and the type second, the
		// order in which doInBackground reads them.
		AsyncImageTask asyncImageTask = new AsyncImageTask(imageView);
		asyncImageTask.execute(imageid, type);
	}
	
	/**
	 * 设置图片
	 * 
	 * @param imageView
	 * @param result
	 */
	private void setImage(ImageView imageView, Bitmap result) {
		// Records the view and its bitmap together so that recycleMemory can later reset both.
		imageView.setImageBitmap(result);
		viewList.add(imageView);
		bitmapList.add(result);
	}

	/**
	 * 手动回收内存
	 */
	private void recycleMemory() {
		// Starts at index 0, the oldest entry, resetting views to the moren drawable and recycling
		// bitmaps not yet recycled; the bounds size - 7 and size - 10 are recomputed after each
		// removal.
		int showCount = 7;
		
		for (int i = 0; i < viewList.size() - showCount; i++) {
			((ImageView) viewList.get(i)).setImageResource(R.drawable.moren);
			viewList.remove(i);
		}
		for (int i = 0; i < bitmapList.size() - 10; i++) {
			Bitmap bitmap = bitmapList.get(i);
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
				System.out.println("recycle ");
			}
			bitmapList.remove(i);
		}
	}	
	
	/**
	 * 异步加载服务图片
	 */
	private final class AsyncImageTask extends
			AsyncTask<String, Integer, Bitmap> {

		private ImageView imageView;

		public AsyncImageTask(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Any exception from the loaders is printed and swallowed, so the task returns null
			// and onPostExecute leaves the view's image unchanged.
			String type = params[1];
			String id = params[0];
			Bitmap result = null;
			try {
				if (type.equals(IS_SERVICE)) {
					result = loadServiceImageFromUrl(id);
				} else {
					result = loadCouponImageFromUrl(id);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				if (imageView != null) {
					try {
						// On OutOfMemoryError, older images are released and the same bitmap is
						// set once more; a second error is not caught here.
						setImage(imageView, result);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						recycleMemory();
						setImage(imageView, result);
					}
				}
			}
		}
	}
	
	/**
	 * 加载服务图片
	 * 
	 * @param photoId
	 * @return
	 * @throws IOException
	 */
	private static Bitmap loadServiceImageFromUrl(String photoId) throws IOException {
		// Both loaders call PhotoService.getPhotoFromServlet and differ only in the type code
		// passed first.
		return PhotoService.getPhotoFromServlet("PSP", photoId);
	}
	
	private static Bitmap loadCouponImageFromUrl(String photoId) throws IOException {
		return PhotoService.getPhotoFromServlet("CSP", photoId);
	}
}
