/*
 * Drives three coupon screens directly, since no other screen in the app opens them: the coupon
 * list filtered by type, the old create form and the old modify form. Each test logs a business
 * in, seeds coupons in backend.store, builds the activity, and then polls with waitFor, because
 * the screens load and save off the main thread. Results are checked twice: on screen, through
 * rows, toasts and whether the activity is finishing, and in the stored coupon rows. Both forms
 * refuse to save without a picture, so addPhoto must run before any save is expected to go
 * through.
 */
package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The coupon screens nothing starts: CouponActivity (by type), CouponCreateActivity and CouponModiActivity. */
@RunWith(RobolectricTestRunner.class)
public class CouponOrphansTest extends CouponJobsBase {

	/** The old forms' picture: the gallery, then the system's crop screen, which answers with the bitmap. */
	private static void addPhoto(Activity form, int photoId) {
		// Position 1 of the photo chooser starts the gallery. The gallery's reply is a content
		// URI, which the form answers with a crop request, so the two started intents have to be
		// read in exactly this order.
		choose(form, photoId, 1);
		Intent pick = shadowOf(form).getNextStartedActivity();
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(form).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop screen's reply carries the bitmap itself in the data extra, not a URI to it.
		Bitmap photo = Bitmap.createBitmap(390, 260, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.MAGENTA);
		shadowOf(form).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
	}

	@Test
	public void listsCouponsByType() {
		String bid = loggedInBiz("i8_type@example.com", "类型店");
		addCoupon(bid, "代金一", 10);
		addCoupon(bid, "代金二", 10);
		// Three coupons are created, and the third is switched to type D afterwards. The
		// unfiltered list therefore shows three rows, and the filter at position 2 shows the other
		// two.
		String d = addCoupon(bid, "八折券", 10);
		coupon(d, "couponType", "D");
		CouponActivity a = Robolectric.buildActivity(CouponActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.couponList);
		waitFor(() -> rows(a, R.id.couponList) == 3);
		choose(a, R.id.selectCouponType, 2);
		waitFor(() -> rows(a, R.id.couponList) == 2);
		// The filter's label and the name in row 1 show that the filtered list keeps the order in
		// which the coupons were created.
		assertEquals("代金券 代金二", text(a, R.id.selectCouponType) + " " + rowName(a, R.id.couponList, 1));
		// No coupon has the type at position 4, so the screen shows a toast instead of rows, and
		// the test waits on that toast.
		choose(a, R.id.selectCouponType, 4);
		waitFor(() -> a.getString(R.string.has_no_coupon_type).equals(toast()));
		choose(a, R.id.selectCouponType, 1);
		waitFor(() -> rows(a, R.id.couponList) == 1);
		// Position 1 of the filter leaves only the type D coupon. Clicking its row starts the
		// detail screen with that coupon's id in the cid extra.
		list.performItemClick(null, 1, 0);
		assertEquals(d, shadowOf(a).getNextStartedActivity().getStringExtra("cid"));
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0)); // consumed: no click as well
		// Item 0 of the dialog the long press opened deletes the coupon. After the toast, the
		// filtered list is empty, while the business's other two coupons are still in the store.
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> a.getString(R.string.delete_success).equals(toast()));
		assertEquals(0, rows(a, R.id.couponList));
		assertEquals(2, backend.store.where("coupons", "bid", bid).size());
	}

	@Test
	public void asksToLogInFirst() {
		// No business is logged in, so the list never loads. Instead, the screen toasts un_login
		// and shows its load-failure view.
		CouponActivity a = Robolectric.buildActivity(CouponActivity.class).setup().get();
		waitToast(a.getString(R.string.un_login));
		assertTrue(a.findViewById(R.id.loadingFail).isShown());
	}

	@Test
	public void createsACouponOnTheOldForm() {
		String bid = loggedInBiz("i8_old@example.com", "旧表店");
		CouponCreateActivity c = Robolectric.buildActivity(CouponCreateActivity.class).setup().get();
		shadowOf(c).callOnActivityResult(2, Activity.RESULT_CANCELED, null); // the camera cancelled: nothing to crop
		assertNull(shadowOf(c).getNextStartedActivity());
		// A save with no picture is refused before any other field is checked.
		clickText(c, "保存");
		assertEquals(c.getString(R.string.coupon_photo_error), toast());
		addPhoto(c, R.id.ivCouponPhoto);
		// Type position 2 is stored as F. That type also needs a category, which the category
		// screen returns in the catCode and catName extras.
		choose(c, R.id.btCouponType, 2);
		clickText(c, "保存");
		assertEquals(c.getString(R.string.tv_coupon_cat_tip), toast());
		click(c, R.id.btCouponCat);
		shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("catCode", "1101").putExtra("catName", "KTV"));
		type(c, R.id.etCouponName, "欢唱免费券");
		pickDate(c, R.id.etEffectFrom, day(0));
		pickDate(c, R.id.etEffectTo, day(7));
		type(c, R.id.etTotalNum, "50");
		// Name, dates and total are filled in, so the save now stops at the missing take type.
		clickText(c, "保存");
		assertEquals(c.getString(R.string.tv_take_type_hint), toast());
		choose(c, R.id.takeType, 2);
		choose(c, R.id.useType, 0);
		clickText(c, "保存");
		// The save runs in the background, so the test waits for the success toast, and the form
		// then finishes itself.
		waitFor(() -> c.getString(R.string.create_cou_success).equals(toast()));
		assertTrue(c.isFinishing());
		// The stored row shows how the choices were saved: take type 2 became AUTO and use type 0
		// became USE. A coupon created on this form starts OPEN.
		assertEquals("欢唱免费券 F 1101 " + day(7) + " 50 AUTO USE OPEN", fields(backend.store.first("coupons", "bid", bid),
				"couponName", "couponType", "couponCat", "effectTo", "totalNum", "takeType", "useType", "status"));
	}

	@Test
	public void editsAPublishedCouponOnTheOldForm() {
		String bid = loggedInBiz("i8_modi@example.com", "旧改店");
		String cid = addCoupon(bid, "旧表单券", 10);
		coupon(cid, "couponCat", "1101");
		// The 4 passed to online comes back twice below: as the minimum total named in the
		// refusal, and as the gap between a totalNum of 20 and a reserveNum of 16.
		online(cid, 4);
		// The detail screen loads first and fills the category and product names the form reads. A
		// successful save finishes this screen as well.
		CouponInfoActivity info = Robolectric.buildActivity(CouponInfoActivity.class,
				new Intent().putExtra("cid", cid).putExtra("status", "ACTIVE")).setup().get();
		waitFor(() -> !info.findViewById(R.id.progressBar).isShown());
		CouponModiActivity m = Robolectric.buildActivity(CouponModiActivity.class, new Intent().putExtra("cid", cid)).setup().get();
		waitFor(() -> !m.findViewById(R.id.progressBar).isShown());
		// The form opens already holding the stored name and total.
		assertEquals("旧表单券 10", text(m, R.id.etCouponName1) + " " + text(m, R.id.etTotalNum1));
		shadowOf(m).callOnActivityResult(2, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(m).getNextStartedActivity());
		clickText(m, "保存");
		assertEquals(m.getString(R.string.coupon_photo_error), toast());
		addPhoto(m, R.id.ivCouponPhoto1);
		// A total of 3 is below the 4 already in use, so the save is refused with a tip that names
		// 4.
		type(m, R.id.etTotalNum1, "3");
		clickText(m, "保存");
		assertEquals(m.getString(R.string.tv_total_num_tip1) + "4" + m.getString(R.string.tv_total_num_tip2), toast());
		type(m, R.id.etTotalNum1, "20");
		choose(m, R.id.btOnceUsed1, 1);
		clickText(m, "保存");
		waitFor(() -> m.getString(R.string.mod_cou_success).equals(toast()));
		assertTrue(m.isFinishing() && info.isFinishing());
		// With the total raised to 20, reserveNum becomes 16. onceUsed position 1 is stored as 2,
		// and the coupon stays ACTIVE.
		assertEquals("20 16 2 ACTIVE", fields(coupon(cid), "totalNum", "reserveNum", "onceUsed", "status"));
	}

	@Test
	public void offersTheUseTypesOfTheTakeTypeNowChosen() {
		loggedInBiz("i19_oldtypes@example.com", "旧类型店");
		CouponCreateActivity c = Robolectric.buildActivity(CouponCreateActivity.class).setup().get();
		// Take type position 0 lets a second use type be chosen, and it reads back as text.
		choose(c, R.id.takeType, 0);
		choose(c, R.id.useType, 1);
		assertEquals("使用或分享", text(c, R.id.useType));
		choose(c, R.id.takeType, 2);
		// Here the use-type chooser is left open, so its items can be read from the latest
		// dialog's adapter. After take type 2, it offers a single item.
		choose(c, R.id.useType);
		ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		assertEquals("1 仅限使用", items.getCount() + " " + items.getItem(0));
	}

	@Test
	public void asksForAUseTypeAfterTheTakeTypeChanges() {
		String cid = addCoupon(loggedInBiz("i19_modtypes@example.com", "旧改类型店"), "改方式券", 10);
		coupon(cid, "couponCat", "1101");
		CouponInfoActivity info = Robolectric.buildActivity(CouponInfoActivity.class, new Intent().putExtra("cid", cid)).setup().get();
		waitFor(() -> !info.findViewById(R.id.progressBar).isShown()); // fills the category and product names
		CouponModiActivity m = Robolectric.buildActivity(CouponModiActivity.class, new Intent().putExtra("cid", cid)).setup().get();
		waitFor(() -> !m.findViewById(R.id.progressBar).isShown());
		addPhoto(m, R.id.ivCouponPhoto1);
		// Changing the take type drops the earlier use type, so the save asks for one again. Use
		// type 0 then stores AUTO and USE.
		choose(m, R.id.takeType, 2);
		clickText(m, "保存");
		assertEquals(m.getString(R.string.tv_use_type_hint), toast());
		choose(m, R.id.useType, 0);
		clickText(m, "保存");
		waitFor(() -> m.getString(R.string.mod_cou_success).equals(toast()));
		assertEquals("AUTO USE", fields(coupon(cid), "takeType", "useType"));
	}
}
