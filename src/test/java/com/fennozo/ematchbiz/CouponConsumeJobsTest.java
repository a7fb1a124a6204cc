/*
 * Drives the service tab through consuming coupons by QR code and through the paged usage history,
 * using the in-memory back-end. Each test seeds a logged-in business, a user, vouchers published
 * through CouponService, and the user's holdings. It then either feeds a real camera frame to
 * CaptureActivity1, or commits the scan result into the shared preferences and pauses and resumes
 * the tab, after which the tab handles the code. Outcomes are checked in the consume dialog, in
 * toasts, and in the back-end's usages and holdings rows. Helpers build codes encrypted the way
 * the buyer's app does and wait for dialogs on the main looper.
 */
package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.AccountMethods;
import backend.CouponMethods;
import backend.Store;

import com.fennozo.ematchbiz.service.CouponService;
import com.fennozo.ematchbiz.service.UsageService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J35 consuming a coupon by QR code and J36 the usage history, from the service tab. */
@RunWith(RobolectricTestRunner.class)
public class CouponConsumeJobsTest extends AppTestBase {

	@Test
	public void scanningABuyersCodeConsumesTheChosenNumberOfVouchers() throws Exception {
		String bid = loggedInBiz("i9scan@example.com", "i9扫码店");
		String uid = AccountMethods.addUser(backend, "13900000091", "i9小王");
		// A 20-off voucher valid from today for 30 days with onceUsed 2. The user holds 3, yet the
		// dialog checked below offers only 2.
		String cid = coupon(bid, "i9代金券", 0, 30, 2, -1);
		AccountMethods.addHolding(backend, uid, cid, 3, 0);
		ActivityController<ServiceActivity> tab = Robolectric.buildActivity(ServiceActivity.class).setup();
		click(tab.get(), s(R.string.qrcode_button));
		Intent scan = shadowOf(tab.get()).getNextStartedActivity();
		// The tab is paused before the scanner opens, so the later resume is what picks up the
		// result the scanner leaves behind.
		tab.pause();
		CaptureActivity1 capture = Robolectric.buildActivity(CaptureActivity1.class, scan).setup().get();
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		// Feeds one synthetic preview frame to the camera callback. The scanner decodes it and
		// finishes by itself, and waitFor watches for that.
		shadowOf(camera).invokePreviewCallback(frame(qr(cid, uid)));
		waitFor(capture::isFinishing);
		// on a phone the replies may come back before onResume clears the scan: here they always do
		SharedPreferences.OnSharedPreferenceChangeListener repliesFirst = (p, key) -> {
			// Runs on each preference change during resume. It blocks that thread for up to 5 s
			// while a progress dialog is showing and reshandler has no message 1 queued, checking
			// every 20 ms, so the back-end replies are queued before the resume goes on.
			long end = System.currentTimeMillis() + 5000;
			while (ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog && !tab.get().reshandler.hasMessages(1)
					&& System.currentTimeMillis() < end) {
				LockSupport.parkNanos(20_000_000);
			}
		};
		prefs().registerOnSharedPreferenceChangeListener(repliesFirst);
		tab.resume();
		// Removed straight after resume, so later preference writes in the test are not held up.
		prefs().unregisterOnSharedPreferenceChangeListener(repliesFirst);

		AlertDialog consume = latestDialog();
		assertEquals(s(R.string.you_can_use) + 2 + s(R.string.choose_num_and_ok), text(consume, R.id.tvCanUsedTip));
		assertEquals("i9代金券", text(consume, R.id.service_coupon_name));
		((EditText) consume.findViewById(R.id.service_original_price)).setText("100");
		// One voucher of 20 off a price of 100 leaves 80.0.
		assertEquals("80.0", text(consume, R.id.service_reality_price));
		consume.findViewById(R.id.btUsedNum).performClick();
		AlertDialog count = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// List position 1 is the second choice, 2 vouchers. The total then becomes 100 − 2×20 =
		// 60.0.
		count.getListView().performItemClick(null, 1, 1);
		assertEquals("2" + s(R.string.coupon_unit), text(consume, R.id.btUsedNum));
		assertEquals("60.0", text(consume, R.id.service_reality_price));
		consume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> s(R.string.consume_success).equals(toast()));

		// Two vouchers give two usage rows. The first keeps the typed 100 and the 60.0 total, and
		// the holding's canUse falls from 3 to 1.
		List<Map<String, String>> usages = backend.store.where("usages", "cid", cid);
		assertEquals(2, usages.size());
		assertEquals("60.0", usages.get(0).get("price"));
		assertEquals("100", usages.get(0).get("orgPrice"));
		assertEquals("1", backend.store.first("holdings", "uid", uid, "cid", cid).get("canUse"));
	}

	@Test
	public void codesThatCannotBeUsedAreRefused() throws Exception {
		String bid = loggedInBiz("i9refuse@example.com", "i9验券店");
		String other = AccountMethods.createBiz(backend, "i9other@example.com", AccountMethods.md5("123456"), "i9别家");
		String uid = AccountMethods.addUser(backend, "13900000092", "i9小李");
		// foreign belongs to another business, early starts in 3 days, late ended yesterday, and
		// once has eachUsed 1.
		String foreign = coupon(other, "i9别家券", 0, 30, 1, -1);
		String early = coupon(bid, "i9未开始券", 3, 30, 1, -1);
		String late = coupon(bid, "i9过期券", -30, -1, 1, -1);
		String once = coupon(bid, "i9每人一张", 0, 30, 1, 1);
		AccountMethods.addHolding(backend, uid, once, 2, 0);
		// One of once is consumed directly, so the scan at the end is refused. The usage count
		// checked there stays at this single row.
		assertEquals("success", UsageService.consumeCoupon2(bid, once, uid, "1", "", ""));
		ActivityController<ServiceActivity> tab = Robolectric.buildActivity(ServiceActivity.class).setup();

		// Text that is not an encrypted code is refused as invalid. The remaining three codes
		// decrypt but fail the business check and the two date checks.
		assertEquals(s(R.string.dimensional_code_not_valid), scan(tab, "not a code"));
		assertEquals(s(R.string.no_match_biz), scan(tab, qr(foreign, uid)));
		assertEquals(s(R.string.coupon_not_start), scan(tab, qr(early, uid)));
		assertEquals(s(R.string.coupon_is_expiry), scan(tab, qr(late, uid)));
		// This refusal comes as a dialog message rather than a toast, so scan() cannot be used
		// here.
		prefs().edit().putString("scanResult", qr(once, uid)).commit();
		tab.pause().resume();
		AlertDialog none = latestDialog();
		assertEquals(s(R.string.no_used_coupon), shadowOf(none).getMessage().toString());
		assertEquals(1, backend.store.where("usages", "cid", once).size());
	}

	@Test
	public void usageHistoryPagesThroughTheConsumedCoupons() throws Exception {
		String bid = loggedInBiz("i9history@example.com", "i9记录店");
		String uid = AccountMethods.addUser(backend, "13900000093", "i9小张");
		String cid = coupon(bid, "i9洗车券", 0, 30, 8, -1);
		AccountMethods.addHolding(backend, uid, cid, 8, 0);
		// Eight vouchers consumed in one go give eight usage rows. The history adapter counts 1 +
		// 7 before paging and 1 + 8 after.
		assertEquals("success", UsageService.consumeCoupon2(bid, cid, uid, "8", "800", "640.0"));
		ActivityController<ServiceActivity> tab = Robolectric.buildActivity(ServiceActivity.class).setup();
		click(tab.get(), s(R.string.service_user_history));
		Activity history = Robolectric.buildActivity(UsageHistoryActivity.class,
				shadowOf(tab.get()).getNextStartedActivity()).setup().get();
		ListView list = history.findViewById(R.id.usageList);
		waitFor(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
		assertEquals(1 + 7, list.getAdapter().getCount());
		// Selecting the last item scrolls the list to its end, which makes the history fetch the
		// next page.
		list.setSelection(list.getAdapter().getCount() - 1);
		waitFor(() -> list.getAdapter().getCount() == 1 + 8);
		View first = list.getAdapter().getView(1, null, list);
		// The newest usage comes first, so position 1 is the row numbered 8.
		assertTrue(texts(first).contains("i9洗车券(编号:8)"));
	}

	@Test
	public void eachConsumptionTakesOnlyThePriceEnteredForIt() throws Exception {
		String bid = loggedInBiz("i18price@example.com", "i18价格店");
		String uid = AccountMethods.addUser(backend, "13900001801", "i18小周");
		String cid = coupon(bid, "i18代金券", 0, 30, 1, -1);
		AccountMethods.addHolding(backend, uid, cid, 3, 0);
		ActivityController<ServiceActivity> tab = Robolectric.buildActivity(ServiceActivity.class).setup();
		// "." and then "100" are typed in turn, and only the last text counts: 100 − 20 = 80.0.
		assertEquals("80.0", consume(tab, cid, uid, ".", "100").get("price"));
		// A second scan with nothing typed must not carry the earlier 100 over, so it records an
		// empty orgPrice and a price of 0.0.
		Map<String, String> untouched = consume(tab, cid, uid);
		assertEquals("", untouched.get("orgPrice"));
		assertEquals("0.0", untouched.get("price"));
		// Typing 100 and then clearing it records the same values as typing nothing.
		Map<String, String> cleared = consume(tab, cid, uid, "100", "");
		assertEquals("", cleared.get("orgPrice"));
		assertEquals("0.0", cleared.get("price"));
	}

	@Test
	public void usageHistoryShowsAFailedPageAndPagesOnAfterRetry() throws Exception {
		String bid = loggedInBiz("i18history@example.com", "i18记录店");
		String uid = AccountMethods.addUser(backend, "13900001802", "i18小郑");
		String cid = coupon(bid, "i18洗车券", 0, 30, 8, -1);
		AccountMethods.addHolding(backend, uid, cid, 8, 0);
		assertEquals("success", UsageService.consumeCoupon2(bid, cid, uid, "8", "800", "640.0"));
		// Held in an array so the wrapper lambda can change it. Once the named page has failed,
		// the value is set to empty so the next request for it goes through.
		String[] failing = { "1" }; // the page that fails, once
		// The wrapper answers null for the failing page, which the screen reports with the
		// server-timeout toast. Every other request goes to the real method.
		answering("UsageWebService", "getBizUsages", pages -> p -> {
			if (failing[0].equals(p.get("currentPage"))) {
				failing[0] = "";
				return null;
			}
			return pages.call(p);
		}, () -> {
			Activity history = Robolectric.buildActivity(UsageHistoryActivity.class).setup().get();
			ListView list = history.findViewById(R.id.usageList);
			View failed = history.findViewById(R.id.loadingFail);
			waitFor(failed::isShown);
			assertEquals(s(R.string.link_server_timeout), toast());
			// Makes page 2 fail once as well. The retry reloads the first page, and the scroll to
			// the end then fails.
			failing[0] = "2";
			click(history, s(R.string.retry));
			waitFor(() -> list.isShown() && list.getAdapter().getCount() == 1 + 7);
			list.setSelection(list.getAdapter().getCount() - 1);
			waitFor(failed::isShown);
			// After this retry the first page shows again, and a further scroll loads page 2,
			// which now succeeds.
			click(history, s(R.string.retry));
			waitFor(() -> list.isShown() && list.getAdapter().getCount() == 1 + 7);
			list.setSelection(list.getAdapter().getCount() - 1);
			waitFor(() -> list.getAdapter().getCount() == 1 + 8);
		});
	}

	@Test
	public void aReusedUsageRowShowsOnlyItsOwnCouponsPhoto() throws Exception {
		String bid = loggedInBiz("i18photo@example.com", "i18照片店");
		String uid = AccountMethods.addUser(backend, "13900001803", "i18小吴");
		// Two single-voucher coupons. Only pictured gets a photos record of kind CBP owned by its
		// cid, holding a red PNG in base64.
		String pictured = coupon(bid, "i18有图券", 0, 30, 1, -1), bare = coupon(bid, "i18无图券", 0, 30, 1, -1);
		backend.store.insert("photos", Store.rec("kind", "CBP", "owner", pictured, "data", Base64.getEncoder().encodeToString(png(Color.RED))));
		for (String cid : new String[] { pictured, bare }) {
			AccountMethods.addHolding(backend, uid, cid, 1, 0);
			assertEquals("success", UsageService.consumeCoupon2(bid, cid, uid, "1", "", ""));
		}
		Activity history = Robolectric.buildActivity(UsageHistoryActivity.class).setup().get();
		ListView list = history.findViewById(R.id.usageList);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 + 2);
		View row = list.getAdapter().getView(2, null, list); // the pictured coupon's usage (newest first)
		list.getAdapter().getView(1, row, list); // the row scrolled on to the usage without a photo
		// A fresh row for the pictured usage shows that its photo does load, so the null asserted
		// next on the reused row is not just a slow load.
		ImageView fresh = list.getAdapter().getView(2, null, list).findViewById(R.id.ucouponPhoto);
		waitFor(() -> ReflectionHelpers.getField(fresh, "mUri") != null);
		assertNull(ReflectionHelpers.getField(row.findViewById(R.id.ucouponPhoto), "mUri"));
	}

	// ---- helpers ----

	/** Scans the buyer's code, types each text in turn as the price, confirms; returns the usage recorded. */
	private Map<String, String> consume(ActivityController<ServiceActivity> tab, String cid, String uid, String... prices) throws Exception {
		// Cleared so that waitToast matches this consumption's toast and not one left from an
		// earlier call.
		ShadowToast.reset();
		prefs().edit().putString("scanResult", qr(cid, uid)).commit();
		tab.pause().resume();
		AlertDialog consume = latestDialog();
		for (String price : prices) {
			((EditText) consume.findViewById(R.id.service_original_price)).setText(price);
		}
		consume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast(s(R.string.consume_success));
		List<Map<String, String>> usages = backend.store.where("usages", "cid", cid);
		return usages.get(usages.size() - 1);
	}

	/** A published voucher (20 off) of the business, valid from today+fromDays to today+toDays. */
	private String coupon(String bid, String name, int fromDays, int toDays, int onceUsed, int eachUsed) {
		String res = CouponService.addCoupon("<coupons><coupon><bid>" + bid + "</bid><couponType>V</couponType><value>20</value>"
				+ "<couponName>" + name + "</couponName><effectFrom>" + LocalDate.now().plusDays(fromDays) + "</effectFrom>"
				+ "<effectTo>" + LocalDate.now().plusDays(toDays) + "</effectTo><totalNum>10</totalNum>"
				+ "<onceUsed>" + onceUsed + "</onceUsed><eachUsed>" + eachUsed + "</eachUsed></coupon></coupons>");
		// The reply carries the new cid after its first backtick. Without a backtick, indexOf
		// gives −1 and the whole reply would be taken.
		String cid = res.substring(res.indexOf('`') + 1);
		// All 10 of totalNum are published and the coupon is then reviewed to ACTIVE. Each step is
		// asserted, so a seeding failure stops the test here.
		assertEquals("success", CouponService.publishCoupon(cid, 10, 0));
		assertTrue(CouponMethods.review(backend, cid, "ACTIVE"));
		return cid;
	}

	/** What the buyer's app shows: "cid=..,uid=.." encrypted as util.Des decrypts it. */
	private static String qr(String cid, String uid) throws Exception {
		// DES in ECB mode with PKCS5 padding; the ciphertext is base64-encoded so it can travel as
		// QR text.
		Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
		des.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
				.generateSecret(new DESKeySpec("CHANGEME".getBytes(StandardCharsets.UTF_8))));
		return Base64.getEncoder().encodeToString(des.doFinal(("cid=" + cid + ",uid=" + uid).getBytes(StandardCharsets.UTF_8)));
	}

	/** A 640x480 NV21 camera frame showing the text as a QR code. */
	private static byte[] frame(String text) throws Exception {
		// The 400×400 code sits at x 120–519 and y 40–439 inside the 640-wide luminance plane.
		// Dark modules are set to 0 on a background of 255.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
		// An NV21 frame is a full-size Y plane followed by a half-size VU plane: 640×480×3/2 =
		// 460800 bytes. Only the Y plane is drawn on.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		java.util.Arrays.fill(nv21, (byte) 255);
		for (int y = 0; y < 400; y++) {
			for (int x = 0; x < 400; x++) {
				if (code.get(x, y)) {
					nv21[(y + 40) * 640 + x + 120] = 0;
				}
			}
		}
		return nv21;
	}

	/** Scans the code as the scanner would leave it and returns the toast that follows. */
	private static String scan(ActivityController<ServiceActivity> tab, String code) {
		ShadowToast.reset();
		prefs().edit().putString("scanResult", code).commit();
		tab.pause().resume();
		// Waits for any toast at all. The reset before the write keeps a toast from the previous
		// scan from being taken for this one.
		waitFor(() -> toast() != null);
		return toast();
	}

	static AlertDialog latestDialog() {
		// Passes over progress dialogs the tab shows while loading and waits until a non-progress
		// dialog is actually showing.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String text(android.app.Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
