package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.AccountMethods;
import backend.CouponMethods;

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
		String cid = coupon(bid, "i9代金券", 0, 30, 2, -1);
		AccountMethods.addHolding(backend, uid, cid, 3, 0);
		ActivityController<ServiceActivity> tab = Robolectric.buildActivity(ServiceActivity.class).setup();
		click(tab.get(), s(R.string.qrcode_button));
		Intent scan = shadowOf(tab.get()).getNextStartedActivity();
		tab.pause();
		CaptureActivity1 capture = Robolectric.buildActivity(CaptureActivity1.class, scan).setup().get();
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		shadowOf(camera).invokePreviewCallback(frame(qr(cid, uid)));
		waitFor(capture::isFinishing);
		// on a phone the replies may come back before onResume clears the scan: here they always do
		SharedPreferences.OnSharedPreferenceChangeListener repliesFirst = (p, key) -> {
			long end = System.currentTimeMillis() + 5000;
			while (ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog && !tab.get().reshandler.hasMessages(1)
					&& System.currentTimeMillis() < end) {
				LockSupport.parkNanos(20_000_000);
			}
		};
		prefs().registerOnSharedPreferenceChangeListener(repliesFirst);
		tab.resume();
		prefs().unregisterOnSharedPreferenceChangeListener(repliesFirst);

		AlertDialog consume = latestDialog();
		assertEquals(s(R.string.you_can_use) + 2 + s(R.string.choose_num_and_ok), text(consume, R.id.tvCanUsedTip));
		assertEquals("i9代金券", text(consume, R.id.service_coupon_name));
		((EditText) consume.findViewById(R.id.service_original_price)).setText("100");
		assertEquals("80.0", text(consume, R.id.service_reality_price));
		consume.findViewById(R.id.btUsedNum).performClick();
		AlertDialog count = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		count.getListView().performItemClick(null, 1, 1);
		assertEquals("2" + s(R.string.coupon_unit), text(consume, R.id.btUsedNum));
		assertEquals("60.0", text(consume, R.id.service_reality_price));
		consume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> s(R.string.consume_success).equals(toast()));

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
		String foreign = coupon(other, "i9别家券", 0, 30, 1, -1);
		String early = coupon(bid, "i9未开始券", 3, 30, 1, -1);
		String late = coupon(bid, "i9过期券", -30, -1, 1, -1);
		String once = coupon(bid, "i9每人一张", 0, 30, 1, 1);
		AccountMethods.addHolding(backend, uid, once, 2, 0);
		assertEquals("success", UsageService.consumeCoupon2(bid, once, uid, "1", "", ""));
		ActivityController<ServiceActivity> tab = Robolectric.buildActivity(ServiceActivity.class).setup();

		assertEquals(s(R.string.dimensional_code_not_valid), scan(tab, "not a code"));
		assertEquals(s(R.string.no_match_biz), scan(tab, qr(foreign, uid)));
		assertEquals(s(R.string.coupon_not_start), scan(tab, qr(early, uid)));
		assertEquals(s(R.string.coupon_is_expiry), scan(tab, qr(late, uid)));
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
		assertEquals("success", UsageService.consumeCoupon2(bid, cid, uid, "8", "800", "640.0"));
		ActivityController<ServiceActivity> tab = Robolectric.buildActivity(ServiceActivity.class).setup();
		click(tab.get(), s(R.string.service_user_history));
		Activity history = Robolectric.buildActivity(UsageHistoryActivity.class,
				shadowOf(tab.get()).getNextStartedActivity()).setup().get();
		ListView list = history.findViewById(R.id.usageList);
		waitFor(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
		assertEquals(1 + 7, list.getAdapter().getCount());
		list.setSelection(list.getAdapter().getCount() - 1);
		waitFor(() -> list.getAdapter().getCount() == 1 + 8);
		View first = list.getAdapter().getView(1, null, list);
		assertTrue(texts(first).contains("i9洗车券(编号:8)"));
	}

	// ---- helpers ----

	/** A published voucher (20 off) of the business, valid from today+fromDays to today+toDays. */
	private String coupon(String bid, String name, int fromDays, int toDays, int onceUsed, int eachUsed) {
		String res = CouponService.addCoupon("<coupons><coupon><bid>" + bid + "</bid><couponType>V</couponType><value>20</value>"
				+ "<couponName>" + name + "</couponName><effectFrom>" + LocalDate.now().plusDays(fromDays) + "</effectFrom>"
				+ "<effectTo>" + LocalDate.now().plusDays(toDays) + "</effectTo><totalNum>10</totalNum>"
				+ "<onceUsed>" + onceUsed + "</onceUsed><eachUsed>" + eachUsed + "</eachUsed></coupon></coupons>");
		String cid = res.substring(res.indexOf('`') + 1);
		assertEquals("success", CouponService.publishCoupon(cid, 10, 0));
		assertTrue(CouponMethods.review(backend, cid, "ACTIVE"));
		return cid;
	}

	/** What the buyer's app shows: "cid=..,uid=.." encrypted as util.Des decrypts it. */
	private static String qr(String cid, String uid) throws Exception {
		Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
		des.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
				.generateSecret(new DESKeySpec("CHANGEME".getBytes(StandardCharsets.UTF_8))));
		return Base64.getEncoder().encodeToString(des.doFinal(("cid=" + cid + ",uid=" + uid).getBytes(StandardCharsets.UTF_8)));
	}

	/** A 640x480 NV21 camera frame showing the text as a QR code. */
	private static byte[] frame(String text) throws Exception {
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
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
		waitFor(() -> toast() != null);
		return toast();
	}

	static AlertDialog latestDialog() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String text(android.app.Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
