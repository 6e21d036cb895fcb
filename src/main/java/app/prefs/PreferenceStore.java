/*
 * Contract for typed preference lookup, toggling change listening, restoring defaults and
 * registering profile listeners.
 */
package app.prefs;

import android.content.Context;

public interface PreferenceStore {
	<T> T getPreference(String key);
	void startListening(Context context);
	void stopListening(Context context);
	void restoreDefaults(Context context);
	void addProfileListener(ProfileListener listener);
	void removeProfileListener(ProfileListener listener);
}
