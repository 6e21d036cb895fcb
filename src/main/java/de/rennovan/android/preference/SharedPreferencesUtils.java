/*
 * Static helpers for SharedPreferences. The two getters return a stored value or, when it is
 * missing, write the given default with a synchronous commit and return that default. The third
 * helper stores a string and commits it at once.
 */
package de.rennovan.android.preference;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class SharedPreferencesUtils {

	@SuppressWarnings("unused")
	private final static Set<String> NEW_PREF_KEYS = new HashSet<String>();

	// an empty stored string counts as missing and is replaced by the default
	public static String getOrSetString(SharedPreferences prefs, String key,
			String defaultValue) {
		String value = prefs.getString(key, "");
		if (value.length() == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, defaultValue);
			editor.commit();
		} else {
			defaultValue = value;
		}
		return defaultValue;
	}

	public static boolean getOrSetBoolean(SharedPreferences prefs, String key,
			boolean defaultValue) {
		// Presence decides, so a stored false is returned rather than replaced by the default.
		if (prefs.contains(key)) {
			return prefs.getBoolean(key, false);
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, defaultValue);
		editor.commit();
		return defaultValue;
	}

    public static void putStringCommit(SharedPreferences sharedPreferences,
			String key, String value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Commit sits in finally, so the editor is committed even if putString throws.
		try {
			editor.putString(key, value);
		} finally {
			editor.commit();
		}
    }
}
