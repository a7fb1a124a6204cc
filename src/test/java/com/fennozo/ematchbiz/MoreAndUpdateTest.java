/*
 * Drives the More tab, the products tab and the update service under Robolectric against the
 * in-process back end that the tests share through `backend`. Each test logs a business in, sets
 * the server's version and package through ProfileMethods, then builds an activity and clicks its
 * buttons and dialogs. The update path runs from the version dialog's OK, to the UpdateService
 * start intent, to runUpdate, which runs the service and returns the installer intent or null.
 * Static state that tests change (server version, WS_BASE_URL, Product1Activity.status) is put
 * back after every test by restoreShared.
 */
package com.fennozo.ematchbiz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import backend.AccountMethods;
import backend.ProfileMethods;

import com.fennozo.ematchbiz.model.Product;
import com.fennozo.ematchbiz.service.ProductService;
import com.fennozo.ematchbiz.service.UpdateService;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J43 (update), J44 (clear cache), J45 (pick a server), J6/J46 on the More tab. */
@RunWith(RobolectricTestRunner.class)
public class MoreAndUpdateTest extends AppTestBase {

	/**
	 * One signature for both sides in the success case; the failure case pairs it with a differing
	 * one, so only matching signatures let the installer start.
	 */
	private static final Signature KEY = new Signature("30820101a003");

	/**
	 * Runs after each test, failing ones included, so the next test starts at version 1 "1.0", the
	 * office URL and status ACTIVE; tests that raise the version, pick a server or set status OPEN
	 * rely on this reset.
	 */
	@After
	public void restoreShared() {
		ProfileMethods.setVersion(backend, 1, "1.0");
		EmatchBizUtil.WS_BASE_URL = EmatchBizUtil.WS_BASE_URL_OFFICE;
		Product1Activity.status = "ACTIVE";
	}

	@Test
	public void moreTabFindsNewVersionDownloadsAndInstallsIt() throws Exception {
		loggedInBiz("i10a@example.com", "i10更新商家");
		byte[] apk = apk(4096);
		// Version code 2 is above the restored 1, so the tab offers the update, and the name "2.0"
		// is the text the dialog wait looks for.
		ProfileMethods.setVersion(backend, 2, "2.0");
		ProfileMethods.setApk(backend, apk);
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertEquals("当前版本：v1.0", text(more, R.id.tvUpdateVersion));

		AlertDialog dialog = versionDialog(more, R.string.vision_update, "2.0");
		assertEquals("当前版本1.0，发现新版本2.0，是否更新？", shadowOf(dialog).getMessage().toString());
		ok(dialog);
		// Confirming starts a service, not an activity; getNextStartedService also takes it off
		// the queue, so the later assertNull in another test sees nothing left over.
		Intent start = shadowOf(more).getNextStartedService();
		assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());

		// Signatures must be set before the service runs, because a mismatch makes runUpdate
		// return null, as the failure test shows.
		signed(KEY, KEY);
		Intent install = runUpdate(start);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent's data path must hold exactly the bytes the back end served, so the
		// check covers the whole download, not only its length.
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertEquals("下载成功，点击安装", notificationText());
	}

	@Test
	public void productsTabOffersTheUpdateAfterTheListLoads() {
		loggedInBiz("i10b@example.com", "i10列表商家");
		ProfileMethods.setVersion(backend, 3, "3.0");
		Activity products = Robolectric.buildActivity(Product1Activity.class).setup().get();
		// The update dialog is only expected once the list's loading header has gone, so the wait
		// comes first.
		waitFor(() -> products.findViewById(R.id.headLoading).getVisibility() == View.GONE);

		// There is no button click here: the products tab shows the dialog itself after loading.
		AlertDialog dialog = waitForDialog("3.0");
		assertEquals("当前版本1.0，发现新版本3.0，是否更新？", shadowOf(dialog).getMessage().toString());
		ok(dialog);
		assertEquals(UpdateService.class.getName(), shadowOf(products).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void updateSaysCurrentAndReportsFailedDownloads() throws Exception {
		loggedInBiz("i10c@example.com", "i10失败商家");
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) more.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the click only toasts the network error; the saved NetworkInfo is
		// put back so that the next click can reach the back end.
		shadowOf(cm).setActiveNetworkInfo(null);
		button(more, R.string.vision_update).performClick();
		assertEquals(more.getString(R.string.network_is_error), toast());
		shadowOf(cm).setActiveNetworkInfo(network);

		// No version was set in this test, so the server still holds the restored 1 "1.0", and the
		// dialog reports the app as current without starting the service.
		AlertDialog same = versionDialog(more, R.string.vision_update, "已是最新版本");
		assertEquals("当前版本1.0，已是最新版本", shadowOf(same).getMessage().toString());
		assertNull(shadowOf(more).getNextStartedService());

		Intent start = new Intent(more, UpdateService.class);
		ProfileMethods.setApk(backend, new byte[10]); // too short to be a package
		// The service is built and started directly, without the dialog, so that the failure path
		// is run on its own.
		UpdateService service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
		notifications().cancel(4385); // the start notice goes: only a notice posted on the failure shows it
		waitFor(() -> "下载失败".equals(notificationText()));
		// On a failed download the service stops itself and starts no installer activity.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// 2048 bytes gets past the length problem above, so only the signature mismatch set next
		// can make this run fail.
		ProfileMethods.setApk(backend, apk(2048));
		signed(KEY, new Signature("30820101a004")); // signed with another key
		// runUpdate's wait ends on either an installer intent or the failure notice; here it is
		// the notice, so no activity is returned.
		assertNull(runUpdate(start));
		assertEquals("下载失败", notificationText());
	}

	@Test
	public void clearCacheEmptiesTheFolderAndTheSizeLabel() throws Exception {
		loggedInBiz("i10d@example.com", "i10缓存商家");
		File cached = new File(EmatchBizUtil.contentCache, "i10_cached");
		// 3 × 1024 = 3072 bytes, so the size label must carry a K, M or G unit rather than read in
		// plain bytes.
		FileUtil.writeBytes(cached.getPath(), new byte[3 * 1024]);
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertTrue(text(more, R.id.tvCacheSize).matches("[\\d.]+[KMG]B"));

		button(more, R.string.clear_cache).performClick();
		assertEquals("缓存已清除", toast());
		assertFalse(cached.exists());
		// After clearing, the label shows bytes with no unit letter, which the pattern above would
		// reject.
		assertEquals("0B", text(more, R.id.tvCacheSize));
	}

	@Test
	public void testUserPicksAServerAndTheListLoadsFromIt() {
		// The business account is reused if an earlier test already created it in the store;
		// either way bid ends up as the id string.
		Map<String, String> biz = backend.store.first("biz", "loginid", "testbiz@example.com");
		String bid = biz != null ? biz.get("id") : AccountMethods.createBiz(backend, "testbiz@example.com", AccountMethods.md5("123456"), "测试商家");
		// The login is written straight into the preferences instead of going through the login
		// screen.
		prefs().edit().putString("loginUserId", bid).putString("loginUsername", "testbiz@example.com").commit();
		Product p = new Product();
		p.setBid(Long.parseLong(bid));
		p.setProductName("i10_服务器菜品");
		p.setTemplate("default");
		// The product goes in through the service, so the list loaded later from the chosen server
		// contains it.
		ProductService.addProduct(ProductService.genAddProductXml(p));
		FileUtil.deleteDirectory(EmatchBizUtil.baseCache, null); // no list cached by earlier screens
		// The products tab reads this static status; restoreShared sets it back to ACTIVE.
		Product1Activity.status = "OPEN";
		MainActivity.choseServerFrist = 0; // as a login leaves it

		Product1Activity products = Robolectric.buildActivity(Product1Activity.class).setup().get();
		// No server has been chosen yet, so the list is still in its loading state.
		assertEquals(View.VISIBLE, products.findViewById(R.id.headLoading).getVisibility());
		// Robolectric's showDialog(id) asks only onCreateDialog(id); Android asks onCreateDialog(id, args) as the tab does
		products.onCreateDialog(20, null).show();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请选择服务器", shadowOf(choose).getTitle().toString());
		// The dialog's items are EmatchBizUtil.servers in order; index 2 sets WS_BASE_URL_TEST_IN
		// and moves choseServerFrist from 0 to 1.
		assertArrayEquals(EmatchBizUtil.servers, shadowOf(choose).getItems());
		shadowOf(choose).clickOnItem(2);
		assertEquals(EmatchBizUtil.WS_BASE_URL_TEST_IN, EmatchBizUtil.WS_BASE_URL);
		assertEquals(1, MainActivity.choseServerFrist);

		ListView list = (ListView) products.findViewById(R.id.productList);
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		// Position 0 is the list header, so position 1 is the first product row.
		assertEquals("i10_服务器菜品", ((Product) list.getAdapter().getItem(1)).getProductName());
	}

	@Test
	public void moreTabLogsOutAndLeaves() {
		loggedInBiz("i10e@example.com", "i10注销商家");
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		button(more, R.string.exit_app).performClick();
		assertEquals("已注销登录", toast());
		assertNull(prefs().getString("loginUserId", null));
		assertNull(prefs().getString("loginUsername", null));
		assertEquals(LoginActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());

		// The back key is consumed (true) and a confirmation dialog appears; accepting it finishes
		// the tab.
		assertTrue(more.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(more.getString(R.string.isok_exit), shadowOf(exit).getMessage().toString());
		ok(exit);
		assertTrue(more.isFinishing());
	}

	// ---- helpers ----

	/** Clicks the tab's button and waits for the version dialog whose message holds the text. */
	private AlertDialog versionDialog(Activity a, int button, String text) {
		button(a, button).performClick();
		// The dialog is picked by a part of its message, so the same helper waits for both the
		// new-version dialog and the "already current" one.
		return waitForDialog(text);
	}

	private AlertDialog waitForDialog(String text) {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf turns a missing message into "null" instead of throwing, so the wait
			// keeps polling instead of failing.
			return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The dialog's positive button; its click reaches the listener through the main looper. */
	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the posted click work, so the started service is visible as
		// soon as this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs UpdateService as started by the intent; the installer intent it starts, or null once it reports a failure. */
	private Intent runUpdate(Intent start) {
		Application app = RuntimeEnvironment.getApplication();
		// Clears activities started earlier, so one of them cannot be taken for the installer
		// intent.
		shadowOf(app).clearNextStartedActivities();
		Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
		// The wait ends on either outcome; after a failure notice, getNextStartedActivity returns
		// null.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || "下载失败".equals(notificationText()));
		return shadowOf(app).getNextStartedActivity();
	}

	/** The installed app carries the key; the downloaded package is this app's, signed with the other. */
	private static void signed(Signature installed, Signature archive) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// The installed package's record for the app's own package is given the first signature.
		shadowOf(pm).getInternalMutablePackageInfo("com.fennozo.ematchbiz").signatures = new Signature[] { installed };
		PackageInfo info = new PackageInfo();
		info.packageName = "com.fennozo.ematchbiz";
		info.signatures = new Signature[] { archive };
		// The archive record is registered under the cache path of the downloaded package, so the
		// service finds the second signature when it inspects that file.
		shadowOf(pm).setPackageArchiveInfo(new File(EmatchBizUtil.baseCache, "EmatchBiz.apk").getPath(), info);
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static String notificationText() {
		// Reads the notification the service posts under this id, the same id the failure test
		// cancels; null when nothing is posted.
		Notification n = shadowOf(notifications()).getNotification(4385);
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static byte[] apk(int size) {
		byte[] b = new byte[size];
		// Every byte is 7 except the first two, which are set to 'P' and 'K'; the size is the
		// caller's.
		Arrays.fill(b, (byte) 7);
		b[0] = 'P';
		b[1] = 'K';
		return b;
	}

	private static View button(Activity a, int text) {
		// The search starts at the decor view, so a button anywhere in the layout is found;
		// assertNotNull fails the test if the label is missing.
		View b = findButton(a.getWindow().getDecorView(), a.getString(text));
		assertNotNull(b);
		return b;
	}

	private static View findButton(View v, String text) {
		// contentEquals compares with the button's CharSequence text; the search is depth-first
		// and returns the first match in child order.
		if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findButton(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
