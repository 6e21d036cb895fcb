/*
 * Callback given the store, the changed key, and its old and new values.
 */
package app.prefs;

public interface ProfileListener {
	void onPreferenceChanged(PreferenceStore store, String key, Object oldValue, Object newValue);
}
