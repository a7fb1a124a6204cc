/*
 * Shared setup and helpers for the coupon screen tests. Before each test it clears the static
 * state and the cache directory that the app keeps for its whole process, so no test sees what an
 * earlier one loaded. The helpers create records through the app's own service classes and edit
 * stored records in backend.store directly. They also drive lists, dialogs and started intents the
 * way a user would.
 */
package com.fennozo.ematchbiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The coupon screens' tests (J25-J34): each starts as a freshly started app would, with the coupon helpers. */
public abstract class CouponJobsBase extends AppTestBase {

	/**
	 * Robolectric runs every test in one JVM. Without this reset, these static fields would carry
	 * catalogues, handlers and screen state from one test into the next.
	 */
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
		// Cached files from earlier tests are removed too, so lists and pictures are fetched anew.
		FileUtil.deleteDirectory(EmatchBizUtil.baseCache, null);
	}

	protected static String day(int fromToday) {
		// The day count is multiplied as a long because 30 days is 2,592,000,000 ms, beyond the
		// int maximum of 2,147,483,647.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + fromToday * 86400000L));
	}

	/** An unpublished (OPEN) voucher of 5 for all products, added through the app's own service; returns its cid. */
	protected static String addCoupon(String bid, String name, int total) {
		Coupon c = new Coupon();
		c.setBid(Integer.parseInt(bid));
		c.setCouponType("V");
		c.setValue("5");
		c.setCouponName(name);
		c.setEffectFrom(day(-1));
		c.setEffectTo(day(30));
		c.setTotalNum(total);
		c.setIsBook("N");
		// eachUsed -1 is shown as no per-person limit and onceUsed 1 as one per use, as the detail
		// screen tests expect.
		c.setEachUsed(-1);
		c.setOnceUsed(1);
		c.setTakeType("UNTAKE");
		c.setUseType("BOTH");
		// The service answers a backtick-separated string whose second field is the new coupon's
		// cid.
		return CouponService.addCoupon(CouponService.genAddCouponXml(c)).split("`")[1];
	}

	/** The stored coupon, changed where the pairs say (fields the form has no quick way to set). */
	protected Map<String, String> coupon(String cid, String... pairs) {
		Map<String, String> c = backend.store.get("coupons", cid);
		// The record is changed in place, so the screens read the new values. An unpaired last
		// argument is ignored, and with no pairs the record is returned as it is.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			c.put(pairs[i], pairs[i + 1]);
		}
		return c;
	}

	/** A product of the business with this stock, added through the app's own service; returns its pid. */
	protected static String addProduct(String bid, String name, int stock) {
		Product p = new Product();
		p.setBid(Long.parseLong(bid));
		p.setProductName(name);
		p.setTotalNum(stock);
		return ProductService.addProduct(ProductService.genAddProductXml(p));
	}

	/** An album photo of the coupon (a small PNG of this colour), added through the app's own photo service. */
	protected static void addAlbumPhoto(String bid, String cid, int color) {
		// An 8 by 6 bitmap filled with one colour keeps the upload small.
		Bitmap bmp = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		CouponPhoto ph = new CouponPhoto();
		ph.setCid(cid);
		ph.setPhotoBuff(new BASE64Encoder().encodeBuffer(ImageTool.convertBitmap2Bytes(bmp)));
		ph.setOperaFlag("A");
		PhotoService.addPhotos("CPS", CouponService.genAddCouponPhotosXml(bid, Collections.singletonList(ph)));
	}

	/** Publishes n of the coupon and lets the stand-in's review take it online (ACTIVE). */
	protected String online(String cid, int n) {
		// Publishing leaves the coupon waiting for review. The review call then sets it ACTIVE
		// directly in the backend.
		CouponService.publishCoupon(cid, n, 0);
		CouponMethods.review(backend, cid, "ACTIVE");
		return cid;
	}

	/** The values of these fields of a stored record, joined by spaces. */
	protected static String fields(Map<String, String> m, String... keys) {
		List<String> out = new ArrayList<String>();
		for (String k : keys) {
			// A missing key gives the word null in the joined text.
			out.add(m.get(k));
		}
		return String.join(" ", out);
	}

	protected static int rows(Activity a, int listId) {
		ListView list = (ListView) a.findViewById(listId);
		ListAdapter ad = list.getAdapter();
		// Header and footer views, such as the loading footer, are left out of the count. A list
		// with no adapter yet counts as empty.
		return ad == null ? 0 : ad.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	protected static String rowName(Activity a, int listId, int position) {
		// The position is a list position, so in a list with a header the first coupon is at 1.
		return ((Coupon) ((ListView) a.findViewById(listId)).getItemAtPosition(position)).getCouponName();
	}

	/** Builds and starts the screen the activity has just started (unlike AppTestBase.next, of any type). */
	protected static <T extends Activity> T next(Activity from, Class<T> screen) {
		// The started intent is consumed here, so a later getNextStartedActivity call will not
		// return it again.
		return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Opens a chooser with the button and taps these items of it. */
	protected static void choose(Activity a, int buttonId, int... items) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(a, buttonId);
		// An unchanged latest dialog means the click produced no new dialog through Robolectric.
		if (ShadowAlertDialog.getLatestAlertDialog() == before) {
			// Robolectric's showDialog asks only onCreateDialog(int); Android asks onCreateDialog(int, Bundle),
			// which CouponAttrActivity and CouponActivity override
			try {
				((Dialog) a.getClass().getMethod("onCreateDialog", int.class, Bundle.class)
						.invoke(a, shadowOf(a).getLastShownDialogId(), null)).show();
			} catch (NoSuchMethodException e) {
				// a dialog shown again
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		for (int i : items) {
			// Items are tapped in the order given, each on whichever dialog is latest at that
			// moment.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		}
	}

	/** Presses the positive button of the dialog now shown. */
	protected static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the button posted before the test goes on.
		idle();
	}

	protected static String dialogMessage() {
		// Answers null when no dialog has been shown.
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
