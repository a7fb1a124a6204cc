/*
 * Robolectric tests of the three registration screens against the test backend's store. Each test
 * drives a screen by typing and clicking, waits for a toast or for the screen to finish, then
 * checks the stored records and the shared preferences. Register2 asks for a code, keeping the
 * pending id and name in preferences, and accepts the code to create the business and log in.
 * RegisterActivity creates the account and its business check in one submit. ValiCodeActivity
 * checks a code against a countdown and can send a new one.
 */
package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import backend.AccountMethods;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J3: registering a business by a code (Register2), and the two other registration screens. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AppTestBase {

	@Test
	public void registersWithTheCodeAndThenLogsIn() {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Reaches Register2 through the login screen's button, so that button's intent is covered
		// as well.
		login.findViewById(R.id.btRegister).performClick();
		// Robolectric records started screens without launching them, so Register2 is built from
		// the intent the login screen started.
		Activity reg = Robolectric.buildActivity(Register2Activity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		String name = "i5reg@example.com";
		type(reg, R.id.regUsername, name);
		type(reg, R.id.regPassword, "abc123");
		// Asks the backend for a code; the toast waited for next shows the reply has arrived.
		reg.findViewById(R.id.btReapply).performClick();
		waitToast(reg.getString(R.string.getVcodeSuccess));
		// The pending registration row holds the code, which the test types instead of receiving
		// it.
		Map<String, String> pending = backend.store.first("registrations", "loginid", name);
		// The screen keeps the pending row's id and the name in preferences for the later submit.
		assertEquals(pending.get("id"), prefs().getString("regUserId", null));
		assertEquals(name, prefs().getString("regUsername", null));

		type(reg, R.id.etVcodeInput, pending.get("code"));
		reg.findViewById(R.id.btSubmit).performClick();
		// Finishing happens only after the backend accepts the code.
		waitFor(reg::isFinishing);
		assertEquals(reg.getString(R.string.reg_success), toast());
		String bid = backend.store.first("biz", "loginid", name).get("id");
		// Success logs the new business in and drops the pending name.
		assertEquals(bid, prefs().getString("loginUserId", null));
		assertNull(prefs().getString("regUsername", null));

		// A new login screen proves the name and password stored by registration work.
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.autoUsername, name);
		type(login, R.id.etPassword, "abc123");
		login.findViewById(R.id.btLogin).performClick();
		waitFor(login::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusesBadNamesShortPasswordsTakenNamesAndWrongCodes() {
		AccountMethods.createBiz(backend, "i5taken@example.com", AccountMethods.md5("123456"), "");
		Activity reg = Robolectric.buildActivity(Register2Activity.class).setup().get();
		type(reg, R.id.regPassword, "abc123");
		// An empty name is refused before any request, so the toast is read at once instead of
		// waited for.
		reg.findViewById(R.id.btReapply).performClick();
		assertEquals(reg.getString(R.string.username_null), toast());
		// A five-digit name is refused as a bad name.
		type(reg, R.id.regUsername, "12345");
		reg.findViewById(R.id.btReapply).performClick();
		assertEquals(reg.getString(R.string.username_error), toast());
		type(reg, R.id.regUsername, "i5short@example.com");
		// Three characters is refused as too short, while the six of abc123 pass.
		type(reg, R.id.regPassword, "abc");
		reg.findViewById(R.id.btReapply).performClick();
		assertEquals(reg.getString(R.string.password_error), toast());
		// The refused attempt left no pending registration behind.
		assertNull(backend.store.first("registrations", "loginid", "i5short@example.com"));

		type(reg, R.id.regUsername, "i5taken@example.com");
		type(reg, R.id.regPassword, "abc123");
		reg.findViewById(R.id.btReapply).performClick();
		// The taken-name answer comes from the backend, so it is waited for.
		waitToast(reg.getString(R.string.user_isexist));

		// A mobile number is accepted as a login name as well.
		type(reg, R.id.regUsername, "13955500005");
		reg.findViewById(R.id.btReapply).performClick();
		waitToast(reg.getString(R.string.getVcodeSuccess));
		String code = backend.store.first("registrations", "loginid", "13955500005").get("code");
		// A code sure to differ from the stored one: 000000, unless that is the stored code, then
		// 111111.
		type(reg, R.id.etVcodeInput, code.equals("000000") ? "111111" : "000000");
		reg.findViewById(R.id.btSubmit).performClick();
		// Waits until the most recent dialog has closed, after the submit's reply was handled.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// A wrong code keeps the screen open and creates no business.
		assertFalse(reg.isFinishing());
		assertNull(backend.store.first("biz", "loginid", "13955500005"));
	}

	@Test
	public void registerScreenWithAgreementMakesTheAccount() {
		Activity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Opens the agreement through its visible label.
		click(reg, "注册条款");
		Intent deal = shadowOf(reg).getNextStartedActivity();
		Activity dealScreen = Robolectric.buildActivity(DealActivity.class, deal).setup().get();
		// The agreement text shows in the no_data view; more than 20 characters shows it loaded.
		assertTrue(text(dealScreen, R.id.no_data).length() > 20);
		click(dealScreen, "返回");
		assertTrue(dealScreen.isFinishing());

		String name = "i5full@example.com";
		type(reg, R.id.regUsername, name);
		type(reg, R.id.regPassword, "abc123");
		// Differs from the password by one character, so the mismatch check is hit before anything
		// is sent.
		type(reg, R.id.regRePass, "abc124");
		type(reg, R.id.etBizName, "一号店");
		type(reg, R.id.etLinkMan, "张三");
		type(reg, R.id.etLinkPhone, "13900000000");
		reg.findViewById(R.id.submitChech).performClick();
		// The mismatch is caught on the screen, so the toast is already there.
		assertEquals(reg.getString(R.string.repass_error), toast());
		type(reg, R.id.regRePass, "abc123");
		reg.findViewById(R.id.submitChech).performClick();
		waitFor(reg::isFinishing);
		assertEquals(reg.getString(R.string.reg_success), toast());
		Map<String, String> biz = backend.store.first("biz", "loginid", name);
		// The password is stored as its MD5 hash, not as typed.
		assertEquals(AccountMethods.md5("abc123"), biz.get("passwd"));
		// The business name goes into a bizchecks row linked by the new business id.
		assertEquals("一号店", backend.store.first("bizchecks", "bid", biz.get("id")).get("name"));

		// The same login name a second time, which the backend must refuse.
		reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(reg, R.id.regUsername, name);
		type(reg, R.id.regPassword, "abc123");
		type(reg, R.id.regRePass, "abc123");
		type(reg, R.id.etBizName, "二号店");
		type(reg, R.id.etLinkMan, "李四");
		type(reg, R.id.etLinkPhone, "13900000001");
		reg.findViewById(R.id.submitChech).performClick();
		waitToast(reg.getString(R.string.user_isexist));
	}

	@Test
	public void codeScreenKeepsThePendingNameApartFromTheLogin() {
		String name = "i5vali@example.com";
		Activity reg = Robolectric.buildActivity(Register2Activity.class).setup().get();
		type(reg, R.id.regUsername, name);
		type(reg, R.id.regPassword, "abc123");
		reg.findViewById(R.id.btReapply).performClick();
		waitToast(reg.getString(R.string.getVcodeSuccess));
		// The pending id that Register2 saved is handed to the code screen as urid, together with
		// the name.
		String urid = prefs().getString("regUserId", null);

		Intent it = new Intent().putExtra("username", name).putExtra("urid", urid);
		Activity vali = Robolectric.buildActivity(ValiCodeActivity.class, it).setup().get();
		// Opening the code screen leaves loginUsername unset; the name stays under regUsername
		// until a code is accepted.
		assertNull(prefs().getString("loginUsername", null));
		assertEquals(name, prefs().getString("regUsername", null));
		type(vali, R.id.etVcodeInput, "wrong");
		click(vali, "提交");
		waitToast(vali.getString(R.string.vcode_error));
		// The current code, kept to show it no longer helps once time is up.
		String before = backend.store.get("registrations", urid).get("code");

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51)); // the countdown runs out
		type(vali, R.id.etVcodeInput, before);
		click(vali, "提交");
		// After the countdown the screen refuses even the right code itself, so the toast is read
		// without waiting.
		assertEquals(vali.getString(R.string.getVcodeTimeOut), toast());
		// Running out of time enables the resend button again.
		assertTrue(vali.findViewById(R.id.btReapply).isEnabled());
		vali.findViewById(R.id.btReapply).performClick();
		// Resending disables the button while a new countdown runs; the backend now holds a new
		// code.
		waitFor(() -> !vali.findViewById(R.id.btReapply).isEnabled());
		String code = backend.store.get("registrations", urid).get("code");
		type(vali, R.id.etVcodeInput, code);
		click(vali, "提交");
		waitFor(vali::isFinishing);
		Intent main = shadowOf(vali).getNextStartedActivity();
		// On success the code screen opens MainActivity on tab index 3, the account tab.
		assertEquals(3, main.getIntExtra("index", 0));
		String bid = backend.store.first("biz", "loginid", name).get("id");
		assertEquals(bid, prefs().getString("loginUserId", null));
		// Success moves the name from regUsername to loginUsername.
		assertEquals(name, prefs().getString("loginUsername", null));
		assertNull(prefs().getString("regUsername", null));
	}
}
