/*
 * Tests the password and session jobs across the login, forget-password, new-password, account and
 * More screens. assertLogins is the shared check: it drives the login screen and, on success,
 * waits until the push alias for the business id is bound. Tests call it before and after each
 * change, to show which password the back end now accepts and to leave a bound session for the
 * logout checks.
 */
package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import backend.AccountMethods;

import cn.jpush.android.api.JPushInterface;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J4 reset a forgotten password, J5 change it, J6 log out, J7 push registration at login. */
@RunWith(RobolectricTestRunner.class)
public class PasswordAndSessionTest extends AppTestBase {

	@Test
	public void resetsAForgottenPasswordByCode() {
		String name = "13955500011";
		// The account is created straight in the back end with the md5 of the password, as the
		// login screen expects.
		AccountMethods.createBiz(backend, name, AccountMethods.md5("123456"), "五号店");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, login.getString(R.string.forget_password));
		Activity forget = Robolectric.buildActivity(ForgetPswdActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		type(forget, R.id.forgetpswdUsername, "i5nobody@example.com");
		forget.findViewById(R.id.btapplyPassport).performClick();
		waitToast(forget.getString(R.string.user_noexist));

		type(forget, R.id.forgetpswdUsername, name);
		forget.findViewById(R.id.btapplyPassport).performClick();
		// The apply button is disabled once a code has been issued, and the back end keeps that
		// code in "resets".
		waitFor(() -> !forget.findViewById(R.id.btapplyPassport).isEnabled());
		String code = backend.store.first("resets", "loginid", name).get("code");
		// Whichever of two fixed codes differs from the real one is typed, so this first attempt
		// is always wrong.
		type(forget, R.id.etVcodeInput, code.equals("000000") ? "111111" : "000000");
		click(forget, "下一步");
		waitToast(forget.getString(R.string.vcode_error));
		type(forget, R.id.etVcodeInput, code);
		click(forget, "下一步");
		waitFor(forget::isFinishing);

		Activity set = Robolectric.buildActivity(SetNewPswdActivity.class, shadowOf(forget).getNextStartedActivity()).setup().get();
		assertEquals("账号：" + name, text(set, R.id.forgetusername));
		type(set, R.id.etNewPassword, "newpass1");
		type(set, R.id.etConfirmPass, "newpass2");
		click(set, "完成");
		// Mismatched entries are refused on the screen with a toast, with no finish and no
		// request.
		assertEquals(set.getString(R.string.tip_confirm_pass_error), toast());
		type(set, R.id.etConfirmPass, "newpass1");
		click(set, "完成");
		waitFor(set::isFinishing);
		assertEquals(set.getString(R.string.modify_password_success), toast());
		assertEquals(LoginActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
		// After the reset the old password is refused and the new one accepted.
		assertLogins(name, "123456", false);
		assertLogins(name, "newpass1", true);
	}

	@Test
	public void changesThePasswordFromTheAccountTab() {
		String name = "13955500012";
		loggedInBiz(name, "六号店");
		Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		click(account, account.getString(R.string.btn_modi_password));
		Activity modi = Robolectric.buildActivity(ModiPassActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
		type(modi, R.id.etOldPassword, "654321");
		type(modi, R.id.etNewPassword, "abcdef");
		type(modi, R.id.etConfirmPass, "abcdef");
		click(modi, "完成");
		// A wrong old password is refused by the back end; the retry with "123456" succeeds.
		waitToast(modi.getString(R.string.modify_password_error));
		type(modi, R.id.etOldPassword, "123456");
		click(modi, "完成");
		waitFor(modi::isFinishing);
		assertEquals(modi.getString(R.string.modify_password_success), toast());
		// A successful change also closes the account tab, clears the stored login and opens the
		// login screen.
		assertTrue(account.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(modi).getNextStartedActivity().getComponent().getClassName());
		assertNull(prefs().getString("loginUserId", null));
		assertNull(prefs().getString("loginUsername", null));
		assertLogins(name, "123456", false);
		assertLogins(name, "abcdef", true);
	}

	@Test
	public void loginBindsThePushAliasAndTags() {
		String name = "13955500013";
		String bid = AccountMethods.createBiz(backend, name, AccountMethods.md5("123456"), "七号店");
		assertLogins(name, "123456", true);
		waitFor(() -> ("BIZ_" + bid).equals(prefs().getString("JPushAlias", null)));
		// Login binds the alias "BIZ_" + id and the tags BIZ and BIZ_id.
		assertEquals(new HashSet<String>(Arrays.asList("BIZ", "BIZ_" + bid)), JPushInterface.getTags());
	}

	@Test
	public void logsOutFromTheAccountAndTheMoreTab() {
		String name = "13955500014";
		AccountMethods.createBiz(backend, name, AccountMethods.md5("123456"), "八号店");
		assertLogins(name, "123456", true);
		Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		// This view on the account tab logs out.
		account.findViewById(R.id.login).performClick();
		assertLoggedOut(account);
		assertNull(prefs().getString("loginBizName", null));
		assertTrue(account.isFinishing());

		assertLogins(name, "123456", true);
		Activity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		click(more, more.getString(R.string.exit_app));
		assertLoggedOut(more);

		assertLogins(name, "123456", true);
		String alias = JPushInterface.getAlias();
		JPushInterface.failWith(6001, 2); // clearing the binding is refused, not timed out: neither tab retries
		Robolectric.buildActivity(AccountActivity.class).setup().get().findViewById(R.id.login).performClick();
		click(more, more.getString(R.string.exit_app));
		// Both refused logouts leave the binding from the last login unchanged.
		assertEquals(alias, JPushInterface.getAlias());
	}

	private static void assertLoggedOut(Activity tab) {
		assertEquals(tab.getString(R.string.cancel_login), toast());
		assertNull(prefs().getString("loginUserId", null));
		assertNull(prefs().getString("loginUsername", null));
		// A logout clears both the alias and the tags.
		assertEquals("", JPushInterface.getAlias());
		assertTrue(JPushInterface.getTags().isEmpty());
		Intent next = shadowOf(tab).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	/** Logs in on the login screen; with ok it must reach the tabs, else be refused by the back end. */
	private void assertLogins(String name, String password, boolean ok) {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.autoUsername, name);
		type(login, R.id.etPassword, password);
		// Old toasts are dropped, so the refusal check only sees this attempt's toast.
		ShadowToast.reset();
		login.findViewById(R.id.btLogin).performClick();
		if (ok) {
			waitFor(login::isFinishing);
			assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
			String alias = "BIZ_" + backend.store.first("biz", "loginid", name).get("id");
			// Waiting for the alias makes later alias checks see this login's binding rather than
			// a previous one.
			waitFor(() -> alias.equals(JPushInterface.getAlias())); // the push binding is done
		} else {
			waitToast("用户名或密码错误");
			assertTrue(!login.isFinishing());
		}
	}
}
