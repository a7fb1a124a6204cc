package com.fennozo.ematchbiz;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import backend.AccountMethods;
import backend.Backend;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Shared by the screen tests: the back-end stand-in, the app's prefs and waiting for worker threads. */
public abstract class AppTestBase {
	protected Backend backend;

	@Before
	public void startBackend() {
		backend = Backend.shared();
	}

	/** Runs the main looper until the condition holds; the screens load on worker threads. */
	protected static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not reached in time");
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ematch_shared", Context.MODE_PRIVATE);
	}

	/** A registered, approved business in the stand-in, logged in as LoginActivity.saveLoginInfo leaves it; returns its id. */
	protected String loggedInBiz(String username, String bizName) {
		String bid = AccountMethods.createBiz(backend, username, AccountMethods.md5("123456"), bizName);
		prefs().edit().putBoolean("firstUsed", false).putString("loginUserId", bid).putString("loginUsername", username)
				.putString("loginBizName", bizName).commit();
		return bid;
	}

	protected static String text(Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}
}
