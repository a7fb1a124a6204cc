/*
 * Robolectric shadow of Activity that runs showDialog and removeDialog itself. Each id's dialog is
 * made once through the screen's onCreateDialog(int, Bundle) and cached in this shadow. It is
 * prepared and shown on every call. removeDialog dismisses and drops it, so the next showDialog
 * for that id creates it again.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Managed dialogs as Android runs them: Robolectric's ShadowActivity.showDialog asks only
 * onCreateDialog(int), while Android asks onCreateDialog(int, Bundle), which several screens override.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {

	@RealObject
	private Activity activity;
	private final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// Cached dialogs are reused, so onCreateDialog runs only on an id's first show or after
		// removeDialog.
		Dialog d = dialogs.get(id);
		if (d == null) {
			d = (Dialog) call("onCreateDialog", new Class<?>[] { int.class, Bundle.class }, id, args);
			if (d == null) {
				// A screen that creates no dialog for this id makes the call report false and
				// caches nothing.
				return false;
			}
			dialogs.put(id, d);
		}
		// onPrepareDialog runs before every show, including shows of a cached dialog.
		call("onPrepareDialog", new Class<?>[] { int.class, Dialog.class, Bundle.class }, id, d, args);
		d.show();
		return true;
	}

	@Implementation
	protected void removeDialog(int id) {
		Dialog d = dialogs.remove(id);
		if (d != null) {
			d.dismiss();
		}
	}

	private Object call(String name, Class<?>[] types, Object... args) {
		try {
			// Looked up on Activity itself, so the protected base method is found; invoking it on
			// the real object runs the screen's override.
			Method m = Activity.class.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(activity, args);
		} catch (ReflectiveOperationException e) {
			// Unwraps InvocationTargetException, so the screen's own exception becomes the cause.
			throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
		}
	}
}
