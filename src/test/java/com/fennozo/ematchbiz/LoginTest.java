/*
 * Drives LoginActivity against the test backend. A good login stores the business in the
 * preferences, binds pushes under an alias built from the business id without delaying the login,
 * finishes, and starts MainActivity on the products tab. A refused push binding is not retried.
 * Bad input is refused without starting anything or storing a login. Every test begins from
 * preferences that were cleared, with firstUsed set to false, before the screen was built.
 */
package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import backend.AccountMethods;

import cn.jpush.android.api.JPushInterface;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends MainWindowTestBase {

	private LoginActivity login;

	@Before
	public void loginScreen() {
		// The preferences are reset before the screen is built, so no earlier login or alias
		// carries over.
		prefs().edit().clear().putBoolean("firstUsed", false).commit();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * Fills both fields and presses the button. The answer arrives later, so callers wait for it.
	 */
	private void logIn(String username, String password) {
		((TextView) login.findViewById(R.id.autoUsername)).setText(username);
		((TextView) login.findViewById(R.id.etPassword)).setText(password);
		login.findViewById(R.id.btLogin).performClick();
	}

	@Test
	public void registeredBusinessLogsInToItsProducts() {
		// another business used the app a moment ago, and its products were loaded
		product(loggedInBiz("i4o@example.com", "i4别家店"), "i4别家商品", "ACTIVE");
		// Another business's products are on screen first, so the login below must show its own
		// products rather than that list.
		waitForRows(main().getCurrentActivity(), R.id.productList, R.id.productName, "i4别家商品");
		// Only the three login keys are removed. Everything else stays as the earlier business
		// left it.
		prefs().edit().remove("loginUserId").remove("loginUsername").remove("loginBizName").commit();

		// The backend stores the MD5 of the password, while the screen is given the plain text.
		String bid = AccountMethods.createBiz(backend, "i4l@example.com", AccountMethods.md5("654321"), "i4登录店");
		product(bid, "i4登录商品", "ACTIVE");
		logIn("i4l@example.com", "654321");
		// peek leaves the started intent in place, so the main window can be built from it below.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(login.getString(R.string.login_success), toast());
		assertTrue(login.isFinishing());
		assertEquals(bid, prefs().getString("loginUserId", null));
		assertEquals("i4l@example.com", prefs().getString("loginUsername", null));
		assertEquals("i4登录店", prefs().getString("loginBizName", null));
		// the device is bound for pushes to this business (JPush stand-in), without holding up the login
		waitFor(() -> ("BIZ_" + bid).equals(prefs().getString("JPushAlias", null)));
		assertEquals("BIZ_" + bid, JPushInterface.getAlias());

		Intent main = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		MainActivity window = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		// The main window opens on tab 0, which holds the product list.
		assertEquals(0, window.getTabHost().getCurrentTab());
		assertTrue(window.getCurrentActivity() instanceof Product1Activity);
		waitForRows(window.getCurrentActivity(), R.id.productList, R.id.productName, "i4登录商品");
	}

	@Test
	public void refusedPushBindingIsNotRetried() {
		String bid = AccountMethods.createBiz(backend, "i22j@example.com", AccountMethods.md5("654321"), "i22推送店");
		JPushInterface.failWith(6003, 1); // the alias is refused, not a timeout
		logIn("i22j@example.com", "654321");
		// Also waits until no thread has LoginActivity frames on its stack, so any retry would
		// already have run before the checks below.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null && Thread.getAllStackTraces().values().stream()
				.noneMatch(stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(LoginActivity.class.getName()))));
		// Neither the preferences nor the push service hold this business's alias.
		assertNull(prefs().getString("JPushAlias", null));
		assertNotEquals("BIZ_" + bid, JPushInterface.getAlias());
	}

	@Test
	public void wrongPasswordAndEmptyUsernameAreRefused() {
		AccountMethods.createBiz(backend, "13912340004", AccountMethods.md5("654321"), "i4错误店");
		logIn("13912340004", "123456");
		// A wrong password gets the server's message after a round trip. An empty username is
		// refused at once, so no wait is needed.
		waitFor(() -> "用户名或密码错误".equals(toast()));
		logIn("", "654321");
		assertEquals(login.getString(R.string.username_null), toast());
		// Neither refusal starts a screen or stores a login.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(prefs().getString("loginUserId", null));
	}
}
