/*
 * Robolectric tests of app start-up. With no preferences, the index screen leads to the guide
 * pages; the button shown on the last page records firstUsed as false and moves on to the logo
 * screen, then to login. With a logged-in business, the index screen leads to the logo screen and
 * then to the main window, showing the product tab. afterLogo moves the main looper past the
 * logo's delay.
 */
package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends MainWindowTestBase {

	/** The logo screen fades in for a second, then moves on. */
	static <T extends Activity> T afterLogo(LogoActivity logo, Class<T> expected) {
		// Two seconds of looper time, more than the one-second fade, so the logo's delayed move
		// has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(logo.isFinishing());
		return next(logo, expected);
	}

	@Test
	public void freshInstallGoesThroughGuideAndLogoToLogin() {
		// Empty preferences make this a first start.
		prefs().edit().clear().commit();
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		assertTrue(index.isFinishing());
		GuideActivity guide = next(index, GuideActivity.class);
		View button = guide.findViewById(R.id.guide_button);
		// The start button stays hidden on the first guide pages.
		assertEquals(View.GONE, button.getVisibility());
		((ViewPager) guide.findViewById(R.id.viewpager)).setCurrentItem(2);
		// Moving to page index 2 reveals it.
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		assertFalse(prefs().getBoolean("firstUsed", true));
		LogoActivity logo = next(guide, LogoActivity.class);
		LoginActivity login = afterLogo(logo, LoginActivity.class);
		assertTrue(login.findViewById(R.id.autoUsername).isShown());
	}

	@Test
	public void loggedInBusinessGoesFromLogoToItsProducts() {
		String bid = loggedInBiz("i4s@example.com", "i4启动店");
		product(bid, "i4启动商品", "ACTIVE");
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		// A logged-in business skips the guide: index goes to the logo screen, then to
		// MainActivity.
		MainActivity main = afterLogo(next(index, LogoActivity.class), MainActivity.class);
		assertEquals(5, main.getTabWidget().getTabCount());
		// The tab shown first is the product list.
		Activity products = main.getCurrentActivity();
		assertTrue(products instanceof Product1Activity);
		waitForRows(products, R.id.productList, R.id.productName, "i4启动商品");
	}
}
