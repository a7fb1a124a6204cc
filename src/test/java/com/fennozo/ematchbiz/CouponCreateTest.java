/*
 * Walks the coupon creation and edit screens end to end. CouponCreate1Activity is filled through
 * pickers started for a result, choice dialogs and date dialogs, and the saved record is then read
 * back from the back-end store. One test presses finish once per validation rule, checks the
 * refusal toast, and fixes only that field, so the rules are expected in exactly the listed order.
 * The other tests edit an open coupon, resubmit an offline coupon as a new copy, handle a
 * product-name reply that arrives late, and check a category list that fails part way.
 */
package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import backend.CouponMethods;

import com.fennozo.ematchbiz.util.SystemConfig;

import java.util.Map;
import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J27 create a coupon (three pages, pickers, checks), J30 edit and republish. */
@RunWith(RobolectricTestRunner.class)
public class CouponCreateTest extends CouponJobsBase {

	/** Runs a picker the form starts for a result, taps a row and hands the answer back. */
	private static void pick(Activity form, int buttonId, Class<? extends Activity> picker, int listId, IntSupplier row) {
		click(form, buttonId);
		Intent asked = shadowOf(form).getNextStartedActivity();
		// The picker is built from the Intent the form started, so it receives the form's extras.
		Activity p = Robolectric.buildActivity(picker, asked).setup().get();
		ListView list = (ListView) p.findViewById(listId);
		// The picker loads its list off the main thread, so the tap waits for an adapter.
		waitFor(() -> list.getAdapter() != null);
		list.performItemClick(null, row.getAsInt(), 0);
		// Delivers the picker's result code and Intent to the form, as Android does when the
		// picker finishes.
		shadowOf(form).receiveResult(asked, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
	}

	@Test
	public void createsACouponOnThreePagesThenOffersPhotos() {
		String bid = loggedInBiz("i8_create@example.com", "创建店");
		String pid = addProduct(bid, "招牌牛肉面", 50);
		ActivityController<Coupon1Activity> tab = Robolectric.buildActivity(Coupon1Activity.class).setup();
		Coupon1Activity list = tab.get();
		waitFor(() -> list.findViewById(R.id.loadingFail).isShown());
		clickText(list, list.getString(R.string.add));
		CouponCreate1Activity c = next(list, CouponCreate1Activity.class);
		// Waits for the static SystemConfig.productNames to be filled before the product picker
		// reads it.
		waitFor(() -> SystemConfig.productNames != null);
		pick(c, R.id.couponProName, ProductLinkActivity.class, R.id.lvProductList, () -> 1);
		choose(c, R.id.btCouponType, 0);
		type(c, R.id.etCouponValue, "0.8");
		type(c, R.id.etCouponName, "周末八折");
		type(c, R.id.etCouponDesc, "全场8折");
		pickDate(c, R.id.etEffectFrom, day(0));
		pickDate(c, R.id.etEffectTo, day(30));
		type(c, R.id.etTotalNum, "100");
		// Finds the row whose key code is 1003 in SystemConfig.mastersList instead of using a
		// fixed index. If no entry has that code, the loop runs past the end and throws.
		pick(c, R.id.btCouponCat, CouponCatActivity.class, R.id.lvCouponCatList, () -> {
			int i = 0;
			while (!"1003".equals(SystemConfig.mastersList.get(i).getKeyCode())) {
				i++;
			}
			return i;
		});
		assertEquals("招牌牛肉面 折扣券 " + day(30) + " 火锅", text(c, R.id.couponProName) + " " + text(c, R.id.btCouponType) + " "
				+ text(c, R.id.etEffectTo) + " " + text(c, R.id.btCouponCat));

		click(c, R.id.nextBtn);
		assertTrue(c.findViewById(R.id.advancedView).isShown());
		choose(c, R.id.btUsageRule, 0, 2);
		ok();
		// The two chosen rules, indexes 0 and 2, become numbered lines, each ending in a newline.
		assertEquals("1、使用前需提前预约\n2、节假日通用\n", text(c, R.id.btUsageRule));
		choose(c, R.id.btEachUsed, 2);
		choose(c, R.id.btOnceUsed, 1);
		choose(c, R.id.takeType, 0);
		choose(c, R.id.useType, 0);
		click(c, R.id.finishBtn2);
		waitFor(() -> c.getString(R.string.save_coupon_success).equals(dialogMessage()));
		Map<String, String> saved = backend.store.first("coupons", "bid", bid);
		// The 0.8 value goes with couponType D. reserveNum equals the totalNum of 100, and status
		// is OPEN.
		assertEquals(pid + " D 0.8 1003 周末八折 全场8折 " + day(0) + " " + day(30) + " 100 100 OPEN Y 2 2 TAKE SHARE 1、使用前需提前预约\n2、节假日通用\n",
				fields(saved, "pid", "couponType", "value", "couponCat", "couponName", "description", "effectFrom", "effectTo", "totalNum",
						"reserveNum", "status", "isBook", "eachUsed", "onceUsed", "takeType", "useType", "detail"));
		ok(); // add photos now
		Intent photos = shadowOf(c).getNextStartedActivity();
		// The class name and cid are joined so one assertion checks both the target screen and its
		// extra.
		assertEquals(CouponPhotosActivity.class.getName() + saved.get("cid"), photos.getComponent().getClassName() + photos.getStringExtra("cid"));
		assertTrue(c.isFinishing());

		// back on the coupons tab, which reloads on the tab of unpublished coupons
		tab.pause().resume();
		// The tab reloads on resume. One row with the list shown means the new coupon appears
		// there.
		waitFor(() -> rows(list, R.id.couponList) == 1 && list.findViewById(R.id.couponList).isShown());
		assertEquals("周末八折", rowName(list, R.id.couponList, 1));
	}

	@Test
	public void refusesWhatTheFormChecksAndATakenName() {
		String bid = loggedInBiz("i8_check@example.com", "校验店");
		addCoupon(bid, "已有的券", 10);
		CouponCreate1Activity c = Robolectric.buildActivity(CouponCreate1Activity.class).setup().get();
		// refusals[i] is the toast expected on press i. fixes[i] then mends just that field, so
		// the next press reaches the next rule.
		int[] refusals = { R.string.bt_coupon_type_hint, R.string.tv_coupon_value_hint, R.string.tv_coupon_value_dicont_hint,
				R.string.et_coupon_name_hint, R.string.effect_date_error, R.string.effect_date_error1, R.string.tv_total_num_hint,
				R.string.once_used_error };
		// 1.5 gets past the first value check but is refused as a discount; 0.9 then passes. The
		// taken name passes every form check and is refused only by the back-end at the end.
		Runnable[] fixes = { () -> choose(c, R.id.btCouponType, 0), () -> type(c, R.id.etCouponValue, "1.5"),
				() -> type(c, R.id.etCouponValue, "0.9"), () -> type(c, R.id.etCouponName, "已有的券"), () -> {
					int shown = ShadowToast.shownToastCount();
					click(c, R.id.etEffectTo); // no end date before a start date
					assertEquals(shown + 1, ShadowToast.shownToastCount());
					pickDate(c, R.id.etEffectFrom, day(10));
					pickDate(c, R.id.etEffectTo, day(9));
				}, () -> pickDate(c, R.id.etEffectTo, day(10)), () -> {
					type(c, R.id.etTotalNum, "20");
					choose(c, R.id.btEachUsed, 1);
					choose(c, R.id.btOnceUsed, 2);
				}, () -> choose(c, R.id.btOnceUsed, 0) };
		// Eight presses, each refused locally. The ninth press below is the first one sent to the
		// back-end.
		for (int i = 0; i < refusals.length; i++) {
			click(c, R.id.finishBtn1);
			assertEquals(c.getString(refusals[i]), toast());
			fixes[i].run();
		}
		click(c, R.id.finishBtn1);
		// The name clash comes back from the back-end, and no second coupon is stored.
		waitFor(() -> c.getString(R.string.mod_cou_name_exist).equals(toast()));
		assertEquals(1, backend.store.where("coupons", "bid", bid).size());
	}

	@Test
	public void editsAnOpenCouponAndRepublishesAnOfflineOne() {
		String bid = loggedInBiz("i8_edit@example.com", "修改店");
		String cid = addCoupon(bid, "待修改券", 10);
		coupon(cid, "detail", "1、仅限堂食\n");
		addCoupon(bid, "别家名字", 10);
		Coupon1Activity tab = Robolectric.buildActivity(Coupon1Activity.class).setup().get();
		click(tab, R.id.newBtn);
		waitFor(() -> rows(tab, R.id.couponList) == 2 && tab.findViewById(R.id.couponList).isShown());
		((ListView) tab.findViewById(R.id.couponList)).performItemClick(null, 2, 0);
		CouponInfoActivity info = next(tab, CouponInfoActivity.class);
		waitFor(() -> "待修改券".equals(text(info, R.id.tvCouponName)));
		click(info, R.id.modi_info);
		CouponCreate1Activity e = next(info, CouponCreate1Activity.class);
		waitFor(() -> "待修改券".equals(text(e, R.id.etCouponName)));
		assertEquals(e.getString(R.string.title_coupon_modi), text(e, R.id.titleTv));
		type(e, R.id.etCouponName, "别家名字");
		click(e, R.id.finishBtn1);
		waitFor(() -> e.getString(R.string.mod_cou_name_exist).equals(toast()));
		type(e, R.id.etCouponName, "已修改券");
		type(e, R.id.etTotalNum, "30");
		click(e, R.id.finishBtn1);
		waitFor(() -> e.getString(R.string.mod_cou_success).equals(toast()));
		// Saving closes both the form and the info screen that opened it.
		assertTrue(e.isFinishing() && info.isFinishing());
		assertEquals(cid, shadowOf(e).getNextStartedActivity().getStringExtra("cid"));
		assertEquals("已修改券 30 30 1、仅限堂食\n", fields(coupon(cid), "couponName", "totalNum", "reserveNum", "detail"));
		assertEquals(1, prefs().getInt("refreshFlag", 0));

		// an offline coupon is resubmitted as a new unpublished copy
		String old = online(addCoupon(bid, "下线的券", 10), 10);
		// Reviewed to COMPLETE, the coupon counts as offline, so its info screen offers 重新提交
		// instead of an edit.
		CouponMethods.review(backend, old, "COMPLETE");
		CouponInfoActivity off = Robolectric.buildActivity(CouponInfoActivity.class,
				new Intent().putExtra("cid", old).putExtra("status", "COMPLETE")).setup().get();
		waitFor(() -> "下线的券".equals(text(off, R.id.tvCouponName)));
		assertEquals("重新提交", text(off, R.id.modi_info));
		click(off, R.id.modi_info);
		CouponCreate1Activity r = next(off, CouponCreate1Activity.class);
		waitFor(() -> "下线的券".equals(text(r, R.id.etCouponName)));
		assertEquals(r.getString(R.string.tv_create_coupon), text(r, R.id.titleTv));
		pickDate(r, R.id.etEffectTo, day(60));
		click(r, R.id.finishBtn1);
		waitFor(() -> "重新发布优惠券成功".equals(toast()));
		assertTrue(r.isFinishing() && off.isFinishing());
		assertEquals("OPEN", Coupon1Activity.status);
		// The resubmitted copy is found by its copyId pointing at the old cid. The old record
		// keeps COMPLETE.
		assertEquals("下线的券 OPEN 10 " + day(60), fields(backend.store.first("coupons", "copyId", old), "couponName", "status",
				"reserveNum", "effectTo"));
		assertEquals("COMPLETE", coupon(old).get("status"));
	}

	@Test
	public void editsACouponWhoseProductNamesArriveLate() {
		String bid = loggedInBiz("i19_late@example.com", "慢店");
		String pid = addProduct(bid, "慢炖牛腩", 20);
		String cid = addCoupon(bid, "牛腩券", 10);
		coupon(cid, "pid", pid, "detail", "仅限堂食");
		answering("ProductWebService", "getAllProductNameByBid", real -> p -> {
			// Holds the product-name reply back for about 1.5 s, so the coupon's own fields load
			// before the names.
			backend.wait(1500); // the names come after the coupon
			return real.call(p);
		}, () -> {
			CouponCreate1Activity e = Robolectric.buildActivity(CouponCreate1Activity.class, new Intent().putExtra("cid", cid)).setup().get();
			waitFor(() -> "牛腩券".equals(text(e, R.id.etCouponName)));
			assertEquals("慢炖牛腩", text(e, R.id.couponProName));
			// AUTO offers only 仅限使用: the loaded 使用或分享 is not saved with it
			choose(e, R.id.takeType, 2);
			click(e, R.id.finishBtn1);
			// With the take type changed, the previously loaded use type is dropped, so saving is
			// refused until a use type is chosen again.
			assertEquals(e.getString(R.string.tv_use_type_hint), toast());
			choose(e, R.id.useType, 0);
			click(e, R.id.finishBtn1);
			waitFor(() -> e.getString(R.string.mod_cou_success).equals(toast()));
			assertEquals(pid + " AUTO USE 仅限堂食", fields(coupon(cid), "pid", "takeType", "useType", "detail"));
		});
	}

	@Test
	public void categoryListTimesOutWhenALaterGroupFails() {
		loggedInBiz("i19_cat@example.com", "类别店");
		// Fails only the group with keyCode 15; the other groups answer normally. The screen still
		// shows the timeout toast and closes.
		answering("MasterWebService", "getSonMastersByKeyCode", real -> p -> "15".equals(p.get("keyCode")) ? null : real.call(p), () -> {
			CouponCatActivity a = Robolectric.buildActivity(CouponCatActivity.class).setup().get();
			waitFor(() -> a.getString(R.string.link_server_timeout).equals(toast()));
			assertTrue(a.isFinishing());
		});
		// Outside answering the real method is back, and a fresh screen lists more than 11 rows.
		CouponCatActivity again = Robolectric.buildActivity(CouponCatActivity.class).setup().get();
		waitFor(() -> rows(again, R.id.lvCouponCatList) > 11);
	}
}
