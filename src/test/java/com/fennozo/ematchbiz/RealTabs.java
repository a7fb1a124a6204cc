/*
 * Robolectric shadows that swap Robolectric's own shadows of the tab classes for empty ones, so
 * Android's tab code runs unchanged, and take over only how LocalActivityManager runs tab screens.
 * Children keeps one controller per tab id and the one now shown, plus whether the host is
 * resumed. startActivity pauses the old screen and resumes the new one only while the host is
 * resumed. dispatchResume and dispatchPause carry the current screen along with the host.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shadows that let MainActivity's tab host run Android's own TabHost/TabActivity code (Robolectric's
 * shadows of them keep tabs in a list and start no tab screens); only the starting of the embedded
 * tab screens, which Android does through ActivityThread, goes through Robolectric's controllers.
 * MainWindowTestBase installs them.
 */
public final class RealTabs {

	private RealTabs() {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	/**
	 * Embedded screens: each tab's screen is created once with the tab host as its parent; the one
	 * shown is resumed while the tab host is, and paused when another tab shows or the host pauses.
	 */
	@Implements(LocalActivityManager.class)
	public static class Children {
		@RealObject
		private LocalActivityManager real;
		/**
		 * Keyed by tab id; entries are never removed, so coming back to a tab reuses the screen
		 * made the first time.
		 */
		private final Map<String, ActivityController<? extends Activity>> started = new HashMap<String, ActivityController<? extends Activity>>();
		private ActivityController<? extends Activity> current;
		/**
		 * Mirrors whether the tab host is resumed; a tab screen is only ever resumed while this is
		 * true.
		 */
		private boolean resumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> c = started.get(id);
			// Pauses the outgoing screen only when a different tab takes over and the host is
			// running; starting the shown id again leaves it alone.
			if (current != null && current != c && resumed) {
				current.pause();
			}
			if (c == null) {
				// The screen class comes from the intent's component, so a tab intent without an
				// explicit component fails here.
				c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				// Copies the manager's parent into the screen's mParent field, so the screen sees
				// the tab host as getParent().
				ReflectionHelpers.setField(Activity.class, c.get(), "mParent", ReflectionHelpers.getField(real, "mParent"));
				// Create, start and postCreate only; resume happens below, and only if the host is
				// resumed.
				c.create().start().postCreate(null);
				started.put(id, c);
			}
			// Example: tab 0 shown while resumed, then tab 1 started: tab 0 was paused above, tab
			// 1 is created and resumed here; starting tab 1 again does neither.
			if (current != c && resumed) {
				c.resume();
			}
			current = c;
			// The real TabHost places this window's decor view in its content area.
			return c.get().getWindow();
		}

		@Implementation
		protected void dispatchResume() {
			// Set before resuming, so a tab started while the host runs is resumed too.
			resumed = true;
			if (current != null) {
				current.resume();
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (current != null && resumed) {
				current.pause();
			}
			resumed = false;
		}

		@Implementation
		protected Activity getCurrentActivity() {
			// Null until the first tab has been started.
			return current == null ? null : current.get();
		}
	}
}
