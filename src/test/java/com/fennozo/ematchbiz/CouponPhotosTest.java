/*
 * Exercises a coupon's album screen: adding pictures from the gallery through the app's own crop
 * screen, deleting them with a long press, and saving. A save removes deleted photos right away,
 * while new pictures go to UploadCouponService, which the test runs itself through runUploads. The
 * album helper reads the stored photo rows of kind CPS that belong to the coupon. Some tests delay
 * or null the photo service's replies with backend.on, and they put the usual handlers back in
 * finally with ProfileMethods.register, so later tests see the normal backend.
 */
package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.GridView;

import backend.ProfileMethods;

import com.fennozo.ematchbiz.service.UploadCouponService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * J33 add and delete coupon photos. The uploader's clean-up of sent rows (DbUtil.deleteData) is mended
 * on another branch: these tests look only at what reaches the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponPhotosTest extends CouponJobsBase {

	/**
	 * Returns the coupon's stored photo rows in stored order. Positions 0 and 1 are compared with
	 * the grid's places.
	 */
	private List<Map<String, String>> album(String cid) {
		return backend.store.where("photos", "kind", "CPS", "owner", cid);
	}

	/** Adds a picture from the gallery through the crop screen. */
	private static void addFromGallery(CouponPhotosActivity p, int color) throws Exception {
		choose(p, R.id.btn_add, 1);
		Intent pick = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Writes a real PNG into the cache directory, named by colour so each call gets its own
		// file. The screen must be able to read the file the gallery reply points to.
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick" + color + ".png");
		Files.write(png.toPath(), png(color));
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		Intent crop = shadowOf(p).getNextStartedActivity();
		// The crop intent runs through CropImgActivity for real. Its result code and intent are
		// then handed back to the album screen, as Android would deliver them.
		CropImgActivity c = Robolectric.buildActivity(CropImgActivity.class, crop).setup().get();
		click(c, R.id.save);
		shadowOf(p).receiveResult(crop, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
	}

	/** Runs the upload service the photo screen started, as Android would. */
	private static void runUploads() {
		// The screen must already have started the service. Reading the started service consumes
		// it, so each call expects one new start.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UploadCouponService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(UploadCouponService.class, started).create();
	}

	/** The album screen of the coupon, as the create dialog or the detail screen's photo tap opens it. */
	private static CouponPhotosActivity open(String cid, int photos) {
		CouponPhotosActivity p = Robolectric.buildActivity(CouponPhotosActivity.class, new Intent().putExtra("cid", cid)).setup().get();
		// Waits until the grid shows the expected count and the progress bar is gone, so callers
		// start from a fully loaded album.
		waitFor(() -> p.findViewById(R.id.grv_content).isShown() && ((GridView) p.findViewById(R.id.grv_content)).getCount() == photos
				&& !p.findViewById(R.id.progressBar).isShown());
		return p;
	}

	@Test
	public void addsThenDeletesAndAddsInOneSave() throws Exception {
		String bid = loggedInBiz("i8_photo@example.com", "相册店");
		String cid = addCoupon(bid, "有图的券", 10);
		CouponPhotosActivity p = open(cid, 0);
		shadowOf(p).callOnActivityResult(2, Activity.RESULT_CANCELED, null); // the camera cancelled: nothing to crop
		assertNull(shadowOf(p).getNextStartedActivity());
		// With nothing changed, the send button only reports that the album is unchanged and
		// uploads nothing.
		click(p, R.id.btn_send);
		assertEquals("相册没有被修改，无须上传", toast());
		addFromGallery(p, Color.YELLOW);
		addFromGallery(p, Color.CYAN);
		// Pressing back with unsaved pictures asks first. Confirming saves them, closes the screen
		// and queues both pictures for the upload service.
		p.onBackPressed();
		assertEquals(p.getString(R.string.photo_not_save), dialogMessage());
		ok();
		waitFor(p::isFinishing);
		runUploads();
		waitFor(() -> album(cid).size() == 2);
		// Keeps the first stored id, to show later that the deleted photo is gone and not merely
		// kept.
		String first = album(cid).get(0).get("id");

		CouponPhotosActivity q = open(cid, 2);
		GridView grid = (GridView) q.findViewById(R.id.grv_content);
		// Long-pressing place 0 removes that photo from the grid, and the added picture brings the
		// count back to 2.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		addFromGallery(q, Color.GREEN);
		assertEquals(2, grid.getCount());
		click(q, R.id.btn_send);
		waitFor(() -> q.getString(R.string.upload_success).equals(toast()));
		assertTrue(q.isFinishing());
		// By the time the screen finishes, the deletion has been stored. Only one row is left
		// until the queued picture is uploaded.
		assertEquals(1, album(cid).size());
		runUploads();
		waitFor(() -> album(cid).size() == 2);
		// Neither of the two remaining ids is the one that was deleted.
		assertTrue(!first.equals(album(cid).get(0).get("id")) && !first.equals(album(cid).get(1).get("id")));
	}

	private static CouponPhotosActivity start(String cid) {
		// Unlike open, returns at once without waiting for the album to load.
		return Robolectric.buildActivity(CouponPhotosActivity.class, new Intent().putExtra("cid", cid)).setup().get();
	}

	@Test
	public void aThumbnailKeepsThePlaceOfItsPhoto() {
		String bid = loggedInBiz("i21_place@example.com", "缺图店");
		String cid = addCoupon(bid, "缺图的券", 10);
		addAlbumPhoto(bid, cid, Color.RED);
		addAlbumPhoto(bid, cid, Color.BLUE);
		String failing = album(cid).get(0).get("id");
		album(cid).get(0).remove("data"); // its download fails
		CouponPhotosActivity p = start(cid);
		GridView grid = (GridView) p.findViewById(R.id.grv_content);
		// Place 1 has to fill even though place 0 never downloads, so each thumbnail stays at its
		// own photo's index.
		waitFor(() -> grid.getCount() == 2 && grid.getAdapter().getItem(1) != null);
		// Deleting place 1 must remove the second photo's row and leave the failing first photo as
		// the only one.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 0);
		click(p, R.id.btn_send);
		waitToast(p.getString(R.string.upload_success));
		assertEquals(failing + " 1", album(cid).get(0).get("id") + " " + album(cid).size());
	}

	@Test
	public void addsWhileTheAlbumDownloads() throws Exception {
		String bid = loggedInBiz("i21_busy@example.com", "忙图店");
		String cid = addCoupon(bid, "下载中的券", 10);
		addAlbumPhoto(bid, cid, Color.RED);
		addAlbumPhoto(bid, cid, Color.BLUE);
		String data = album(cid).get(0).get("data");
		// asked shows that the first download has begun. gate holds each download for up to 5
		// seconds, so the picture is added while a download is still in progress.
		CountDownLatch asked = new CountDownLatch(1), gate = new CountDownLatch(1);
		backend.on("PhotoWebService", "getPhotoByPtr", q -> {
			asked.countDown();
			gate.await(5, TimeUnit.SECONDS);
			return data;
		});
		try {
			CouponPhotosActivity p = start(cid);
			waitFor(() -> asked.getCount() == 0);
			addFromGallery(p, Color.GREEN); // while the first download waits
			// Releasing the gate lets the downloads finish. The grid must then hold three items,
			// with both downloaded photos filled in at places 0 and 1.
			gate.countDown();
			GridView grid = (GridView) p.findViewById(R.id.grv_content);
			waitFor(() -> grid.getCount() == 3 && grid.getAdapter().getItem(0) != null && grid.getAdapter().getItem(1) != null);
		} finally {
			// The countDown is repeated in case the test failed before reaching it, which frees
			// any waiting handler. register puts the normal photo handlers back.
			gate.countDown();
			ProfileMethods.register(backend);
		}
	}

	@Test
	public void anAlbumThatDidNotArriveCrashesNothing() throws Exception {
		String cid = addCoupon(loggedInBiz("i21_none@example.com", "无册店"), "无册的券", 10);
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions that escape any thread are collected here instead of ending the run. The
		// former handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		// The album request answers null.
		backend.on("PhotoWebService", "getPhotosById", q -> null);
		try {
			CouponPhotosActivity p = start(cid);
			waitFor(() -> !p.findViewById(R.id.progressBar).isShown());
			// The short pause gives late background work time to fail before the list of crashes
			// is checked.
			Thread.sleep(300);
			assertEquals("[]", crashes.toString());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
			ProfileMethods.register(backend);
		}
	}

	@Test
	public void savingOnlyAdditionsClosesItsProgressDialog() throws Exception {
		String cid = addCoupon(loggedInBiz("i21_flag@example.com", "标记店"), "标记的券", 10);
		// couponRefresh is set beforehand. A save with only additions must still close its
		// progress dialog.
		prefs().edit().putInt("couponRefresh", 1).commit();
		CouponPhotosActivity p = open(cid, 0);
		addFromGallery(p, Color.YELLOW);
		click(p, R.id.btn_send);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}
}
