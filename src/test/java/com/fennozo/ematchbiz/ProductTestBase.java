/*
 * Makes each product screen test start like a fresh install: before every test it wipes the app's
 * cache tree, recreates its two subfolders, drops the cached category map and clears recorded
 * toasts. The static helpers then serve the tests. They find a shown dialog by its message and
 * read a product name off a list row. They also write a 400x300 PNG into the cache, which a test
 * hands to a screen as a gallery pick, either as a file URI or as Base64 text.
 */
package com.fennozo.ematchbiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.widget.ListView;

import com.fennozo.ematchbiz.model.Product;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.FileUtil;
import com.fennozo.ematchbiz.util.SystemConfig;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Helpers of the product screen tests: a fresh install's caches, clicks by label, pickers, pictures. */
@Config(shadows = ShadowManagedDialogActivity.class)
public abstract class ProductTestBase extends AppTestBase {

	/** Like a new install: no cached lists or pictures from earlier tests. */
	@Before
	public void freshCaches() {
		// Removes the whole base cache, so both subfolders below must be made again before any
		// screen writes into them.
		FileUtil.deleteDirectory(EmatchBizUtil.baseCache, null);
		EmatchBizUtil.contentCache.mkdirs();
		EmatchBizUtil.productCache.mkdirs();
		// Null makes the category codes load again, instead of reusing a map an earlier test left
		// in this static field.
		SystemConfig.catCodeMap = null;
		ShadowToast.reset();
	}

	protected static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for a shown dialog with this message (an update prompt may come up meanwhile, so not just the latest). */
	protected static AlertDialog dialog(String message) {
		// A one-element array, because the lambda may only capture an effectively final variable
		// but must hand the match back.
		AlertDialog[] found = new AlertDialog[1];
		waitFor(() -> {
			// Scans every shown dialog, not just the latest; if several match, the last one in the
			// list is kept.
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// String.valueOf turns a null message into the text "null", so a dialog without a
				// message never matches an ordinary message.
				if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
					found[0] = (AlertDialog) d;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The product on a row of a product list. */
	protected static String name(ListView list, int row) {
		// Casts the adapter's row item, so this throws if the list holds anything other than
		// Product rows.
		return ((Product) list.getItemAtPosition(row)).getProductName();
	}

	/** A picture in the gallery, as the album picker returns it. */
	protected static Uri galleryPicture() throws Exception {
		// Always the same file, overwritten on each call; galleryBase64 relies on this to read
		// back exactly the bytes just written.
		File f = new File(EmatchBizUtil.baseCache, "gallery.png");
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		// One red pixel at (10,10) keeps the picture from being a single colour.
		img.setRGB(10, 10, 0xff0000);
		ImageIO.write(img, "png", f);
		return Uri.fromFile(f);
	}

	protected static String galleryBase64() throws Exception {
		// Writes a fresh picture and encodes its file bytes, so the text equals what a screen
		// reading that URI would upload.
		return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(galleryPicture().getPath()).toPath()));
	}
}
