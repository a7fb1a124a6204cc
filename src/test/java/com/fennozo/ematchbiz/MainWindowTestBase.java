/*
 * Base for tests that open MainActivity; the RealTabs shadows let its tab host run real child
 * screens. Before each test it resets the list screens' static statuses and the reply cache.
 * Helpers seed products and coupons through the app's own services and then move them to a status.
 * Other helpers read list rows the way the adapter draws them, wait for exact rows, and tap tabs.
 */
package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.CouponMethods;
import backend.ProductMethods;

import com.fennozo.ematchbiz.service.CouponService;
import com.fennozo.ematchbiz.service.ProductService;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.FileUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Tests that reach the main window (MainActivity's five tabs): its tab host runs for real (RealTabs). */
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Tabs.class, RealTabs.Group.class, RealTabs.Children.class })
public abstract class MainWindowTestBase extends AppTestBase {

	/** A fresh process: the lists open on their first status and no replies are cached yet. */
	@Before
	public void freshProcess() {
		// The list screens keep their status in static fields, which outlive a test, so each test
		// starts both lists on ACTIVE.
		Product1Activity.status = "ACTIVE";
		Coupon1Activity.status = "ACTIVE";
		// Deleting the cache directory stops replies stored by an earlier test from filling a
		// list.
		FileUtil.deleteDirectory(EmatchBizUtil.baseCache, null);
	}

	/** A product of the business, brought to the status (OPEN, NEW, ACTIVE or COMPLETE) the platform's way. */
	protected void product(String bid, String name, String status) {
		String pid = ProductService.addProduct("<products><product><bid>" + bid + "</bid><productName>" + name
				+ "</productName><price>9.5</price><totalNum>3</totalNum><effectFrom>2025-1-1</effectFrom>"
				+ "<effectTo>2099-12-31</effectTo></product></products>");
		// A new product is OPEN, and every other status passes through NEW first.
		if (!"OPEN".equals(status)) {
			assertEquals("success", ProductService.updateProductStatus(pid, "NEW"));
		}
		if (!"OPEN".equals(status) && !"NEW".equals(status)) {
			// ACTIVE and COMPLETE are then set by the review. For example, ACTIVE goes OPEN, then
			// NEW, then ACTIVE.
			assertEquals("success", ProductMethods.review(backend, pid, status));
		}
	}

	/** A coupon of the business, brought to the status the same way (published whole). */
	protected void coupon(String bid, String name, String status) {
		String cid = CouponService.addCoupon("<coupons><coupon><bid>" + bid + "</bid><couponType>V</couponType><value>5</value>"
				+ "<couponName>" + name + "</couponName><effectFrom>2025-01-01</effectFrom><effectTo>2099-12-31</effectTo>"
				+ "<totalNum>10</totalNum><takeType>UNTAKE</takeType><useType>BOTH</useType></coupon></coupons>").split("`")[1];
		if (!"OPEN".equals(status)) {
			// Past OPEN the coupon is published whole, and the review then sets ACTIVE or
			// COMPLETE, as for products.
			assertEquals("success", CouponService.publishCoupon(cid, 10, 0));
		}
		if (!"OPEN".equals(status) && !"NEW".equals(status)) {
			assertTrue(CouponMethods.review(backend, cid, status));
		}
	}

	/** The names the list's rows show, as its adapter draws them. */
	protected static List<String> rows(ListView list, int nameId) {
		List<String> out = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		// Header and footer rows are skipped, and a list with no adapter gives an empty result.
		for (int i = list.getHeaderViewsCount(); a != null && i < a.getCount() - list.getFooterViewsCount(); i++) {
			// Each row is drawn fresh with no recycled view, so the text is whatever the adapter
			// binds now.
			out.add(((TextView) a.getView(i, null, list).findViewById(nameId)).getText().toString());
		}
		return out;
	}

	/** Waits until the screen's list is shown with exactly these names. */
	protected static void waitForRows(Activity screen, int listId, int nameId, String... names) {
		ListView list = (ListView) screen.findViewById(listId);
		// Both the visibility and the exact names in order must match, so a half-loaded or stale
		// list keeps the wait going.
		waitFor(() -> list.getVisibility() == View.VISIBLE && rows(list, nameId).equals(Arrays.asList(names)));
	}

	protected static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Taps the tab's indicator and gives the screen it shows. */
	protected static Activity tab(MainActivity main, int index) {
		// The indicator is clicked the way a user would, so the tab change goes through the host's
		// own listener.
		main.getTabWidget().getChildTabViewAt(index).performClick();
		return main.getCurrentActivity();
	}
}
