package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import backend.CouponMethods;

import com.fennozo.ematchbiz.model.Master;
import com.fennozo.ematchbiz.util.SystemConfig;

import java.util.Map;
import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J27 create a coupon (its three pages, pickers and checks), J28 templates, J30 edit and republish. */
@RunWith(RobolectricTestRunner.class)
public class CouponCreateTest extends CouponJobsBase {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Runs a picker the form starts for a result and hands its answer back. */
	private static void pickFrom(Activity form, int buttonId, Class<? extends Activity> picker, IntSupplier row) {
		form.findViewById(buttonId).performClick();
		Intent asked = shadowOf(form).getNextStartedActivity();
		assertEquals(picker.getName(), asked.getComponent().getClassName());
		Activity p = Robolectric.buildActivity(picker, asked).setup().get();
		ListView list = (ListView) p.findViewById(buttonId == R.id.btCouponCat ? R.id.lvCouponCatList : R.id.lvProductList);
		waitFor(() -> list.getAdapter() != null);
		list.performItemClick(null, row.getAsInt(), 0);
		shadowOf(form).receiveResult(asked, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
	}

	private static int catRow(String code) {
		for (int i = 0; i < SystemConfig.mastersList.size(); i++) {
			if (code.equals(SystemConfig.mastersList.get(i).getKeyCode())) {
				return i;
			}
		}
		throw new AssertionError(code);
	}

	@Test
	public void createsACouponOnThreePagesThenOffersPhotos() {
		String bid = loggedInBiz("i8_create@example.com", "创建店");
		String pid = addProduct(bid, "招牌牛肉面", 50);
		ActivityController<Coupon1Activity> tab = Robolectric.buildActivity(Coupon1Activity.class).setup();
		Coupon1Activity list = tab.get();
		waitFor(() -> list.findViewById(R.id.loadingFail).getVisibility() == View.VISIBLE);
		clickText(list, list.getString(R.string.add));
		CouponCreate1Activity c = Robolectric.buildActivity(CouponCreate1Activity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		waitFor(() -> SystemConfig.productNames != null);

		pickFrom(c, R.id.couponProName, ProductLinkActivity.class, () -> 1);
		assertEquals("招牌牛肉面", text(c, R.id.couponProName));
		c.findViewById(R.id.btCouponType).performClick();
		chooseItem(0);
		assertEquals("折扣券", text(c, R.id.btCouponType));
		type(c, R.id.etCouponValue, "0.8");
		type(c, R.id.etCouponName, "周末八折");
		type(c, R.id.etCouponDesc, "全场8折");
		pickDate(c, R.id.etEffectFrom, day(0));
		pickDate(c, R.id.etEffectTo, day(30));
		assertEquals(day(30), text(c, R.id.etEffectTo));
		type(c, R.id.etTotalNum, "100");
		pickFrom(c, R.id.btCouponCat, CouponCatActivity.class, () -> catRow("1003"));
		assertEquals("火锅", text(c, R.id.btCouponCat));

		c.findViewById(R.id.nextBtn).performClick();
		assertEquals(View.VISIBLE, c.findViewById(R.id.advancedView).getVisibility());
		c.findViewById(R.id.btUsageRule).performClick();
		chooseItem(0);
		chooseItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1、使用前需提前预约\n2、节假日通用\n", text(c, R.id.btUsageRule));
		c.findViewById(R.id.btEachUsed).performClick();
		chooseItem(2);
		c.findViewById(R.id.btOnceUsed).performClick();
		chooseItem(1);
		c.findViewById(R.id.takeType).performClick();
		chooseItem(0);
		c.findViewById(R.id.useType).performClick();
		chooseItem(0);
		assertEquals("仅限分享", text(c, R.id.useType));
		c.findViewById(R.id.finishBtn2).performClick();

		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& c.getString(R.string.save_coupon_success).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		Map<String, String> saved = backend.store.first("coupons", "bid", bid, "couponName", "周末八折");
		assertEquals(pid + " D 0.8 1003 全场8折 " + day(0) + " " + day(30) + " 100 100 OPEN Y 2 2 TAKE SHARE",
				String.join(" ", saved.get("pid"), saved.get("couponType"), saved.get("value"), saved.get("couponCat"),
						saved.get("description"), saved.get("effectFrom"), saved.get("effectTo"), saved.get("totalNum"),
						saved.get("reserveNum"), saved.get("status"), saved.get("isBook"), saved.get("eachUsed"),
						saved.get("onceUsed"), saved.get("takeType"), saved.get("useType")));
		assertEquals("1、使用前需提前预约\n2、节假日通用\n", saved.get("detail"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent photos = shadowOf(c).getNextStartedActivity();
		assertEquals(CouponPhotosActivity.class.getName(), photos.getComponent().getClassName());
		assertEquals(saved.get("cid"), photos.getStringExtra("cid"));
		assertTrue(c.isFinishing());

		// back on the coupons tab: it reloads on the tab of unpublished coupons
		tab.pause().resume();
		ListView rows = (ListView) list.findViewById(R.id.couponList);
		waitFor(() -> rows(list, R.id.couponList) == 1 && rows.getVisibility() == View.VISIBLE);
		assertEquals("周末八折", ((com.fennozo.ematchbiz.model.Coupon) rows.getItemAtPosition(1)).getCouponName());
	}

	@Test
	public void refusesWhatTheFormChecksAndATakenName() {
		String bid = loggedInBiz("i8_check@example.com", "校验店");
		addCoupon(bid, "已有的券", 10, "0", "UNTAKE");
		CouponCreate1Activity c = Robolectric.buildActivity(CouponCreate1Activity.class).setup().get();
		View done = c.findViewById(R.id.finishBtn1);
		done.performClick();
		assertEquals(c.getString(R.string.bt_coupon_type_hint), toast());
		c.findViewById(R.id.btCouponType).performClick();
		chooseItem(0);
		done.performClick();
		assertEquals(c.getString(R.string.tv_coupon_value_hint), toast());
		type(c, R.id.etCouponValue, "1.5");
		done.performClick();
		assertEquals(c.getString(R.string.tv_coupon_value_dicont_hint), toast());
		type(c, R.id.etCouponValue, "0.9");
		done.performClick();
		assertEquals(c.getString(R.string.et_coupon_name_hint), toast());
		type(c, R.id.etCouponName, "已有的券");
		done.performClick();
		assertEquals(c.getString(R.string.effect_date_error), toast());
		int shown = ShadowToast.shownToastCount();
		c.findViewById(R.id.etEffectTo).performClick(); // the end date first: refused
		assertEquals(shown + 1, ShadowToast.shownToastCount());
		pickDate(c, R.id.etEffectFrom, day(10));
		pickDate(c, R.id.etEffectTo, day(9));
		done.performClick();
		assertEquals(c.getString(R.string.effect_date_error1), toast());
		pickDate(c, R.id.etEffectTo, day(10));
		done.performClick();
		assertEquals(c.getString(R.string.tv_total_num_hint), toast());
		type(c, R.id.etTotalNum, "20");
		c.findViewById(R.id.btEachUsed).performClick();
		chooseItem(1);
		c.findViewById(R.id.btOnceUsed).performClick();
		chooseItem(2);
		done.performClick();
		assertEquals(c.getString(R.string.once_used_error), toast());
		c.findViewById(R.id.btOnceUsed).performClick();
		chooseItem(0);
		done.performClick();
		waitFor(() -> c.getString(R.string.mod_cou_name_exist).equals(toast()));
		assertEquals(1, backend.store.where("coupons", "bid", bid).size());
	}

	@Test
	public void editsAnOpenCouponAndRepublishesAnOfflineOne() {
		String bid = loggedInBiz("i8_edit@example.com", "修改店");
		String cid = addCoupon(bid, "待修改券", 10, "0", "UNTAKE");
		backend.store.get("coupons", cid).put("detail", "1、仅限堂食\n");
		addCoupon(bid, "别家名字", 10, "0", "UNTAKE");
		Coupon1Activity tab = Robolectric.buildActivity(Coupon1Activity.class).setup().get();
		tab.findViewById(R.id.newBtn).performClick();
		ListView rows = (ListView) tab.findViewById(R.id.couponList);
		waitFor(() -> rows(tab, R.id.couponList) == 2 && rows.getVisibility() == View.VISIBLE);
		rows.performItemClick(null, 2, 0);
		CouponInfoActivity info = Robolectric.buildActivity(CouponInfoActivity.class, shadowOf(tab).getNextStartedActivity()).setup().get();
		waitFor(() -> "待修改券".equals(text(info, R.id.tvCouponName)));
		info.findViewById(R.id.modi_info).performClick();
		CouponCreate1Activity e = Robolectric.buildActivity(CouponCreate1Activity.class, shadowOf(info).getNextStartedActivity()).setup().get();
		waitFor(() -> "待修改券".equals(text(e, R.id.etCouponName)));
		assertEquals(e.getString(R.string.title_coupon_modi), text(e, R.id.titleTv));
		type(e, R.id.etCouponName, "别家名字");
		e.findViewById(R.id.finishBtn1).performClick();
		waitFor(() -> e.getString(R.string.mod_cou_name_exist).equals(toast()));
		type(e, R.id.etCouponName, "已修改券");
		type(e, R.id.etTotalNum, "30");
		e.findViewById(R.id.finishBtn1).performClick();
		waitFor(() -> e.getString(R.string.mod_cou_success).equals(toast()));
		assertTrue(e.isFinishing() && info.isFinishing());
		Intent reopened = shadowOf(e).getNextStartedActivity();
		assertEquals(CouponInfoActivity.class.getName() + " " + cid, reopened.getComponent().getClassName() + " " + reopened.getStringExtra("cid"));
		Map<String, String> c = backend.store.get("coupons", cid);
		assertEquals("已修改券 30 30 1、仅限堂食\n", c.get("couponName") + " " + c.get("totalNum") + " " + c.get("reserveNum") + " " + c.get("detail"));
		assertEquals(1, prefs().getInt("refreshFlag", 0));

		// an offline coupon is resubmitted as a new unpublished copy
		String old = online(addCoupon(bid, "下线的券", 10, "0", "TAKE"), 10);
		CouponMethods.review(backend, old, "COMPLETE");
		CouponInfoActivity off = Robolectric.buildActivity(CouponInfoActivity.class,
				new Intent().putExtra("cid", old).putExtra("status", "COMPLETE")).setup().get();
		assertEquals("重新提交", text(off, R.id.modi_info));
		waitFor(() -> "下线的券".equals(text(off, R.id.tvCouponName)));
		off.findViewById(R.id.modi_info).performClick();
		CouponCreate1Activity r = Robolectric.buildActivity(CouponCreate1Activity.class, shadowOf(off).getNextStartedActivity()).setup().get();
		waitFor(() -> "下线的券".equals(text(r, R.id.etCouponName)));
		assertEquals(r.getString(R.string.tv_create_coupon), text(r, R.id.titleTv));
		pickDate(r, R.id.etEffectTo, day(60));
		r.findViewById(R.id.finishBtn1).performClick();
		waitFor(() -> "重新发布优惠券成功".equals(toast()));
		assertTrue(r.isFinishing() && off.isFinishing());
		assertEquals("OPEN", Coupon1Activity.status);
		Map<String, String> copy = backend.store.first("coupons", "bid", bid, "copyId", old);
		assertEquals("下线的券 OPEN 10 " + day(60) + " TAKE", copy.get("couponName") + " " + copy.get("status") + " "
				+ copy.get("reserveNum") + " " + copy.get("effectTo") + " " + copy.get("takeType"));
		assertEquals("COMPLETE", backend.store.get("coupons", old).get("status"));
	}
}
