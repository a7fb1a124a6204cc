/*
 * Robolectric tests of the main window's five tabs. Each test seeds a logged-in business and its
 * records in the test backend, switches tabs and waits for rows or texts to appear. The status
 * buttons of the product and coupon tabs reload the list from the backend. A status with no
 * records shows the loading-fail panel with a tip. The last test presses back on every tab and
 * answers the exit question.
 */
package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main window's five tabs and leaving the app from them. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest extends MainWindowTestBase {

	/** The view that shows the text (controls without an id). */
	private static View withText(Activity a, int stringId) {
		// Throws IndexOutOfBoundsException if no view shows the text.
		ArrayList<View> found = new ArrayList<View>();
		// Collects views whose text contains the string, ignoring case; the first one found is
		// used.
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(stringId), View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	private static void waitForEmpty(Activity a, String tip) {
		// The panel must be visible and its tip must read the given text.
		waitFor(() -> a.findViewById(R.id.loadingFail).getVisibility() == View.VISIBLE && tip.equals(text(a, R.id.tvLoadTip)));
	}

	@Test
	public void productsTabListsProductsByStatus() {
		String bid = loggedInBiz("i4p@example.com", "i4商品店");
		// Two ACTIVE products and one each OPEN and NEW; no product is offline.
		product(bid, "i4上架一", "ACTIVE");
		product(bid, "i4未发布", "OPEN");
		product(bid, "i4审核中", "NEW");
		product(bid, "i4上架二", "ACTIVE");
		Activity products = tab(main(), 0);
		assertTrue(products instanceof Product1Activity);
		// The default list shows ACTIVE products, the one added later first.
		waitForRows(products, R.id.productList, R.id.productName, "i4上架二", "i4上架一");
		// newBtn lists OPEN products, auditBtn NEW ones.
		products.findViewById(R.id.newBtn).performClick();
		waitForRows(products, R.id.productList, R.id.productName, "i4未发布");
		products.findViewById(R.id.auditBtn).performClick();
		waitForRows(products, R.id.productList, R.id.productName, "i4审核中");
		products.findViewById(R.id.offlineBtn).performClick();
		// With no offline products the empty tip appears.
		waitForEmpty(products, products.getString(R.string.has_no_product_status));
	}

	@Test
	public void couponsTabListsCouponsByStatus() {
		String bid = loggedInBiz("i4c@example.com", "i4优惠店");
		// ACTIVE shows by default, OPEN under newBtn, COMPLETE under offlineBtn, and auditBtn
		// finds none.
		coupon(bid, "i4在线券", "ACTIVE");
		coupon(bid, "i4新券", "OPEN");
		coupon(bid, "i4下线券", "COMPLETE");
		Activity coupons = tab(main(), 1);
		assertTrue(coupons instanceof Coupon1Activity);
		waitForRows(coupons, R.id.couponList, R.id.couponName, "i4在线券");
		coupons.findViewById(R.id.newBtn).performClick();
		waitForRows(coupons, R.id.couponList, R.id.couponName, "i4新券");
		coupons.findViewById(R.id.offlineBtn).performClick();
		waitForRows(coupons, R.id.couponList, R.id.couponName, "i4下线券");
		coupons.findViewById(R.id.auditBtn).performClick();
		waitForEmpty(coupons, coupons.getString(R.string.has_no_coupon_status));
	}

	@Test
	public void accountTabShowsNameAndAuditState() {
		String bid = loggedInBiz("i4a@example.com", "i4账户店");
		MainActivity main = main();
		Activity account = tab(main, 3);
		assertTrue(account instanceof AccountActivity);
		// The name arrives from the backend after the tab opens, so it is waited for.
		waitFor(() -> "i4账户店".equals(text(account, R.id.bizName)));
		assertEquals("i4a@example.com", text(account, R.id.loginInfo));
		// Logged in, so the login button offers logout.
		assertEquals(account.getString(R.string.logout), text(account, R.id.login));
		// the platform starts auditing the business: coming back to the tab shows it
		backend.store.get("biz", bid).put("status", "A");
		// Leaving and reopening the tab makes it query the business again, now showing the audit
		// message in place of the name.
		tab(main, 4);
		tab(main, 3);
		waitFor(() -> "正在审核商家信息,请稍后...".equals(text(account, R.id.bizName)));
	}

	@Test
	public void serviceAndMoreTabsOpenTheirScreens() {
		loggedInBiz("i4m@example.com", "i4更多店");
		MainActivity main = main();
		Activity service = tab(main, 2);
		assertTrue(service instanceof ServiceActivity);
		// The scan button has no id, so it is found by its text.
		withText(service, R.string.qrcode_button).performClick();
		assertEquals(CaptureActivity1.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
		Activity more = tab(main, 4);
		assertTrue(more instanceof MoreActivity);
		// The version line is the label followed by v and the version.
		assertTrue(text(more, R.id.tvUpdateVersion).startsWith(more.getString(R.string.current_version) + "v"));
	}

	@Test
	public void backOnATabAsksBeforeLeaving() {
		loggedInBiz("i4x@example.com", "i4退出店");
		MainActivity main = main();
		// Goes from tab 4 down to 0, so the tab answered yes is the last one.
		for (int i = 4; i >= 0; i--) {
			Activity shown = tab(main, i);
			// Lets the tab switch finish before the key arrives.
			shadowOf(Looper.getMainLooper()).idle();
			// Both key down and key up, so the screen sees a full press whichever it acts on.
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(ask.isShowing());
			assertEquals(main.getString(R.string.isok_exit), shadowOf(ask).getMessage().toString());
			// No on tabs 4 to 1 keeps the app running for the next round; yes on tab 0 finishes
			// its screen.
			ask.getButton(i > 0 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// the tab screen finishes (on a device, a tab screen's finish() finishes the tab host too;
			// Robolectric's Activity.finish stops at the screen)
			assertEquals(i == 0, shown.isFinishing());
			assertFalse(main.isFinishing()); // the tab screen took the key: neither it nor the tab host went back as well
		}
	}
}
