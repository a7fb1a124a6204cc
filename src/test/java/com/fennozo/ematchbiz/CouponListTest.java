/*
 * Tests the coupon list tab and the search screen. It covers paging by status, loading a further
 * page at the bottom, deleting by long press, searching, and what happens when no one is logged in
 * or a page fails. Backend answers are replaced inside answering blocks to make single calls fail,
 * and the tab's list positions count its header row. It also checks that service queries for
 * different businesses, types and statuses each get their own results. A last test checks that a
 * row's picture task, started before the row was reused, cannot overwrite the picture of its new
 * coupon.
 */
package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.CouponMethods;

import com.fennozo.ematchbiz.adapter.CouponListAdapter;
import com.fennozo.ematchbiz.model.Coupon;
import com.fennozo.ematchbiz.service.CouponService;
import com.fennozo.ematchbiz.util.EmatchBizUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** J25 browse by status, J26 search, J34 delete; the list cache and the rows' pictures. */
@RunWith(RobolectricTestRunner.class)
public class CouponListTest extends CouponJobsBase {

	/** True when the long press is consumed (else Android also clicks the row). */
	private static boolean longPress(ListView list, int position) {
		// Calls the listener directly rather than through a touch, so the test can see the
		// returned flag.
		return list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
	}

	@Test
	public void browsesByStatusPagesAndRefreshes() {
		String bid = loggedInBiz("i8_list@example.com", "列表店");
		// Nine online coupons, each with 4 published, fill one page of 7 and leave 2 for the
		// second page.
		for (int i = 1; i <= 9; i++) {
			online(addCoupon(bid, "在线券" + i, 10), 4);
		}
		addCoupon(bid, "未发布券", 10);
		Coupon1Activity a = Robolectric.buildActivity(Coupon1Activity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.couponList);
		// The first page holds 7 rows, matching the page size of 7 used by the service calls
		// below.
		waitFor(() -> rows(a, R.id.couponList) == 7);
		View row = list.getAdapter().getView(1, null, list);
		// The newest coupon comes first, and the row's usage text begins with the published count.
		assertEquals("在线券9 已发布:4", rowName(a, R.id.couponList, 1) + " "
				+ ((TextView) row.findViewById(R.id.couponUsage)).getText().toString().split(" ")[0]);

		// at the bottom, page 2 (the last two) is added, not page 1 again
		list.setSelection(list.getCount() - 1);
		list.layout(0, 0, 480, 800);
		waitFor(() -> rows(a, R.id.couponList) == 9);
		// Rows 8 and 9 are the two oldest coupons, ending with the first one added.
		assertEquals("在线券1", rowName(a, R.id.couponList, 9));

		click(a, R.id.newBtn);
		waitFor(() -> rows(a, R.id.couponList) == 1 && list.isShown());
		assertEquals("未发布券", rowName(a, R.id.couponList, 1));
		click(a, R.id.offlineBtn);
		// No coupon has this status yet, so the list gives way to the load-failure view with its
		// own tip.
		waitFor(() -> a.findViewById(R.id.loadingFail).isShown());
		assertEquals(a.getString(R.string.has_no_coupon_status), text(a, R.id.tvLoadTip));
		// One ACTIVE coupon is completed in the backend. Tapping the failure view reloads and
		// finds it in this tab.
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
		// On the ACTIVE tab a long press shows no delete dialog.
		longPress(list, 1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		click(a, R.id.newBtn);
		waitFor(() -> rows(a, R.id.couponList) == 2);
		// The long press is consumed, and item 0 of its dialog deletes the row at position 1, the
		// newest coupon.
		assertTrue(longPress(list, 1));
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
		// An empty search is refused with a hint at once, since the toast is checked without
		// waiting.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(s.getString(R.string.product_search_hint), toast());
		box.setText("秋");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> s.getString(R.string.has_no_coupon_search).equals(toast()));

		box.setText("夏日");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> rows(s, R.id.couponSearchList) == 2);
		// The search list has no header. Because the newest coupon comes first, position 1 is the
		// second row, the first coupon added.
		list.performItemClick(null, 1, 1);
		Intent open = shadowOf(s).getNextStartedActivity();
		assertEquals(CouponInfoActivity.class.getName() + summer, open.getComponent().getClassName() + open.getStringExtra("cid"));
		assertEquals("夏日饮品", rowName(s, R.id.couponSearchList, 0));
		assertTrue(longPress(list, 0));
		// Holding the backend's lock keeps the delete from being answered, so the row is still
		// there while the request is pending.
		synchronized (backend) { // the stand-in answers under this lock: the screen's thread must not wait for it
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			assertEquals(2, rows(s, R.id.couponSearchList));
		}
		// Once the lock is released the delete completes and the row goes.
		waitToast(s.getString(R.string.delete_success));
		assertEquals(1, rows(s, R.id.couponSearchList));
		assertEquals("0", CouponService.getBizCouponNumBySearch(bid, "饮品"));
	}

	@Test
	public void asksToLogInFirst() {
		// Without a logged-in business the tab says so and shows the failure view instead of rows.
		Coupon1Activity a = Robolectric.buildActivity(Coupon1Activity.class).setup().get();
		waitToast(a.getString(R.string.un_login));
		assertTrue(a.findViewById(R.id.loadingFail).isShown());
		CouponSearchActivity s = Robolectric.buildActivity(CouponSearchActivity.class).setup().get();
		((EditText) s.findViewById(R.id.etCouponSearch)).setText("秋");
		((EditText) s.findViewById(R.id.etCouponSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The search's progress dialog is dismissed again rather than left showing.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void ignoresTheLoadingFooterAndShowsAPageThatFailed() {
		String bid = loggedInBiz("i21_page@example.com", "翻页店");
		for (int i = 1; i <= 9; i++) {
			online(addCoupon(bid, "在线券" + i, 10), 4);
		}
		Coupon1Activity a = Robolectric.buildActivity(Coupon1Activity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.couponList);
		waitFor(() -> rows(a, R.id.couponList) == 7);
		// Inside this block the page request answers null, as a failed fetch does.
		answering("CouponWebService", "getCouponsByBidAndStatus", real -> p -> null, () -> {
			list.setSelection(list.getCount() - 1);
			list.layout(0, 0, 480, 800);
			assertEquals(1, list.getFooterViewsCount());
			// Clicking the loading footer must start no screen.
			list.performItemClick(null, 8, 0); // the loading footer, after the header and 7 rows
			assertNull(shadowOf(a).getNextStartedActivity());
			waitToast(a.getString(R.string.conn_server_timed_out));
		});
		// After the failed page, the list gives way to the failure view.
		assertTrue(a.findViewById(R.id.loadingFail).isShown());
	}

	@Test
	public void searchIgnoresTheLoadingFooterAndKeepsTheRowsOfAnEmptySearch() {
		String bid = loggedInBiz("i21_search@example.com", "搜页店");
		for (int i = 1; i <= 8; i++) {
			addCoupon(bid, "秋季券" + i, 10);
		}
		CouponSearchActivity s = Robolectric.buildActivity(CouponSearchActivity.class).setup().get();
		EditText box = (EditText) s.findViewById(R.id.etCouponSearch);
		ListView list = (ListView) s.findViewById(R.id.couponSearchList);
		box.setText("秋季");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> rows(s, R.id.couponSearchList) == 7);
		// The search list has no header, so its loading footer follows the 7 rows at position 7.
		answering("CouponWebService", "getBizCouponsBySearch", real -> p -> null, () -> {
			list.setSelection(list.getCount() - 1);
			list.layout(0, 0, 480, 800);
			assertEquals(1, list.getFooterViewsCount());
			list.performItemClick(null, 7, 0); // the loading footer
			assertNull(shadowOf(s).getNextStartedActivity());
			// The failed search page removes the loading footer.
			waitFor(() -> list.getFooterViewsCount() == 0);
		});
		// With the real answer back, scrolling to the bottom again loads the eighth coupon.
		list.setSelection(list.getCount() - 1);
		list.layout(0, 0, 480, 800);
		waitFor(() -> rows(s, R.id.couponSearchList) == 8);

		// A search with no match keeps the previous rows, and they still open their coupons.
		box.setText("冬");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitToast(s.getString(R.string.has_no_coupon_search));
		list.performItemClick(null, 0, 0);
		assertEquals(((Coupon) list.getItemAtPosition(0)).getCid(), shadowOf(s).getNextStartedActivity().getStringExtra("cid"));
	}

	@Test
	public void cachesEachQueryApart() {
		String other = loggedInBiz("i21_cache2@example.com", "别的店");
		String bid = loggedInBiz("i21_cache@example.com", "缓存店");
		addCoupon(bid, "代金一", 10);
		online(addCoupon(bid, "代金二", 10), 2);
		coupon(addCoupon(bid, "八折券", 10), "couponType", "D");
		Context c = RuntimeEnvironment.getApplication();
		// The expected counts are 3 coupons in all, 1 of type D, 2 OPEN, 1 ACTIVE after publishing
		// and review, and 0 for the other business. Each query and each business must get its own
		// answer.
		assertEquals("3 1 2 1 0", CouponService.getAllCouponByBidNum(bid, false, c) + " " + CouponService.getAllCouponByTypeNum(bid, "D", false, c)
				+ " " + CouponService.getCouponsNumByBidAndStatus(bid, "OPEN", false, c) + " "
				+ CouponService.getCouponsNumByBidAndStatus(bid, "ACTIVE", false, c) + " " + CouponService.getAllCouponByBidNum(other, false, c));
		// The same queries as lists, page 1 of size 7, give the same numbers: 3 in all, 1 of type
		// D, 2 OPEN, and none for the other business.
		assertEquals("3 1 2 0", CouponService.getCouponsByBid(1, 7, Long.parseLong(bid), false, c).size() + " "
				+ CouponService.getCouponsByCouponType(1, 7, Long.parseLong(bid), "D", false, c).size() + " "
				+ CouponService.getCouponsByBidAndStatus(1, 7, bid, "OPEN", false, c).size() + " "
				+ CouponService.getCouponsByBid(1, 7, Long.parseLong(other), false, c).size());
	}

	@Test
	public void aRecycledRowKeepsItsOwnCouponsPicture() {
		String bid = loggedInBiz("i21_pic@example.com", "图片店");
		addAlbumPhoto(bid, addCoupon(bid, "有图券", 10), Color.RED);
		addCoupon(bid, "无图券", 10);
		Context c = RuntimeEnvironment.getApplication();
		List<Coupon> cs = CouponService.getCouponsByBidAndStatus(1, 7, bid, "OPEN", true, c);
		// The service's order decides which position holds the coupon with the picture.
		int pictured = "有图券".equals(cs.get(0).getCouponName()) ? 0 : 1;
		CouponListAdapter adapter = new CouponListAdapter(c, cs, R.layout.couponlist_item, EmatchBizUtil.couponCache);
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Background tasks are collected instead of run, so the test can run them in any order.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		try {
			View row = adapter.getView(pictured, null, null);
			// Reusing the row starts a second task, for the coupon without a picture.
			adapter.getView(1 - pictured, row, null); // the row now shows the coupon without a picture
			// The new coupon's task runs first and sets the row's picture.
			tasks.get(1).run();
			idle();
			Drawable own = row.findViewById(R.id.couponPhoto).getBackground();
			tasks.get(0).run(); // the old row's task ends last
			idle();
			// The stale task must leave the new coupon's picture as it is.
			assertSame(own, row.findViewById(R.id.couponPhoto).getBackground());
		} finally {
			// The normal executor is restored even when an assertion fails, so later tests run
			// their tasks as usual.
			ShadowPausedAsyncTask.reset();
		}
	}
}
