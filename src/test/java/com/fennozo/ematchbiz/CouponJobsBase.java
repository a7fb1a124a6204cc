package com.fennozo.ematchbiz;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.CouponMethods;

import com.chainway.decoder.BASE64Encoder;
import com.fennozo.ematchbiz.model.Coupon;
import com.fennozo.ematchbiz.model.CouponPhoto;
import com.fennozo.ematchbiz.model.Product;
import com.fennozo.ematchbiz.service.CouponService;
import com.fennozo.ematchbiz.service.PhotoService;
import com.fennozo.ematchbiz.service.ProductService;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.FileUtil;
import com.fennozo.ematchbiz.util.ImageTool;
import com.fennozo.ematchbiz.util.SystemConfig;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The coupon screens' tests (J25-J34): each starts as a freshly started app would, with the coupon helpers. */
public abstract class CouponJobsBase extends AppTestBase {

	/**
	 * Robolectric's showDialog only asks onCreateDialog(int); Android asks onCreateDialog(int, Bundle), which
	 * CouponAttrActivity and CouponActivity override (publicly).
	 */
	@Implements(Activity.class)
	public static class DialogArgsActivity extends ShadowActivity {
		@RealObject
		private Activity real;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			Dialog d;
			try {
				d = (Dialog) real.getClass().getMethod("onCreateDialog", int.class, Bundle.class).invoke(real, id, args);
			} catch (ReflectiveOperationException e) {
				return super.showDialog(id, args);
			}
			try {
				real.getClass().getMethod("onPrepareDialog", int.class, Dialog.class).invoke(real, id, d);
			} catch (ReflectiveOperationException e) {
				// not overridden
			}
			d.show();
			return true;
		}
	}

	@Before
	public void freshApp() {
		// process-wide state the app keeps across screens, as a new process has it
		SystemConfig.productNames = null;
		SystemConfig.proNameIDMap = null;
		SystemConfig.proIDNameMap = null;
		SystemConfig.handler = null;
		SystemConfig.mastersList = null;
		SystemConfig.catCodeMap = null;
		Coupon1Activity.status = "ACTIVE";
		CouponCreate1Activity.templateCoupon = null;
		CouponInfoActivity.publishSucess = false;
		FileUtil.deleteDirectory(EmatchBizUtil.baseCache, null);
	}

	protected static String day(int fromToday) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + fromToday * 86400000L));
	}

	/** An unpublished (OPEN) coupon of the business, added through the app's own service; returns its cid. */
	protected static String addCoupon(String bid, String name, int total, String pid, String takeType) {
		Coupon c = new Coupon();
		c.setBid(Integer.parseInt(bid));
		c.setPid(pid);
		c.setCouponType("V");
		c.setValue("5");
		c.setCouponName(name);
		c.setDescription(name + "说明");
		c.setDetail("");
		c.setEffectFrom(day(-1));
		c.setEffectTo(day(30));
		c.setTotalNum(total);
		c.setIsBook("N");
		c.setEachUsed(-1);
		c.setOnceUsed(1);
		c.setTakeType(takeType);
		c.setUseType("BOTH");
		String res = CouponService.addCoupon(CouponService.genAddCouponXml(c));
		return res.split("`")[1];
	}

	/** A product of the business with this stock, added through the app's own service; returns its pid. */
	protected static String addProduct(String bid, String name, int stock) {
		Product p = new Product();
		p.setBid(Long.parseLong(bid));
		p.setProductName(name);
		p.setProductDesc(name);
		p.setTotalNum(stock);
		return ProductService.addProduct(ProductService.genAddProductXml(p));
	}

	/** An album photo of the coupon (a small PNG of this colour), added through the app's own photo service. */
	protected static void addAlbumPhoto(String bid, String cid, int color) {
		Bitmap bmp = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		CouponPhoto ph = new CouponPhoto();
		ph.setCid(cid);
		ph.setIndex(1);
		ph.setPhotoBuff(new BASE64Encoder().encodeBuffer(ImageTool.convertBitmap2Bytes(bmp)));
		ph.setOperaFlag("A");
		PhotoService.addPhotos("CPS", CouponService.genAddCouponPhotosXml(bid, Collections.singletonList(ph)));
	}

	/** Publishes n of the coupon and lets the stand-in's review take it online (ACTIVE). */
	protected String online(String cid, int n) {
		CouponService.publishCoupon(cid, n, 0);
		CouponMethods.review(backend, cid, "ACTIVE");
		return cid;
	}

	protected static int rows(Activity a, int listId) {
		ListView list = (ListView) a.findViewById(listId);
		ListAdapter ad = list.getAdapter();
		return ad == null ? 0 : ad.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Clicks the shown view whose text is this (buttons that have no id). */
	protected static void clickText(Activity a, String label) {
		View v = find(a.getWindow().getDecorView(), label);
		assertNotNull(label, v);
		v.performClick();
	}

	private static View find(View v, String label) {
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString()) && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), label);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** Picks a date (yyyy-MM-dd) in the date dialog the button opens. */
	protected static void pickDate(Activity a, int buttonId, String date) {
		a.findViewById(buttonId).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		String[] f = date.split("-");
		d.updateDate(Integer.parseInt(f[0]), Integer.parseInt(f[1]) - 1, Integer.parseInt(f[2]));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps an item of the list dialog now shown. */
	protected static void chooseItem(int index) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
