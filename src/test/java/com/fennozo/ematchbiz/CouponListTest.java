package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.CouponMethods;

import com.fennozo.ematchbiz.service.CouponService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J25 browse by status, J26 search, J34 delete. */
@RunWith(RobolectricTestRunner.class)
public class CouponListTest extends CouponJobsBase {

	private static void longPress(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
	}

	@Test
	public void browsesByStatusPagesAndRefreshes() {
		String bid = loggedInBiz("i8_list@example.com", "列表店");
		for (int i = 1; i <= 9; i++) {
			online(addCoupon(bid, "在线券" + i, 10), 4);
		}
		addCoupon(bid, "未发布券", 10);
		Coupon1Activity a = Robolectric.buildActivity(Coupon1Activity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.couponList);
		waitFor(() -> rows(a, R.id.couponList) == 7);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("在线券9 已发布:4", rowName(a, R.id.couponList, 1) + " "
				+ ((TextView) row.findViewById(R.id.couponUsage)).getText().toString().split(" ")[0]);

		// at the bottom, page 2 (the last two) is added, not page 1 again
		list.setSelection(list.getCount() - 1);
		list.layout(0, 0, 480, 800);
		waitFor(() -> rows(a, R.id.couponList) == 9);
		assertEquals("在线券1", rowName(a, R.id.couponList, 9));

		click(a, R.id.newBtn);
		waitFor(() -> rows(a, R.id.couponList) == 1 && list.isShown());
		assertEquals("未发布券", rowName(a, R.id.couponList, 1));
		click(a, R.id.offlineBtn);
		waitFor(() -> a.findViewById(R.id.loadingFail).isShown());
		assertEquals(a.getString(R.string.has_no_coupon_status), text(a, R.id.tvLoadTip));
		CouponMethods.review(backend, CouponService.getCouponsByBidAndStatus(1, 7, bid, "ACTIVE", true, a).get(0).getCid(), "COMPLETE");
		click(a, R.id.loadingFail);
		waitFor(() -> list.isShown() && rows(a, R.id.couponList) == 1);
	}

	@Test
	public void deletesByLongPressOutsideTheActiveTab() {
		String bid = loggedInBiz("i8_del@example.com", "删除店");
		online(addCoupon(bid, "在线不可删", 10), 2);
		String gone = addCoupon(bid, "已被删", 10);
		addCoupon(bid, "要删的券", 10);
		Coupon1Activity a = Robolectric.buildActivity(Coupon1Activity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.couponList);
		waitFor(() -> rows(a, R.id.couponList) == 1);
		longPress(list, 1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		click(a, R.id.newBtn);
		waitFor(() -> rows(a, R.id.couponList) == 2);
		longPress(list, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> a.getString(R.string.delete_success).equals(toast()));
		assertEquals("1 已被删", rows(a, R.id.couponList) + " " + rowName(a, R.id.couponList, 1));
		assertEquals("1", CouponService.getCouponsNumByBidAndStatus(bid, "OPEN", true, a));
		// deleted meanwhile elsewhere: refused, the row stays
		CouponService.deleteCoupon(gone);
		longPress(list, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> a.getString(R.string.delete_fail).equals(toast()));
		assertEquals(1, rows(a, R.id.couponList));
	}

	@Test
	public void searchesOpensAndDeletes() {
		String bid = loggedInBiz("i8_search@example.com", "搜索店");
		String summer = addCoupon(bid, "夏日特惠", 10);
		addCoupon(bid, "夏日饮品", 10);
		addCoupon(bid, "冬季套餐", 10);
		CouponSearchActivity s = Robolectric.buildActivity(CouponSearchActivity.class).setup().get();
		EditText box = (EditText) s.findViewById(R.id.etCouponSearch);
		ListView list = (ListView) s.findViewById(R.id.couponSearchList);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(s.getString(R.string.product_search_hint), toast());
		box.setText("秋");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> s.getString(R.string.has_no_coupon_search).equals(toast()));

		box.setText("夏日");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> rows(s, R.id.couponSearchList) == 2);
		list.performItemClick(null, 1, 1);
		Intent open = shadowOf(s).getNextStartedActivity();
		assertEquals(CouponInfoActivity.class.getName() + summer, open.getComponent().getClassName() + open.getStringExtra("cid"));
		assertEquals("夏日饮品", rowName(s, R.id.couponSearchList, 0));
		longPress(list, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(s.getString(R.string.delete_success), toast());
		assertEquals(1, rows(s, R.id.couponSearchList));
		assertEquals("0", CouponService.getBizCouponNumBySearch(bid, "饮品"));
	}
}
