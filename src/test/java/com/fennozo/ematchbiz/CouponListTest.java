package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.CouponMethods;

import com.fennozo.ematchbiz.model.Coupon;
import com.fennozo.ematchbiz.service.CouponService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J25 browse by status, J26 search, J34 delete. */
@RunWith(RobolectricTestRunner.class)
public class CouponListTest extends CouponJobsBase {

	private static String rowName(ListView list, int position) {
		Coupon c = (Coupon) list.getItemAtPosition(position);
		return c.getCouponName();
	}

	private static String rowText(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void browsesByStatusPagesAndRefreshes() {
		String bid = loggedInBiz("i8_list@example.com", "列表店");
		for (int i = 1; i <= 9; i++) {
			online(addCoupon(bid, "在线券" + i, 10, "0", "UNTAKE"), 4);
		}
		addCoupon(bid, "未发布券", 10, "0", "UNTAKE");
		Coupon1Activity a = Robolectric.buildActivity(Coupon1Activity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.couponList);
		waitFor(() -> rows(a, R.id.couponList) == 7);
		assertEquals("在线券9", rowName(list, 1));
		assertTrue(rowText(list, 1, R.id.couponUsage).startsWith("已发布:4"));

		// scrolling to the bottom loads page 2 (the last two), not page 1 again
		list.setSelection(list.getCount() - 1);
		list.layout(0, 0, 480, 800);
		waitFor(() -> rows(a, R.id.couponList) == 9);
		assertEquals("在线券1", rowName(list, 9));

		a.findViewById(R.id.newBtn).performClick();
		waitFor(() -> rows(a, R.id.couponList) == 1 && list.getVisibility() == View.VISIBLE);
		assertEquals("未发布券", rowName(list, 1));

		a.findViewById(R.id.offlineBtn).performClick();
		waitFor(() -> a.findViewById(R.id.loadingFail).getVisibility() == View.VISIBLE);
		assertEquals(a.getString(R.string.has_no_coupon_status), text(a, R.id.tvLoadTip));
		String cid = CouponService.getCouponsByBidAndStatus(1, 7, bid, "ACTIVE", true, a).get(0).getCid();
		CouponMethods.review(backend, cid, "COMPLETE");
		a.findViewById(R.id.loadingFail).performClick();
		waitFor(() -> list.getVisibility() == View.VISIBLE && rows(a, R.id.couponList) == 1);
		assertEquals("在线券9", rowName(list, 1));
	}

	@Test
	public void deletesByLongPressOutsideTheActiveTab() {
		String bid = loggedInBiz("i8_del@example.com", "删除店");
		online(addCoupon(bid, "在线不可删", 10, "0", "UNTAKE"), 2);
		String gone = addCoupon(bid, "已被删", 10, "0", "UNTAKE");
		addCoupon(bid, "要删的券", 10, "0", "UNTAKE");
		Coupon1Activity a = Robolectric.buildActivity(Coupon1Activity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.couponList);
		waitFor(() -> rows(a, R.id.couponList) == 1);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		a.findViewById(R.id.newBtn).performClick();
		waitFor(() -> rows(a, R.id.couponList) == 2);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(options).clickOnItem(0);
		waitFor(() -> a.getString(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, rows(a, R.id.couponList));
		assertEquals("已被删", rowName(list, 1));
		assertEquals("1", CouponService.getCouponsNumByBidAndStatus(bid, "OPEN", true, a));

		// a coupon already deleted elsewhere: the server refuses and the row stays
		CouponService.deleteCoupon(gone);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> a.getString(R.string.delete_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, rows(a, R.id.couponList));
	}

	@Test
	public void searchesOpensAndDeletes() {
		String bid = loggedInBiz("i8_search@example.com", "搜索店");
		String summer = addCoupon(bid, "夏日特惠", 10, "0", "UNTAKE");
		addCoupon(bid, "夏日饮品", 10, "0", "UNTAKE");
		addCoupon(bid, "冬季套餐", 10, "0", "UNTAKE");
		CouponSearchActivity s = Robolectric.buildActivity(CouponSearchActivity.class).setup().get();
		EditText box = (EditText) s.findViewById(R.id.etCouponSearch);
		ListView list = (ListView) s.findViewById(R.id.couponSearchList);

		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(s.getString(R.string.product_search_hint), ShadowToast.getTextOfLatestToast());
		box.setText("秋");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> s.getString(R.string.has_no_coupon_search).equals(ShadowToast.getTextOfLatestToast()));

		box.setText("夏日");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> rows(s, R.id.couponSearchList) == 2);
		assertEquals("夏日饮品", rowName(list, 0));
		list.performItemClick(null, 1, 1);
		Intent open = shadowOf(s).getNextStartedActivity();
		assertEquals(CouponInfoActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(summer, open.getStringExtra("cid"));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(s.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows(s, R.id.couponSearchList));
		assertEquals("0", CouponService.getBizCouponNumBySearch(bid, "饮品"));
	}
}
