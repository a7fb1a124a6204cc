/*
 * Shows one coupon's details, with a photo carousel and buttons to edit the coupon, set its
 * issuing attributes, view its picture or publish it. getCouponInfo starts three worker threads
 * that fetch the business status, the coupon (filling shared lookup tables in SystemConfig), and
 * the photo list. Each thread posts a numbered message to the handler, which updates views on the
 * main thread and sets a per-load flag; setLoadFinish marks the page loaded only once all three
 * flags are true, and the action methods refuse to run before that. SharedPreferences
 * "ematch_shared" carries refresh and upload flags between screens, and onResume reloads when
 * refreshFlag is 1. While resumed, the handler is also published as SystemConfig.handler.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennozo.ematchbiz.adapter.ProductPhotoAdapter;
import com.fennozo.ematchbiz.model.Coupon;
import com.fennozo.ematchbiz.model.CouponPhoto;
import com.fennozo.ematchbiz.model.Master;
import com.fennozo.ematchbiz.model.Product;
import com.fennozo.ematchbiz.service.BizService;
import com.fennozo.ematchbiz.service.CouponService;
import com.fennozo.ematchbiz.service.MasterService;
import com.fennozo.ematchbiz.service.PhotoService;
import com.fennozo.ematchbiz.service.ProductService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.DateUtils;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.FileUtil;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.SystemConfig;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 显示优惠券详细信息
 */
@SuppressWarnings("deprecation")
public class CouponInfoActivity extends Activity {

	/**
	 * 优惠券发布标识
	 */
	public static boolean publishSucess = false;

	/**
	 * Static reference to the most recently created instance, assigned at the end of onCreate.
	 */
	public static CouponInfoActivity instane;
	private TextView couponType;
	private TextView couponCat;
	private TextView proName;
	private TextView couponName;
	private TextView couponDesc;
	private TextView couponValue;
	private TextView effectFrom;
	private TextView effectTo;
	private TextView totalNum;
	private TextView confirmNum;
	private TextView usedNum;
	private TextView takeType;
	private TextView useType;
	private TextView usageRule;
	private TextView specialTip;
	private TextView tvIsBook; // 是否预订
	private TextView tvEachUsed; // 每人使用次数
	private TextView tvOnceUsed; // 每次使用份数
	private ProgressBar progressBar; // 进度条
	private Button saveBtn;
	private Button modiBtn;
	private ProgressDialog pd;// 进度条
	private ImageView uploadCouponImage;
	private TextView countCouponPhoto;
	private TextView editCouponPhoto;

	// 轮播图变量

	/**
	 * 图片进度点
	 */
	private ArrayList<View> dots;

	/**
	 * 广告滚动ViewPager
	 */
	private ViewPager photoViewPager;

	/**
	 * 轮播布局
	 */
	private FrameLayout photoFrameLayout;

	/**
	 * 广告图片ArrayList
	 */
	private ArrayList<ImageView> photoList;
	/**
	 * Uris of the carousel images, appended once per message 41 and replaced with a new empty list
	 * by each loadPhotos call.
	 */
	private ArrayList<Uri> uriList;

	/**
	 * 广告PagerAdapter
	 */
	private ProductPhotoAdapter photoAdapter;

	/**
	 * 当前页码
	 */
	private int currrentItem = 0;

	/**
	 * 记录当前加载图片个数
	 */
	private int loadAdIndex = 0;

	/**
	 * True only while the coupon, photo and business flags below are all true; toViewPic,
	 * setCouponAttr and publishCoupon check it before doing anything.
	 */
	private boolean isLoadFinish = false;
	/**
	 * Set on message 11, after setCouponView has filled the views.
	 */
	private boolean isCouponLoadFinish = false;
	/**
	 * Set when message 41 finds loadAdIndex at least the size of photoList.
	 */
	private boolean isPhotoLoadFinish = false;
	/**
	 * Set on message 43, whatever status the business query returned.
	 */
	private boolean isBizLoadFinish = false;

	/**
	 * Uri of the coupon picture from message 18; toViewPic copies it for viewing, or reports no
	 * picture (message 20) when it is null.
	 */
	private Uri uri;
	private Coupon coupon;
	private String cid;
	private String bid;

	/**
	 * From the intent extras; when false, getStatusView hides the publish button unless the status
	 * is OPEN.
	 */
	private boolean needPublish = false;
	private String status;
	private List<CouponPhoto> photos;
	/**
	 * Read from "uploadImageFlag" with a default of true; false shows the upload indicator until
	 * message 61 hides it.
	 */
	private Boolean uploadFlag;
	private SharedPreferences shared;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.coupon_info);
		// setView must run first because it also assigns shared, which the next lines read.
		setView();

		int freshFlag = shared.getInt("couponRefresh", 0);
		bid = shared.getString("loginUserId", null);
		// Without extras, cid and status stay null and needPublish stays false, so none of the
		// status checks in getStatusView match.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			cid = bundle.getString("cid");
			needPublish = bundle.getBoolean("needPublish");
			status = bundle.getString("status");
		}
		getStatusView();
		getCouponInfo();
		instane = this;
		if (freshFlag == 0) {
			setNoFrash();
		}
	}

	/**
	 * Commits 0 under the key "couponRefresh"; the "refreshFlag" key that onResume reads is a
	 * separate key, written only by setRefreshTrue.
	 */
	private void setNoFrash() {
		SharedPreferences.Editor editor = shared.edit();
		editor.putInt("couponRefresh", 0);
		editor.commit();
	}

	/**
	 * 根据状态改变客户端视图
	 */
	private void getStatusView() {
		// The checks run in order, so a later one can undo an earlier one: with needPublish false
		// and status OPEN, the publish button is first hidden and then shown again.
		if (!needPublish) {
			this.saveBtn.setVisibility(View.GONE);
		}
		editCouponPhoto.setVisibility(View.VISIBLE);

		if ("OPEN".equals(status)) {
			this.saveBtn.setVisibility(View.VISIBLE);
		}
		if ("ACTIVE".equals(status) || "NEW".equals(status)) {
			this.modiBtn.setVisibility(View.GONE);
		}
		if ("COMPLETE".equals(status)) {
			modiBtn.setText("重新提交");
		}

	}

	/**
	 * Description: 设置电子券页面控件
	 */
	private void setView() {
		photoFrameLayout = (FrameLayout) findViewById(R.id.photoFrameLayout);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int w = dm.widthPixels;
		// The frame height keeps a 390:260 ratio to the screen width; for a width of 1080 pixels,
		// 1080 * 260 / 390 gives 720. Multiplying before dividing keeps the integer result exact.
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, w * 260 / 390);
		photoFrameLayout.setLayoutParams(linearParams);

		couponType = (TextView) findViewById(R.id.tvCouponType);
		couponCat = (TextView) findViewById(R.id.tvCouponCat);
		proName = (TextView) findViewById(R.id.tvProdName);
		couponName = (TextView) findViewById(R.id.tvCouponName);
		couponDesc = (TextView) findViewById(R.id.tvCouponDesc);
		couponValue = (TextView) findViewById(R.id.tvCouponValue);
		effectFrom = (TextView) findViewById(R.id.tvEffectFrom);
		effectTo = (TextView) findViewById(R.id.tvEffectTo);
		totalNum = (TextView) findViewById(R.id.tvTotalNum);
		confirmNum = (TextView) findViewById(R.id.tvConfirmNum);
		usedNum = (TextView) findViewById(R.id.tvUsedNum);
		takeType = (TextView) findViewById(R.id.takeType);
		usageRule = (TextView) findViewById(R.id.tvUsageRule);
		specialTip = (TextView) findViewById(R.id.tvSpecialTip);
		tvIsBook = (TextView) findViewById(R.id.tvIsBook);
		tvEachUsed = (TextView) findViewById(R.id.tvEachUsed);
		tvOnceUsed = (TextView) findViewById(R.id.tvOnceUsed);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		useType = (TextView) findViewById(R.id.useType);
		saveBtn = (Button) findViewById(R.id.save);
		modiBtn = (Button) findViewById(R.id.modi_info);
		editCouponPhoto = (TextView) findViewById(R.id.editCouponPhoto);

		uploadCouponImage = (ImageView) findViewById(R.id.uploadCouponImage);
		countCouponPhoto = (TextView) findViewById(R.id.countCouponPhoto);
		// shared is assigned here, so onCreate and onResume can read it only after setView has
		// run.
		shared = super.getSharedPreferences("ematch_shared", MODE_PRIVATE);
	}

	/**
	 * 显示优惠券图片
	 * 
	 * @param view
	 */
	public void toViewPic(View view) {
		// Without the coupon, photos and business status all loaded, only a toast is shown and no
		// dialog or thread is started.
		if (!isLoadFinish) {
			AlertMsg.ToastLong(CouponInfoActivity.this,
					getString(R.string.data_not_load_finish));
			return;
		}
		pd = ProgressDialog.show(CouponInfoActivity.this, null,
				getString(R.string.pic_is_loading), true, false);

		// The worker prepares the temp cache folder and copies the coupon picture into picTemp.png
		// there. It then posts the copy's file Uri as message 19 so the main thread can open a
		// viewer, or posts message 20 when there is no picture.
		new Thread() {

			@Override
			public void run() {
				if (!EmatchBizUtil.picTempCache.exists()) {
					EmatchBizUtil.picTempCache.mkdirs();
				} else {
					FileUtil.deleteDirectory(EmatchBizUtil.picTempCache, null);
				}

				if (uri != null) {
					File fromFile = new File(uri.getPath());
					File toFile = new File(EmatchBizUtil.picTempCache, "picTemp.png");
					// A failed createNewFile is ignored and copyFile is still called.
					if (!toFile.exists()) {
						try {
							toFile.createNewFile();
						} catch (IOException e) {
						}
					}
					FileUtil.copyFile(fromFile, toFile);
					// This local uri hides the field of the same name; only the copy's Uri is
					// posted.
					Uri uri = Uri.fromFile(toFile);
					handler.sendMessage(handler.obtainMessage(19, uri));
				} else {
					handler.sendMessage(handler.obtainMessage(20, null));
				}
			}
		}.start();

	}

	/**
	 * 获取优惠券详细信息
	 */
	public void getCouponInfo() {

		/**
		 * 获取商家信息
		 */
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Both values go into SystemConfig statics, which publishCoupon reads later;
				// message 43 is sent whatever they hold.
				SystemConfig.isLoc = BizService.getBizIsLoc(bid);
				SystemConfig.bizStatus = BizService.getBizIsActive(bid);
				handler.sendEmptyMessage(43);

			}
		}).start();

		/**
		 * 获取优惠券信息
		 */
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					// coupon is written on this worker thread and read on the main thread by
					// setCouponView after message 11 arrives.
					coupon = CouponService.getCouponByCid(cid);

					// A null coupon is reported like a timeout (message 3), and isCouponLoadFinish
					// stays false.
					if (coupon == null) {
						handler.sendMessage(handler.obtainMessage(3, null));
					} else {

						// The category and product tables are loaded at most once per process,
						// while they are still null, and before message 11 is posted, so
						// setCouponView finds them when it runs.
						if (SystemConfig.catCodeMap == null) {
							initMasterList();
						}
						if (SystemConfig.proNameIDMap == null
								|| SystemConfig.productNames == null) {
							initProNameIDMap();
						}

						// Sent even when initMasterList has just posted message 3; the coupon
						// still shows, with no category text, because catCodeMap stays null.
						handler.sendMessage(handler.obtainMessage(11, null));
					}

				} catch (Exception e) {
					e.printStackTrace();
					// After this error the coupon flag stays false, so the page never counts as
					// loaded until a later reload succeeds.
					handler.sendEmptyMessage(22);
				}
			}
		}).start();

		/**
		 * 获取优惠券图片
		 */
		currrentItem = 0;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The result may be null; message 40 is sent either way and loadPhotos handles
				// both cases.
				photos = PhotoService.getPhotosByIdCoupon(cid, "1", CouponInfoActivity.this);
				handler.sendEmptyMessage(40);
			}
		}).start();

	}

	/**
	 * 初始化类别信息
	 */
	private void initMasterList() {
		// Builds SystemConfig.mastersList group by group for eleven parent codes. Each group is a
		// header Master with keyOrder -1, a description from catStrings at the group's index and
		// the parent code, followed by that parent's children. catCodeMap then maps every key code
		// in the list, headers included, to its description.
		List<Master> masters01 = MasterService.getSonMastersByKeyCode("10");

		// On a null list, message 3 is sent and mastersList and catCodeMap stay null, so the next
		// load tries again.
		if (masters01 == null) {
			handler.sendMessage(handler.obtainMessage(3, null));
		} else {
			List<Master> masters02 = MasterService.getSonMastersByKeyCode("11");
			List<Master> masters03 = MasterService.getSonMastersByKeyCode("12");
			List<Master> masters04 = MasterService.getSonMastersByKeyCode("13");
			List<Master> masters05 = MasterService.getSonMastersByKeyCode("14");
			List<Master> masters06 = MasterService.getSonMastersByKeyCode("15");

			List<Master> masters08 = MasterService.getSonMastersByKeyCode("16");
			List<Master> masters09 = MasterService.getSonMastersByKeyCode("17");
			List<Master> masters10 = MasterService.getSonMastersByKeyCode("18");
			List<Master> masters11 = MasterService.getSonMastersByKeyCode("20");
			List<Master> masters12 = MasterService.getSonMastersByKeyCode("21");
			// The check comes before any write to SystemConfig, so on failure both mastersList and
			// catCodeMap keep their old null values.
			if (masters02 == null || masters03 == null || masters04 == null || masters05 == null
					|| masters06 == null || masters08 == null || masters09 == null
					|| masters10 == null || masters11 == null || masters12 == null) {
				handler.sendMessage(handler.obtainMessage(3, null));
				return;
			}

			SystemConfig.mastersList = new ArrayList<Master>();

			Master master = new Master();
			master.setKeyOrder(-1);
			master.setKeyDescription(SystemConfig.catStrings[0]);
			master.setKeyCode("10");
			SystemConfig.mastersList.add(master);
			SystemConfig.mastersList.addAll(masters01);

			Master master1 = new Master();
			master1.setKeyOrder(-1);
			master1.setKeyDescription(SystemConfig.catStrings[1]);
			master1.setKeyCode("11");
			SystemConfig.mastersList.add(master1);
			SystemConfig.mastersList.addAll(masters02);

			Master master2 = new Master();
			master2.setKeyOrder(-1);
			master2.setKeyDescription(SystemConfig.catStrings[2]);
			master2.setKeyCode("12");
			SystemConfig.mastersList.add(master2);
			SystemConfig.mastersList.addAll(masters03);

			Master master3 = new Master();
			master3.setKeyOrder(-1);
			master3.setKeyDescription(SystemConfig.catStrings[3]);
			master3.setKeyCode("13");
			SystemConfig.mastersList.add(master3);
			SystemConfig.mastersList.addAll(masters04);

			Master master4 = new Master();
			master4.setKeyOrder(-1);
			master4.setKeyDescription(SystemConfig.catStrings[4]);
			master4.setKeyCode("14");
			SystemConfig.mastersList.add(master4);
			SystemConfig.mastersList.addAll(masters05);

			Master master5 = new Master();
			master5.setKeyOrder(-1);
			master5.setKeyDescription(SystemConfig.catStrings[5]);
			master5.setKeyCode("15");
			SystemConfig.mastersList.add(master5);
			SystemConfig.mastersList.addAll(masters06);

			Master master6 = new Master();
			master6.setKeyOrder(-1);
			master6.setKeyDescription(SystemConfig.catStrings[6]);
			master6.setKeyCode("16");
			SystemConfig.mastersList.add(master6);
			SystemConfig.mastersList.addAll(masters08);

			Master master7 = new Master();
			master7.setKeyOrder(-1);
			master7.setKeyDescription(SystemConfig.catStrings[7]);
			master7.setKeyCode("17");
			SystemConfig.mastersList.add(master7);
			SystemConfig.mastersList.addAll(masters09);

			Master master8 = new Master();
			master8.setKeyOrder(-1);
			master8.setKeyDescription(SystemConfig.catStrings[8]);
			master8.setKeyCode("18");
			SystemConfig.mastersList.add(master8);
			SystemConfig.mastersList.addAll(masters10);

			Master master9 = new Master();
			master9.setKeyOrder(-1);
			master9.setKeyDescription(SystemConfig.catStrings[9]);
			master9.setKeyCode("20");
			SystemConfig.mastersList.add(master9);
			SystemConfig.mastersList.addAll(masters11);

			Master master10 = new Master();
			master10.setKeyOrder(-1);
			master10.setKeyDescription(SystemConfig.catStrings[10]);
			master10.setKeyCode("21");
			SystemConfig.mastersList.add(master10);
			SystemConfig.mastersList.addAll(masters12);

			SystemConfig.catCodeMap = new HashMap<String, String>();

			// If two entries share a key code, the one later in the list wins, since put
			// overwrites.
			for (Master m : SystemConfig.mastersList) {
				SystemConfig.catCodeMap.put(m.getKeyCode(), m.getKeyDescription());

			}

		}
	}

	/**
	 * 初始化商品名称,商品id,商品名称对照表
	 */
	private void initProNameIDMap() {

		// Slot 0 of productNames and id "0" hold the all-products label, and products fill the
		// slots from 1 on. For example, products p1 "A" and p2 "B" give names [all, A, B] and an
		// id map {"0": all, p1: A, p2: B}. Duplicate names keep the last pid in proNameIDMap.
		List<Product> products = ProductService.getAllProNameByBid(bid);
		SystemConfig.productNames = new String[products.size() + 1];
		SystemConfig.proIDNameMap = new HashMap<String, String>();
		SystemConfig.proNameIDMap = new HashMap<String, String>();
		SystemConfig.productNames[0] = getString(R.string.all_product);
		SystemConfig.proIDNameMap.put("0", SystemConfig.productNames[0]);
		SystemConfig.proNameIDMap.put(SystemConfig.productNames[0], "0");
		int i = 1;
		for (Product product : products) {
			SystemConfig.productNames[i] = product.getProductName();
			SystemConfig.proIDNameMap.put(product.getPid(), SystemConfig.productNames[i]);
			SystemConfig.proNameIDMap.put(SystemConfig.productNames[i],
					product.getPid());
			i++;
		}

	}

	/**
	 * 修改优惠券信息
	 * 
	 * @param view
	 */
	public void modifyInfo(View view) {

		// Unlike setCouponAttr and publishCoupon, this only needs a network connection, not a
		// finished load; the edit screen receives only cid and status.
		if (!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(CouponInfoActivity.this,
					getString(R.string.network_is_error));
			return;
		}
		Intent intent = new Intent(CouponInfoActivity.this, CouponCreate1Activity.class);
		intent.putExtra("cid", cid);
		intent.putExtra("status", status);

		startActivity(intent);
	}

	/**
	 * 修改优惠券发放信息
	 * 
	 * @param view
	 */
	public void setCouponAttr(View view) {

		if (!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(CouponInfoActivity.this,
					getString(R.string.network_is_error));
			return;
		}

		if (!isLoadFinish) {
			AlertMsg.ToastLong(CouponInfoActivity.this,
					getString(R.string.data_not_load_finish));
			return;
		}
		Intent intent = new Intent(CouponInfoActivity.this, CouponAttrActivity.class);
		intent.putExtra("cid", cid);
		intent.putExtra("status", status);
		startActivity(intent);
	}

	/**
	 * 发放优惠券
	 * 
	 * @param view
	 */
	public void publishCoupon(View view) {

		if (!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(CouponInfoActivity.this,
					getString(R.string.network_is_error));
			return;
		}

		/**
		 * 客户端再次验证商家开通状态
		 */
		if (SystemConfig.bizStatus.equals("N")) {
			AlertMsg.ToastLong(CouponInfoActivity.this,
					getString(R.string.biz_has_no_active));
			return;
		}

		/**
		 * 客户端再次验证商家审核状态
		 */
		if (SystemConfig.bizStatus.equals("A")) {
			AlertMsg.ToastLong(CouponInfoActivity.this,
					getString(R.string.biz_is_auditing));
			return;
		}

		if (!isLoadFinish) {
			AlertMsg.ToastLong(CouponInfoActivity.this,
					getString(R.string.data_not_load_finish));
			return;
		}

		// The expiry check uses the day after effectTo, built by adding one calendar day to the
		// parsed date.
		Calendar cal = Calendar.getInstance();
		cal.setTime(DateUtils.parseDateOrToday(coupon.getEffectTo()));
		cal.add(Calendar.DATE, 1);

		if (coupon != null && coupon.getEffectTo() != null
				&& DateUtils.getTimeDiffer(cal.getTime()) < 0) {
			AlertMsg.ToastLong(CouponInfoActivity.this,
					getString(R.string.coupon_is_expiry2));
			return;
		}

		/**
		 * 客户端再次验证商家定位状态
		 */
		if (!SystemConfig.isLoc) {
			AlertMsg.ToastLong(CouponInfoActivity.this,
					getString(R.string.biz_has_no_loc));
			return;
		}

		// The publish screen gets the coupon's counts and take type straight from the loaded
		// coupon, not from the text views.
		Intent intent = new Intent(CouponInfoActivity.this, CouponPublishActivity.class);
		intent.putExtra("cid", cid);
		intent.putExtra("pid", coupon.getPid());
		intent.putExtra("couponName", coupon.getCouponName());
		intent.putExtra("totalNum", coupon.getTotalNum());
		intent.putExtra("confirmNum", coupon.getAttentionNum());
		intent.putExtra("usedNum", coupon.getUsedNum());
		intent.putExtra("reserveNum", coupon.getReserveNum());
		intent.putExtra("takeType", coupon.getTakeType());
		startActivity(intent);
	}

	/**
	 * 返回
	 * 
	 * @param view
	 */
	public void back(View view) {
		finish();
	}

	/**
	 * 设置页面加载状态
	 */
	private void setLoadFinish() {
		// For example, with the coupon and business loaded but the photos still pending, the page
		// stays unloaded and the progress bar stays visible.
		if (isCouponLoadFinish && isPhotoLoadFinish && isBizLoadFinish) {
			isLoadFinish = true;
			progressBar.setVisibility(View.GONE);
		} else {
			isLoadFinish = false;
			progressBar.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Each code field is matched against fixed values and mapped to an entry of a string array; a
	 * code that matches none leaves the view's existing text.
	 */
	private void setCouponView() {
		if (coupon != null) {
			// 设置优惠券类型
			String[] couponTypes = getResources().getStringArray(R.array.couponTypes);
			if ("D".equals(coupon.getCouponType())) {

				couponType.setText(couponTypes[0]);
			}
			if ("V".equals(coupon.getCouponType())) {
				couponType.setText(couponTypes[1]);
			}
			if ("F".equals(coupon.getCouponType())) {
				couponType.setText(couponTypes[2]);
			}
			if ("E".equals(coupon.getCouponType())) {
				couponType.setText(couponTypes[3]);
			}

			if (ValidateUtil.isEmpty(coupon.getPid())) {
				proName.setText(getString(R.string.all_product));
			} else {
				// The product label comes from proIDNameMap, which initProNameIDMap fills; an
				// empty pid shows the all-products label.
				proName.setText(SystemConfig.proIDNameMap.get(coupon.getPid()));
			}
			if (SystemConfig.catCodeMap != null) {
				couponCat.setText(SystemConfig.catCodeMap.get(coupon.getCouponCat()));
			}
			couponName.setText(coupon.getCouponName());
			couponDesc.setText(coupon.getDescription());
			couponValue.setText(coupon.getValue());
			// Non-empty date strings are cut to their first ten characters, so they must be at
			// least that long.
			effectFrom.setText(ValidateUtil.isEmpty(coupon.getEffectFrom()) ? "" : coupon
					.getEffectFrom().substring(0, 10));
			effectTo.setText(ValidateUtil.isEmpty(coupon.getEffectTo()) ? "" : coupon
					.getEffectTo().substring(0, 10));
			totalNum.setText(coupon.getTotalNum() + "");
			confirmNum.setText(coupon.getAttentionNum() + "");
			usedNum.setText(coupon.getUsedNum() + "");

			// Any value below 1 means no per-person limit; for example 0 shows the unlimited text,
			// while 3 shows 3 followed by the unit.
			if (coupon.getEachUsed() < 1) {
				tvEachUsed.setText(getString(R.string.unlimit));
			} else {
				tvEachUsed.setText(coupon.getEachUsed()
						+ getString(R.string.coupon_unit));
			}

			tvOnceUsed.setText(coupon.getOnceUsed() + getString(R.string.coupon_unit));

			// Two rules are appended, numbered after the existing ones: for a detail of
			// "1、a\n2、b", ruleNum is 2, so the new rules are 3 and 4. No line break is inserted
			// before the first of them.
			String rules = coupon.getDetail();
			int ruleNum = getRuleNum(rules);
			rules = rules + (ruleNum + 1) + "、" + getString(R.string.each_used_num)
					+ tvEachUsed.getText().toString() + "\n" + (ruleNum + 2) + "、"
					+ getString(R.string.once_used_num) + tvOnceUsed.getText().toString();
			usageRule.setText(rules);
			specialTip.setText(coupon.getSpecialTip());
			if ("Y".equals(coupon.getIsBook())) {
				tvIsBook.setText(getString(R.string.yes));
			}
			if ("N".equals(coupon.getIsBook())) {
				tvIsBook.setText(getString(R.string.no));
			}

			// 设置领取类型
			String[] takeTypes = getResources().getStringArray(R.array.takeTypes);
			String[] useTypes = getResources().getStringArray(R.array.useTypes);
			if ("TAKE".equals(coupon.getTakeType())) {
				takeType.setText(takeTypes[0]);
			}
			if ("UNTAKE".equals(coupon.getTakeType())) {
				takeType.setText(takeTypes[1]);
			}
			if ("AUTO".equals(coupon.getTakeType())) {
				takeType.setText(takeTypes[2]);
			}

			// 设置使用类型
			if ("USE".equals(coupon.getUseType())) {
				useType.setText(useTypes[0]);
			}
			if ("SHARE".equals(coupon.getUseType())) {
				useType.setText(useTypes[1]);
			}
			if ("BOTH".equals(coupon.getUseType())) {
				useType.setText(useTypes[2]);
			}

			if (!EmatchBizUtil.couponCache.exists()) {
				EmatchBizUtil.couponCache.mkdirs();
			}
			// Only the coupon picture's Uri is fetched here; message 18 stores it in the uri field
			// for toViewPic, and it may be null.
			new Thread(new Runnable() {

				@Override
				public void run() {
					Uri uri = PhotoService.getPhotoById("CBP", cid, "");
					handler.sendMessage(handler.obtainMessage(18, uri));
				}
			}).start();
		}
	}

	/**
	 * 取已有规则中最后一个"、"前的序号
	 */
	private int getRuleNum(String rules) {
		int ruleNum = 0;
		if (!ValidateUtil.isEmpty(rules)) {
			// The number is the text from the start of its line up to the last "、". So "1、a\n2、b"
			// yields 2 and "12、" yields 12; text with no "、" gives an empty number, and 0.
			int mark = rules.lastIndexOf("、");
			String num = rules.substring(rules.lastIndexOf("\n", mark) + 1, Math.max(mark, 0));
			// A line whose text before the last "、" is not a whole number, such as "note、", leaves
			// the result at 0.
			if (ValidateUtil.isInteger(num)) {
				ruleNum = Integer.valueOf(num);
			}
		}
		return ruleNum;
	}

	/**
	 * Message codes: 3 no data or timeout, 11 coupon loaded, 18 coupon picture Uri, 19 open copied
	 * image, 20 no image, 22 request error, 40 photo list fetched, 41 one image Uri, 43 business
	 * status fetched, 61 upload finished, 62 photo count.
	 */
	Handler handler = new Handler() {
		// The handler is created while the activity is being built on the main thread, so every
		// case below runs on the main thread and may touch views.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 11:

				setCouponView();
				isCouponLoadFinish = true;
				setLoadFinish();
				break;

			case 43:
				isBizLoadFinish = true;
				setLoadFinish();
				break;

			// Only the spinner and dialog are cleared; no load flag is set, so the gated actions
			// stay blocked.
			case 3:
				if (pd != null) {
					pd.dismiss();
				}
				progressBar.setVisibility(View.GONE);
				AlertMsg.ToastLong(CouponInfoActivity.this,
						getString(R.string.link_server_timeout));
				break;

			case 22:
				progressBar.setVisibility(View.GONE);
				AlertMsg.ToastLong(CouponInfoActivity.this,
						getString(R.string.link_server_error));
				break;

			case 40:

				// A null photo list (failed request) loads like an empty one: the default picture
				// is shown and counted, so the screen still reaches the loaded state.
				loadPhotos();
				break;

			case 41:

				Uri photoUri = (Uri) msg.obj;
				// Each message raises loadAdIndex and, through showPhotoVewpager, adds one view to
				// photoList. The photos therefore count as loaded from the first image that
				// arrives. loadAdIndex is never reset, so it keeps counting across reloads.
				loadAdIndex++;
				uriList.add(photoUri);
				showPhotoVewpager(photoUri);
				if (loadAdIndex >= photoList.size()) {
					isPhotoLoadFinish = true;
					setLoadFinish();
				}

				break;

			case 18: // 优惠券图片，查看大图时使用
				uri = (Uri) msg.obj;
				break;

			case 20:
				if (pd != null) {
					pd.dismiss();
				}
				AlertMsg.ToastLong(CouponInfoActivity.this,
						getString(R.string.pic_has_no));
				break;

			case 19:
				Uri picUri = (Uri) msg.obj;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(picUri, "image/*");
				startActivity(intent);
				if (pd != null) {
					pd.dismiss();
				}
				break;

			case 61:

				uploadEnd();

				break;

			case 62:

				countCouponPhoto.setVisibility(View.VISIBLE);
				// msg.obj is turned into text and parsed; a count of 0 hides the badge, while any
				// other count shows it.
				int count = Integer.parseInt((msg.obj + ""));
				if (count == 0) {
					countCouponPhoto.setVisibility(View.GONE);
				}
				countCouponPhoto.setText(count + "");
				break;
			}

		};
	};

	@Override
	protected void onPause() {
		super.onPause();
		// SystemConfig.handler points at this handler only between onResume and onPause.
		SystemConfig.handler = null;
	}

	@Override
	protected void onResume() {
		// bid is read again on every resume, so a change of login user is picked up before any
		// reload.
		bid = shared.getString("loginUserId", null);
		super.onResume();
		SystemConfig.handler = handler;

		// 上传图片标识，true为上传完毕
		uploadFlag = shared.getBoolean("uploadImageFlag", true);
		if (!uploadFlag) {
			uploadCouponImage.setVisibility(View.VISIBLE);
		}

		int freshFlag = shared.getInt("refreshFlag", 0);
		// A value of 1 starts a full reload. setNoFrash does not clear this key, so "refreshFlag"
		// stays 1 after the reload.
		if (freshFlag == 1) {
			getCouponInfo();
			setNoFrash();
		}

		// When publishSucess is set, refreshFlag becomes 1 after the check above, so the reload
		// happens on the next resume, not on this one.
		if (publishSucess) {
			setRefreshTrue();
		}

	}

	private void setRefreshTrue() {
		SharedPreferences.Editor editor = shared.edit();
		editor.putInt("refreshFlag", 1);
		editor.commit();
	}

	/**
	 * 加载优惠券图片
	 */
	private void loadPhotos() {
		// There are eight dot views, one per photo, so at most eight photos can be shown.
		dots = new ArrayList<View>();
		dots.add(findViewById(R.id.dot1));
		dots.add(findViewById(R.id.dot2));
		dots.add(findViewById(R.id.dot3));
		dots.add(findViewById(R.id.dot4));
		dots.add(findViewById(R.id.dot5));
		dots.add(findViewById(R.id.dot6));
		dots.add(findViewById(R.id.dot7));
		dots.add(findViewById(R.id.dot8));

		photoList = new ArrayList<ImageView>();
		uriList = new ArrayList<Uri>();

		// A null or empty list shows the bundled default drawable, posted straight as message 41.
		// Its Uri is built from the resource's package, type and entry names.
		if (photos != null && photos.size() > 0) {

			for (int i = 0; i < photos.size(); i++) {
				dots.get(i).setVisibility(View.VISIBLE);
			}
			// A single worker downloads the photos in list order and posts each non-null Uri as
			// message 41. Photos whose Uri is null are skipped; if all of them are null, no
			// message arrives and the photo flag stays false.
			new Thread() {
				@Override
				public void run() {
					for (CouponPhoto photo : photos) {
						Uri uri = PhotoService.getPhotoByPtr("CBP", photo.getCid(),
								photo.getCpid(), photo.getPhotoPtr(),
								photo.getPicModTime());
						if (uri != null) {
							handler.sendMessage(handler
									.obtainMessage(41, uri));
						}
					}
				}
			}.start();
		} else {
			Resources r = getResources();
			Uri uri = Uri.parse("android.resource://" + r.getResourcePackageName(R.drawable.moren)
			        + "/" + r.getResourceTypeName(R.drawable.moren) + "/"
			        + r.getResourceEntryName(R.drawable.moren));
			handler.sendMessage(handler
					.obtainMessage(41, uri));

		}

	}

	/**
	 * 显示优惠券图片
	 * 
	 * @param uri
	 */
	private void showPhotoVewpager(Uri uri) {
		// Each call adds one view and builds a new adapter over the whole photoList, so the pager
		// always shows every image received so far.
		ImageView imageView = new ImageView(getApplicationContext());
		imageView.setImageURI(uri);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		photoList.add(imageView);
		photoFrameLayout.setVisibility(View.VISIBLE);

		photoViewPager = (ViewPager) findViewById(R.id.photoViewPager);
		photoAdapter = new ProductPhotoAdapter(photoList);
		photoViewPager.setAdapter(photoAdapter);
		initPhotoViewEvent();

	}

	/**
	 * 图片轮播处理
	 */
	private void initPhotoViewEvent() {

		// At first only the first image is clickable; onPageSelected adds a listener to each page
		// as it is selected.
		photoList.get(0).setOnClickListener(new PhotoOnclickListener());
		photoViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// oldPosition初始为0，启动程序显示的图片为第一页
			int oldPosition = 0;

			@Override
			public void onPageSelected(int position) {
				dots.get(position).setBackgroundResource(R.drawable.dot_focused);
				dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
				oldPosition = position;
				currrentItem = position;
				// loadAdIndex is still 0 only if no image has arrived yet; otherwise the selected
				// page gets the listener.
				if (loadAdIndex == 0) {
					photoList.get(0)
							.setOnClickListener(new PhotoOnclickListener());
				} else {
					photoList.get(currrentItem).setOnClickListener(
							new PhotoOnclickListener());
				}

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int position) {
			}
		});
	}

	private class PhotoOnclickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Opens the coupon's photo screen; only cid is passed.
			Intent intent = new Intent(CouponInfoActivity.this, CouponPhotosActivity.class);
			intent.putExtra("cid", cid);
			startActivity(intent);
		}

	}

	/**
	 * 图片上传完毕
	 */
	private void uploadEnd() {
		// Runs on message 61: the indicator is hidden and the photo list is fetched again, so
		// message 40 lets loadPhotos rebuild the carousel. The other load flags are left as they
		// are.
		uploadCouponImage.setVisibility(View.GONE);

		currrentItem = 0;
		new Thread(new Runnable() {

			@Override
			public void run() {
				photos = PhotoService
						.getPhotosByIdCoupon(cid, "1", CouponInfoActivity.this);
				handler.sendEmptyMessage(40);
			}
		}).start();

	}

}
