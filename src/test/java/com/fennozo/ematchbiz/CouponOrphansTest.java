package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fennozo.ematchbiz.model.Coupon;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The coupon screens nothing starts: CouponActivity (by type), CouponCreateActivity and CouponModiActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CouponJobsBase.DialogArgsActivity.class)
public class CouponOrphansTest extends CouponJobsBase {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void listsCouponsByType() {
		String bid = loggedInBiz("i8_type@example.com", "类型店");
		addCoupon(bid, "代金一", 10, "0", "UNTAKE");
		addCoupon(bid, "代金二", 10, "0", "UNTAKE");
		String d = addCoupon(bid, "八折券", 10, "0", "UNTAKE");
		backend.store.get("coupons", d).put("couponType", "D");
		CouponActivity a = Robolectric.buildActivity(CouponActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.couponList);
		waitFor(() -> rows(a, R.id.couponList) == 3);
		a.findViewById(R.id.selectCouponType).performClick();
		chooseItem(2);
		waitFor(() -> rows(a, R.id.couponList) == 2);
		assertEquals("代金券 代金二", text(a, R.id.selectCouponType) + " " + ((Coupon) list.getItemAtPosition(1)).getCouponName());
		a.findViewById(R.id.selectCouponType).performClick();
		chooseItem(4);
		waitFor(() -> a.getString(R.string.has_no_coupon_type).equals(toast()));
		a.findViewById(R.id.selectCouponType).performClick();
		chooseItem(1);
		waitFor(() -> rows(a, R.id.couponList) == 1);
		list.performItemClick(null, 1, 0);
		assertEquals(d, shadowOf(a).getNextStartedActivity().getStringExtra("cid"));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		chooseItem(0);
		waitFor(() -> a.getString(R.string.delete_success).equals(toast()));
		assertEquals(0, rows(a, R.id.couponList));
		assertEquals(2, backend.store.where("coupons", "bid", bid).size());
	}

	@Test
	public void createsACouponOnTheOldForm() {
		String bid = loggedInBiz("i8_old@example.com", "旧表店");
		CouponCreateActivity c = Robolectric.buildActivity(CouponCreateActivity.class).setup().get();
		clickText(c, "保存");
		assertEquals(c.getString(R.string.coupon_photo_error), toast());
		c.findViewById(R.id.ivCouponPhoto).performClick();
		chooseItem(1);
		Intent pick = shadowOf(c).getNextStartedActivity();
		shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(c).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap photo = Bitmap.createBitmap(390, 260, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.MAGENTA);
		shadowOf(c).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		c.findViewById(R.id.btCouponType).performClick();
		chooseItem(2);
		clickText(c, "保存");
		assertEquals(c.getString(R.string.tv_coupon_cat_tip), toast());
		c.findViewById(R.id.btCouponCat).performClick();
		Intent cat = shadowOf(c).getNextStartedActivity();
		shadowOf(c).receiveResult(cat, Activity.RESULT_OK, new Intent().putExtra("catCode", "1101").putExtra("catName", "KTV"));
		type(c, R.id.etCouponName, "欢唱免费券");
		pickDate(c, R.id.etEffectFrom, day(0));
		pickDate(c, R.id.etEffectTo, day(7));
		type(c, R.id.etTotalNum, "50");
		clickText(c, "保存");
		assertEquals(c.getString(R.string.tv_take_type_hint), toast());
		c.findViewById(R.id.takeType).performClick();
		chooseItem(2);
		c.findViewById(R.id.useType).performClick();
		chooseItem(0);
		clickText(c, "保存");
		waitFor(() -> c.getString(R.string.create_cou_success).equals(toast()));
		assertTrue(c.isFinishing());
		Map<String, String> saved = backend.store.first("coupons", "bid", bid);
		assertEquals("欢唱免费券 F 1101 " + day(7) + " 50 AUTO USE OPEN", String.join(" ", saved.get("couponName"), saved.get("couponType"),
				saved.get("couponCat"), saved.get("effectTo"), saved.get("totalNum"), saved.get("takeType"), saved.get("useType"), saved.get("status")));
	}

	@Test
	public void editsAPublishedCouponOnTheOldForm() {
		String bid = loggedInBiz("i8_modi@example.com", "旧改店");
		String cid = addCoupon(bid, "旧表单券", 10, "0", "TAKE");
		backend.store.get("coupons", cid).put("couponCat", "1101");
		addAlbumPhoto(bid, cid, Color.GREEN);
		online(cid, 4);
		CouponInfoActivity info = Robolectric.buildActivity(CouponInfoActivity.class,
				new Intent().putExtra("cid", cid).putExtra("status", "ACTIVE")).setup().get();
		waitFor(() -> info.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		CouponModiActivity m = Robolectric.buildActivity(CouponModiActivity.class, new Intent().putExtra("cid", cid)).setup().get();
		waitFor(() -> m.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertEquals("旧表单券 10", text(m, R.id.etCouponName1) + " " + text(m, R.id.etTotalNum1));
		type(m, R.id.etTotalNum1, "3");
		clickText(m, "保存");
		assertEquals(m.getString(R.string.tv_total_num_tip1) + "4" + m.getString(R.string.tv_total_num_tip2), toast());
		type(m, R.id.etTotalNum1, "20");
		m.findViewById(R.id.btOnceUsed1).performClick();
		chooseItem(1);
		clickText(m, "保存");
		waitFor(() -> m.getString(R.string.mod_cou_success).equals(toast()));
		assertTrue(m.isFinishing() && info.isFinishing());
		Map<String, String> c = backend.store.get("coupons", cid);
		assertEquals("20 16 2 ACTIVE", c.get("totalNum") + " " + c.get("reserveNum") + " " + c.get("onceUsed") + " " + c.get("status"));
	}
}
