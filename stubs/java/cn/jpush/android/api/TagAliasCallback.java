// Stand-in for the JPush Android client's cn.jpush.android.api.TagAliasCallback.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

	/** code 0 means success. */
	void gotResult(int code, String alias, Set<String> tags);
}
