/*
 * Gives the Robolectric screen tests their shared setup. Before each test it takes the shared
 * back-end from Backend.shared, and after each test it interrupts and joins any thread still
 * running app code. During a test, subclasses seed the back-end and the app's preferences, drive
 * screens by label or id, and call waitFor to poll the main looper until work from worker threads
 * has posted its result. answering swaps one back-end method for a wrapped one for the length of a
 * body and always restores the original afterwards.
 */
package com.fennozo.ematchbiz;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.AccountMethods;
import backend.Backend;
import backend.Method;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Shared by the screen tests: the back-end stand-in, the app's prefs, waiting for worker threads and driving the screens. */
public abstract class AppTestBase {
	/**
	 * Reassigned before every test from Backend.shared. Subclasses seed records through it and
	 * read its store to check what the screens saved.
	 */
	protected Backend backend;

	@Before
	public void startBackend() {
		backend = Backend.shared();
	}

	/** Ends the screens' workers with their test: a late toast of one (the product tab's version check sleeps 5 s) would land in the next test's start. */
	@After
	public void endWorkers() throws InterruptedException {
		List<Thread> workers = new ArrayList<Thread>();
		// A thread counts as a worker when any frame of its stack is in the app's package. The
		// test thread itself is skipped so it never interrupts or joins itself.
		Thread.getAllStackTraces().forEach((t, stack) -> {
			if (t != Thread.currentThread() && Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith("com.fennozo.ematchbiz."))) {
				t.interrupt();
				workers.add(t);
			}
		});
		// One deadline is shared by all the joins, so even three workers wait about one second in
		// total. Each join gets at least 1 ms, because join(0) would wait forever.
		long end = System.currentTimeMillis() + 1000;
		for (Thread t : workers) {
			t.join(Math.max(1, end - System.currentTimeMillis()));
		}
	}

	/** Runs body while the stand-in answers the method through wrap (given its own method), then restores it. */
	protected void answering(String service, String method, UnaryOperator<Method> wrap, Runnable body) {
		// Reads the private services table by reflection to fetch the current Method. If the
		// service name is not in the table, the chained get throws NullPointerException.
		Map<String, Map<String, Method>> services = ReflectionHelpers.getField(backend, "services");
		Method real = services.get(service).get(method);
		backend.on(service, method, wrap.apply(real));
		try {
			body.run();
		} finally {
			// Restoring in finally means a failed assertion inside body cannot leave the wrapped
			// method in place for later tests.
			backend.on(service, method, real);
		}
	}

	/** Runs the main looper until the condition holds; the screens load on worker threads. */
	protected static void waitFor(BooleanSupplier done) {
		// The limit is 15 seconds. Each round first runs queued main-thread work so that posted
		// results land, then checks the condition, then sleeps 20 ms so the workers can progress.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as an unchecked failure instead of looping on.
				throw new RuntimeException(e);
			}
		}
		fail("condition not reached in time");
	}

	protected static SharedPreferences prefs() {
		// Always the same private file, so values committed here are the ones read back through
		// the same name in any screen.
		return RuntimeEnvironment.getApplication().getSharedPreferences("ematch_shared", Context.MODE_PRIVATE);
	}

	/** A registered, approved business in the stand-in, logged in as LoginActivity.saveLoginInfo leaves it; returns its id. */
	protected String loggedInBiz(String username, String bizName) {
		// The password is stored as AccountMethods.md5 of 123456. The login keys are written with
		// commit, so they are on disk before any screen is built.
		String bid = AccountMethods.createBiz(backend, username, AccountMethods.md5("123456"), bizName);
		prefs().edit().putBoolean("firstUsed", false).putString("loginUserId", bid).putString("loginUsername", username)
				.putString("loginBizName", bizName).commit();
		return bid;
	}

	protected static String text(Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String s(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Runs what the main thread has queued (a dialog button's click arrives that way). */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void waitToast(String text) {
		waitFor(() -> text.equals(toast()));
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The first view under v that shows this text (controls without an id). */
	protected static View find(View v, String label) {
		return find(v, label, false);
	}

	/** As find; with shown, only a view that is on screen. */
	protected static View find(View v, String label, boolean shown) {
		// A match is any TextView whose full text equals label; buttons qualify because Button
		// extends TextView. With shown set, a hidden match is passed over and the search continues
		// through its siblings.
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString()) && (!shown || v.isShown())) {
			return v;
		}
		// The search is depth-first in child order, so the first match in layout order wins. For a
		// view that is not a group the loop never runs and the result is null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), label, shown);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks the view of the screen that shows this text (buttons without an id); android:onClick runs. */
	protected static void click(Activity a, String label) {
		View v = find(a.getWindow().getDecorView(), label);
		assertNotNull("no view shows " + label, v);
		v.performClick();
	}

	/** Clicks the shown view with this label, as a finger would. */
	protected static void clickText(Activity a, String label) {
		clickText(a.getWindow().getDecorView(), label);
	}

	protected static void clickText(View root, String label) {
		View v = find(root, label, true);
		assertNotNull("no view labelled " + label, v);
		v.performClick();
	}

	/** All texts shown in the view, joined. */
	protected static String texts(View v) {
		if (v instanceof TextView) {
			// Each text gets a trailing "|": a row holding texts A and B gives "A|B|". Groups add
			// nothing of their own, only their children's texts.
			return ((TextView) v).getText() + "|";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	/** Opens the screen the activity just started, as Android would; it must be of this type. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		// Fails when nothing was started or a different activity was. The started Intent is then
		// reused to build the target, so its extras reach the new screen.
		if (i == null || !type.getName().equals(i.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + i);
		}
		return Robolectric.buildActivity(type, i).setup().get();
	}

	/** Picks a date in the picker that a click on the button opens. */
	protected static void pickDate(View button, int year, int month, int day) {
		button.performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
		// DatePickerDialog months count from zero, so month 3 from the caller becomes 2 here.
		d.updateDate(year, month - 1, day);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's listener is delivered through the main looper, so the looper is
		// drained before returning.
		idle();
	}

	/** Picks a date (yyyy-MM-dd) in the date dialog the button opens. */
	protected static void pickDate(Activity a, int buttonId, String date) {
		String[] f = date.split("-");
		// Splitting yyyy-MM-dd on "-" gives year, month and day. A string with fewer than two
		// dashes throws ArrayIndexOutOfBoundsException.
		pickDate(a.findViewById(buttonId), Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]));
	}

	/** A 60x40 PNG of this colour. */
	protected static byte[] png(int color) {
		Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return png(b);
	}

	protected static byte[] png(Bitmap b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect.
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
