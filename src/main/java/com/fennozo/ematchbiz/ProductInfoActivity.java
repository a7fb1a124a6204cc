/*
 * Shows one product's details and a swipeable strip of its photos, and lets the merchant publish,
 * edit, view attributes or open the photo screen. onCreate reads the pid, status and needPublish
 * extras, then getProductInfo starts two worker threads: one fetches the Product and posts code
 * 11, the other fetches the photo list and posts 40, which starts per-photo downloads that each
 * post 41. The handler applies those results on the main thread, filling views and growing the
 * ViewPager one image at a time. setLoadFinish combines the two finish flags into isLoadFinish,
 * which the button handlers check, and the "ematch_shared" preferences carry refresh and upload
 * flags.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.fennozo.ematchbiz.model.Product;
import com.fennozo.ematchbiz.model.ProductPhoto;
import com.fennozo.ematchbiz.service.ProductService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.FileUtil;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.SystemConfig;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 商品信息页面
 */
public class ProductInfoActivity extends Activity {

	// 产品信息
	private TextView effectFrom;
	private TextView effectTo;
	private TextView productPrice;
	private TextView productNum;
	private TextView productDesc;
	private TextView productName;
	private Button modiBtn;
	private Button saveBtn;
	private TextView editPhoto;
	private ImageView uploadImage;
	private TextView countPhoto;

	private TextView serviceCat;

	private ProgressBar progressBar;

	private FrameLayout photoFrameLayout;
	private ViewPager photoViewPager;
	private ProductPhotoAdapter photoAdapter;
	private String status;

	private Product product;
	/**
	 * Read from the "uploadImageFlag" preference on every onResume, defaulting to true; false
	 * makes the upload indicator visible until uploadEnd hides it.
	 */
	private Boolean uploadFlag;
	private SharedPreferences shared;

	/**
	 * isLoadFinish is true only once both the product data (isProductLoadFinish) and the photos
	 * (isPhotoLoadFinish) have arrived; buttons that need loaded data check it first.
	 */
	private boolean isLoadFinish = false;
	private boolean isProductLoadFinish = false;
	private boolean isPhotoLoadFinish = false;

	private Uri uri;
	private String pid;
	private ProgressDialog pd;

	private List<ProductPhoto> photos;

	/**
	 * Assigned in onCreate and not cleared by this class.
	 */
	public static ProductInfoActivity instance;
	/**
	 * Index of the selected photo page; reset to 0 before each photo reload and updated by
	 * onPageSelected.
	 */
	private int currrentItem = 0;
	private boolean needPublish = false;

	private ArrayList<View> dots;
	private ArrayList<ImageView> photoList;
	private ArrayList<Uri> uriList;
	/**
	 * Counts handled code-41 messages; compared with photoList's size to decide when the photo
	 * side counts as loaded.
	 */
	private int loadAdIndex = 0;

	/**
	 * Built on the main thread when the activity is constructed, so worker threads hand results
	 * back through these message codes and every view change happens here; onResume also publishes
	 * it as SystemConfig.handler.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Code 3 means the server returned nothing, for the product lookup or for publishing,
			// so any progress dialog and the spinner are cleared before the timeout toast.
			case 3:
				if (pd != null) {
					pd.dismiss();
				}
				progressBar.setVisibility(View.GONE);
				AlertMsg.ToastLong(ProductInfoActivity.this,
						getString(R.string.link_server_timeout));
				break;
			case 11:// 产品信息加载完成
				setProductView();
				isProductLoadFinish = true;
				setLoadFinish();
				break;
			case 19: // 查看图片
				// Code 19 carries the Uri of the temp copy made in toViewPic and hands it to an
				// external image viewer.
				Uri picUri = (Uri) msg.obj;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(picUri, "image/*");
				ProductInfoActivity.this.startActivity(intent);
				if (pd != null) {
					pd.dismiss();
				}
				break;
			case 20:
				if (pd != null) {
					pd.dismiss();
				}
				AlertMsg.ToastLong(ProductInfoActivity.this,
						getString(R.string.pic_has_no));
				break;
			case 22:
				progressBar.setVisibility(View.GONE);
				AlertMsg.ToastLong(ProductInfoActivity.this,
						getString(R.string.link_server_error));
				break;
			case 40: // 加载商品图片
				if (photos != null) {
					loadProductPhotos();
				}
				break;
			case 41: // 循环显示商品图片
				// Code 41 carries one image Uri, either a downloaded photo or the default
				// drawable; each adds a page and a uriList entry in arrival order, so uriList
				// index i matches pager page i when toViewPic reads it.
				Uri uri = (Uri) msg.obj;
				loadAdIndex++;
				uriList.add(uri);
				showProductPhotoVewpager(uri);
				if (loadAdIndex >= photoList.size()) {
					isPhotoLoadFinish = true;
					setLoadFinish();
				}
				break;
			case 44: // 发布后返回
				// Code 44 carries the service reply; only the exact string "success" counts, after
				// which Product1Activity.status becomes NEW, refreshFlag is raised and the page
				// closes.
				String res = (String) msg.obj;
				if (pd != null) {
					pd.dismiss();
				}
				if ("success".equals(res)) {
					AlertMsg.ToastShort(ProductInfoActivity.this, "发布成功，等待系统审核...");
					Product1Activity.status = "NEW";
					setRefreshTrue();
					finish();
				} else {
					AlertMsg.ToastShort(ProductInfoActivity.this, "发布失败!");
				}
				break;
			// Codes 61 and 62 are not posted in this class; they arrive through
			// SystemConfig.handler while the page is resumed. 61 ends an upload by reloading the
			// photos.
			case 61:
				uploadEnd();
				break;
			case 62:
				countPhoto.setVisibility(View.VISIBLE);
				// msg.obj is turned into text before parsing, so an Integer or a String count both
				// work; 0 hides the badge, any other value shows it.
				int count = Integer.parseInt("" + msg.obj);
				if (count == 0) {
					countPhoto.setVisibility(View.GONE);
				}
				countPhoto.setText(count + "");
				break;
			default:
				break;
			}
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product_info);
		setView();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			pid = bundle.getString("pid");
			status = bundle.getString("status");
			needPublish = bundle.getBoolean("needPublish");
		}
		getStatusView();
		getProductInfo();
		instance = this;
		// A productRefresh value of 1 is consumed by resetting it to 0, since getProductInfo above
		// has just started a fresh load.
		int freshFlag = shared.getInt("productRefresh", 0);
		if (freshFlag == 1) {
			setNoFrash();
		}
	}

	/**
	 * 页面暂停时将handler制空，
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Cleared so SystemConfig.handler no longer points at this page while it is paused.
		SystemConfig.handler = null;
	}

	/**
	 * 根据产品状态不同控制相应的View
	 */
	private void getStatusView() {
		// Checks run in order and later ones win: with needPublish false and status OPEN, save is
		// first hidden and then shown again; NEW or ACTIVE hides modify, and COMPLETE relabels it.
		editPhoto.setVisibility(View.VISIBLE);
		// 首次发布界面时View显示
		if (!needPublish) {
			saveBtn.setVisibility(View.GONE);
		}
		if ("OPEN".equals(status)) { // 未发布
			saveBtn.setVisibility(View.VISIBLE);
		}
		if ("NEW".equals(status) || "ACTIVE".equals(status)) { // 待审核或已审核
			modiBtn.setVisibility(View.GONE);
		}
		if ("COMPLETE".equals(status)) { // 审核不通过
			modiBtn.setText("重新提交");
		}
	}

	// 设置刷新字段
	private void setNoFrash() {
		SharedPreferences.Editor editor = shared.edit();
		editor.putInt("productRefresh", 0);
		editor.commit();
	}

	/**
	 * 页面恢复,重新设置handler,对图片上传的标记进行设置，刷新字段的设置
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SystemConfig.handler = handler;
		// A refreshFlag of 1 reloads product and photos; setNoFrash then resets the productRefresh
		// key, not refreshFlag.
		int freshFlag = shared.getInt("refreshFlag", 0);
		uploadFlag = shared.getBoolean("uploadImageFlag", true);
		if (!uploadFlag) {
			uploadImage.setVisibility(View.VISIBLE);
		}
		if (freshFlag == 1) {// 页面刷新标记
			getProductInfo();
			setNoFrash();
		}

	}

	/**
	 * 页面控件设置
	 */
	private void setView() {
		photoFrameLayout = (FrameLayout) findViewById(R.id.photoFrameLayout);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The photo frame height keeps a 390:260 ratio to screen width; a 1080 px wide screen
		// gives 1080 * 260 / 390 = 720 px.
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, dm.widthPixels * 260 / 390);
		photoFrameLayout.setLayoutParams(linearParams);

		effectFrom = (TextView) findViewById(R.id.effectFrom1);
		effectTo = (TextView) findViewById(R.id.effectTo1);
		productPrice = (TextView) findViewById(R.id.productPrice1);
		productNum = (TextView) findViewById(R.id.productNum1);
		productDesc = (TextView) findViewById(R.id.productDesc1);
		productName = (TextView) findViewById(R.id.productName1);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		saveBtn = (Button) findViewById(R.id.save);
		modiBtn = (Button) findViewById(R.id.modi_info);
		editPhoto = (TextView) findViewById(R.id.editPhoto);
		uploadImage = (ImageView) findViewById(R.id.uploadImage);
		countPhoto = (TextView) findViewById(R.id.countPhoto);
		serviceCat = (TextView) findViewById(R.id.tvServiceCat);
		// Must be set here, before onCreate reads productRefresh from it.
		shared = super.getSharedPreferences("ematch_shared", Context.MODE_PRIVATE);
	}

	public void toViewPic(View v) {
		if (!isLoadFinish) {
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
			return;
		}
		// 当前页的商品图片；没有商品图片时（显示默认图片）为null
		uri = ValidateUtil.isEmpty(photos) ? null : uriList.get(photoViewPager.getCurrentItem());
		pd = ProgressDialog.show(ProductInfoActivity.this, null,
				getString(R.string.pic_is_loading), true, false);
		new Thread() {
			public void run() {
				// Runs off the main thread because it creates or clears the temp directory and
				// copies files.
				if (!EmatchBizUtil.picTempCache.exists()) {
					EmatchBizUtil.picTempCache.mkdirs();
				} else {
					FileUtil.deleteDirectory(EmatchBizUtil.picTempCache, null);
				}
				if (uri != null) {
					File sourcePicFile = new File(uri.getPath());
					File temPicFile = new File(EmatchBizUtil.picTempCache,
							"picTemp.png");
					if (!temPicFile.exists()) {
						try {
							temPicFile.createNewFile();
						} catch (IOException e) {

						}
					}
					// The viewer receives the Uri of picTemp.png, not of the cached source file.
					FileUtil.copyFile(sourcePicFile, temPicFile);
					Uri tempUri = Uri.fromFile(temPicFile);
					handler.sendMessage(handler.obtainMessage(19, tempUri));
				} else {
					handler.sendMessage(handler.obtainMessage(20, null));
				}
			};
		}.start();
	}

	/**
	 * 根据商品ID获取商品信息
	 */
	public void getProductInfo() {
		// Product and photos load on independent threads, so codes 11 and 40 can arrive in either
		// order; isLoadFinish turns true only after both flags are set.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!ValidateUtil.isEmpty(pid)) {
						product = ProductService.getProductByPid(pid);
						// A null product maps to code 3; an empty pid or any exception maps to 22.
						if (product == null) { // 读取失败
							handler.sendMessage(handler.obtainMessage(3, null));
						} else {
							handler.sendMessage(handler.obtainMessage(11, null));
						}
					} else {
						handler.sendEmptyMessage(22);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(22);
				}
			}
		}).start();

		currrentItem = 0;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// photos is written here and read on the main thread once code 40 arrives; a null
				// result makes code 40 do nothing.
				photos = ProductService.getProductPhotosByPid2(pid, true, ProductInfoActivity.this);
				handler.sendEmptyMessage(40);
			}
		}).start();
	};

	/**
	 * 将待发布状态改为已发布
	 */
	public void publishProduct(View view) {
		// Sets the status to NEW on the server; a null reply becomes code 3, anything else goes to
		// code 44 for the success check.
		pd = ProgressDialog.show(ProductInfoActivity.this, null, "正在发布...",
				true, false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String res = ProductService.updateProductStatus(pid,
						"NEW");
				if (res == null) {
					handler.sendEmptyMessage(3);
				} else {
					handler.sendMessage(handler.obtainMessage(44, res));
				}
			}
		}).start();
	}

	/**
	 * 修改产品信息
	 */
	public void modifyInfo(View view) {
		// Network is checked before load state, so an offline user sees the network message first.
		if (!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
			return;
		}
		if (!isLoadFinish) {
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
			return;
		}
		Intent intent = new Intent(this, ProductAdd1Activity.class);
		intent.putExtra("pid", pid);
		intent.putExtra("status", status);
		startActivity(intent);
	}

	/**
	 * 查看产品属性
	 */
	public void viewProductAttr(View view) {
		if (!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
			return;
		}
		if (!isLoadFinish) {
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
			return;
		}
		Intent intent = new Intent(this, ProductAttrActivity.class);
		intent.putExtra("pid", pid);
		intent.putExtra("status", status);
		startActivity(intent);
	}

	public void back(View view) {
		finish();
	}

	/**
	 * Raises refreshFlag so a screen that checks it on resume reloads, as onResume here does.
	 */
	private void setRefreshTrue() {
		SharedPreferences.Editor editor = shared.edit();
		editor.putInt("refreshFlag", 1);
		editor.commit();
	}

	/**
	 * 判断页面数据是否加载完毕
	 */
	private void setLoadFinish() {
		// Called after each half finishes; until both flags are true the spinner is forced visible
		// again.
		if (isProductLoadFinish && isPhotoLoadFinish) {
			isLoadFinish = true;
			progressBar.setVisibility(View.GONE);
		} else {
			isLoadFinish = false;
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	private void setProductView() {
		if (product != null) {
			productName.setText(product.getProductName());
			// Keeps the first ten characters of a non-empty date string; an empty value shows
			// blank.
			effectFrom
					.setText(ValidateUtil.isEmpty(product.getEffectFrom()) ? ""
							: product.getEffectFrom().substring(0, 10));
			productDesc.setText(product.getProductDesc());
			effectTo.setText(ValidateUtil.isEmpty(product.getEffectTo()) ? ""
					: product.getEffectTo().substring(0, 10));
			productDesc.setText(product.getProductDesc());
			productPrice.setText(product.getPrice() + "");
			productNum.setText(product.getTotalNum() + "");
			// The category label comes from the code map once it is loaded; otherwise the view
			// keeps its layout text.
			if (SystemConfig.catCodeMap != null) {
				serviceCat.setText(SystemConfig.catCodeMap.get(product
						.getProductCat()));
			}
			if (!EmatchBizUtil.productCache.exists()) {
				EmatchBizUtil.productCache.mkdirs();
			}
		}
	}

	/**
	 * 加载商品图片
	 */
	private void loadProductPhotos() {
		/**
		 * 初始化轮播图片的点的集合
		 */
		dots = new ArrayList<View>();
		// Eight indicator dots are taken from the layout, one per photo index.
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
		/**
		 * 显示图片所对应的点
		 */
		for (int i = 0; i < photos.size(); i++) {
			dots.get(i).setVisibility(View.VISIBLE);
		}
		// With no photos, the bundled default drawable goes through the same message 41 path, so
		// isPhotoLoadFinish still becomes true.
		if (photos == null || photos.size() <= 0) { // 没有所属图片,显示默认图片
			Resources resources = this.getResources();
			Uri imageUri = Uri.parse("android.resource://"
					+ resources.getResourcePackageName(R.drawable.moren) + "/"
					+ resources.getResourceTypeName(R.drawable.moren) + "/"
					+ resources.getResourceEntryName(R.drawable.moren));
			handler.sendMessage(handler.obtainMessage(41, imageUri));
		} else {
			new Thread() {
				public void run() {
					// Downloads run in list order on one thread; a photo whose Uri comes back null
					// posts nothing and gets no page.
					for (ProductPhoto photo : photos) {
						Uri uri = ProductService.getProductPhotoByPpid(
								photo.getPid(), photo.getPpid(),
								photo.getPhotoPtr(), photo.getPicModTime());

						if (uri != null) {

							handler.sendMessage(handler.obtainMessage(41, uri));
						}
					}
				}
			}.start();
		}
	}

	/**
	 * 显示轮播图
	 */
	private void showProductPhotoVewpager(Uri uri) {
		// Each added image rebuilds the adapter over the whole photoList and reattaches the
		// listeners.
		ImageView img = new ImageView(
				ProductInfoActivity.this.getApplicationContext());
		img.setImageURI(uri);
		img.setScaleType(ImageView.ScaleType.FIT_XY);
		photoList.add(img);
		photoFrameLayout.setVisibility(View.VISIBLE);
		photoViewPager = (ViewPager) findViewById(R.id.photoViewPager);
		photoAdapter = new ProductPhotoAdapter(photoList);
		photoViewPager.setAdapter(photoAdapter);
		initPhotoViewEvent();
	}

	/**
	 * 轮播图触发事件
	 */
	private void initPhotoViewEvent() {
		// 点击事件
		photoList.get(0).setOnClickListener(new PhotoOnclickListener());

		// 滑动事件
		photoViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Tracks the previous page so its dot can be reset; it starts at 0 each time the
			// listener is replaced.
			int oldPosition = 0;

			@Override
			public void onPageSelected(int position) {
				dots.get(position).setBackgroundResource(R.drawable.dot_focused);
				dots.get(oldPosition).setBackgroundResource(
						R.drawable.dot_normal);
				oldPosition = position;
				currrentItem = position;
				// Before any code 41 has arrived, page 0 keeps the listener; otherwise the
				// selected page's view gets one, replacing any earlier listener on it.
				if (loadAdIndex == 0) {
					photoList.get(0).setOnClickListener(
							new PhotoOnclickListener());
				} else {
					photoList.get(currrentItem).setOnClickListener(
							new PhotoOnclickListener());
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * 图片点击事件监听类
	 */
	private class PhotoOnclickListener implements View.OnClickListener {
		/**
		 * Opens the full photo screen for this product whichever page was tapped.
		 */
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ProductInfoActivity.this,
					ProductPhotosActivity.class);
			intent.putExtra("pid", pid);
			startActivity(intent);
		}
	}

	/**
	 * Opens the same photo screen without waiting for data to finish loading.
	 */
	public void openProductPhotos(View v) {
		Intent intent = new Intent(this, ProductPhotosActivity.class);
		intent.putExtra("pid", pid);
		startActivity(intent);
	}

	private void uploadEnd() {
		uploadImage.setVisibility(View.GONE);
		/**
		 * 重新加载图片
		 */
		currrentItem = 0;
		// Refetches the photo list as getProductInfo's second thread does, ending in code 40,
		// which rebuilds dots, photoList and uriList.
		new Thread(new Runnable() {
			@Override
			public void run() {
				photos = ProductService.getProductPhotosByPid2(pid, true, ProductInfoActivity.this);
				handler.sendEmptyMessage(40);
			}
		}).start();
	}
}
