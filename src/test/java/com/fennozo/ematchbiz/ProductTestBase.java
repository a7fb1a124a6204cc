package com.fennozo.ematchbiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fennozo.ematchbiz.model.Product;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.FileUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.robolectric.Robolectric;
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
		FileUtil.deleteDirectory(EmatchBizUtil.baseCache, null);
		EmatchBizUtil.contentCache.mkdirs();
		EmatchBizUtil.productCache.mkdirs();
		ShadowToast.reset();
	}

	/** Clicks the shown view with this label, as a finger would (android:onClick runs). */
	protected static void click(Activity a, String label) {
		click(a.getWindow().getDecorView(), label);
	}

	protected static void click(View root, String label) {
		View v = find(root, label);
		if (v == null) {
			throw new AssertionError("no view labelled " + label);
		}
		v.performClick();
	}

	private static View find(View v, String label) {
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString()) && v.isShown()) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Opens the screen the activity just started, as Android would. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		if (i == null || !type.getName().equals(i.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + i);
		}
		return Robolectric.buildActivity(type, i).setup().get();
	}

	/** Picks a date in the picker that a click on the button opens. */
	protected static void pickDate(View button, int year, int month, int day) {
		button.performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
		d.updateDate(year, month - 1, day);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Runs what the main thread has queued (a dialog button's click arrives that way). */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for a shown dialog with this message (an update prompt may come up meanwhile, so not just the latest). */
	protected static AlertDialog dialog(String message) {
		AlertDialog[] found = new AlertDialog[1];
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
					found[0] = (AlertDialog) d;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	protected static void waitToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The product on a row of a product list. */
	protected static String name(ListView list, int row) {
		return ((Product) list.getItemAtPosition(row)).getProductName();
	}

	/** A picture in the gallery, as the album picker returns it. */
	protected static Uri galleryPicture() throws Exception {
		File f = new File(EmatchBizUtil.baseCache, "gallery.png");
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		img.setRGB(10, 10, 0xff0000);
		ImageIO.write(img, "png", f);
		return Uri.fromFile(f);
	}

	protected static String galleryBase64() throws Exception {
		return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(galleryPicture().getPath()).toPath()));
	}
}
