// Stand-in for the JPush Android client's cn.jpush.android.api.JPushInterface: the push service
// only records the alias and tags this device is bound to.
package cn.jpush.android.api;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {

	/** Intent extra holding a pushed message's extra fields (JSON text). */
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static String alias;
	private static Set<String> tags;
	private static int errorCode;
	private static int errors;

	/** The next calls, as many as times, bind nothing and report the code (6002 is a timeout); a test's setting. */
	public static synchronized void failWith(int code, int times) {
		errorCode = code;
		errors = times;
	}

	/** A null alias or null tags leave the bound value unchanged; "" and an empty set clear it. */
	public static void setAliasAndTags(Context context, String alias, Set<String> tags,
			TagAliasCallback callback) {
		int code = 0;
		synchronized (JPushInterface.class) {
			if (errors > 0) {
				errors--;
				code = errorCode;
			} else {
				if (alias != null) {
					JPushInterface.alias = alias;
				}
				if (tags != null) {
					JPushInterface.tags = new LinkedHashSet<String>(tags);
				}
			}
		}
		// The callback runs at once on the calling thread, while the JPush client reports the
		// result later from its own thread.
		callback.gotResult(code, alias, tags);
	}

	public static synchronized String getAlias() {
		return alias;
	}

	public static synchronized Set<String> getTags() {
		return tags;
	}
}
