/*
 * Keeps an in-memory map of preference values, seeded from subclass defaults and overlaid with the
 * default SharedPreferences, and refreshes it whenever those preferences change. Construction runs
 * readDefaults, a first reload, onLoaded(preferences) when that reload changed the map size,
 * listener registration and finally initialize. On each change the whole map is reloaded, then
 * onValueChanged and every profile listener receive the key's value from before and after the
 * reload.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.logging.LogFactory;
import app.logging.TaggedLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class PreferenceCache implements SharedPreferences.OnSharedPreferenceChangeListener, PreferenceStore {
	protected final TaggedLogger logger= LogFactory.getObjectLogger(this);
	private final List<ProfileListener> profileListeners= new ArrayList<ProfileListener>();
	private final Map<String,Object> values;

	/**
	 * These subclass hooks run from the constructor, before the subclass's own field initializers,
	 * and readDefaults must return a mutable map because it becomes the cache itself.
	 */
	public PreferenceCache(final Context context) {
		final SharedPreferences preferences;
		
		values= readDefaults(context);
		preferences= PreferenceManager.getDefaultSharedPreferences(context);
		if( reloadPreferences(preferences, false) ) {
			onLoaded(preferences);
		}

		preferences.registerOnSharedPreferenceChangeListener(this);

		initialize(context);
	}

	@SuppressWarnings("unchecked")
	private boolean reloadPreferences(SharedPreferences sharedPreferences, boolean clear) {
		final Map<String,Object> nextValues;
		final boolean oldSizeBigger;
		
		nextValues= (Map<String, Object>) sharedPreferences.getAll();
		// Compared before any clearing, so it is true when sizes differ either way; for example 5
		// cached defaults against 3 stored keys gives true.
		oldSizeBigger= values.size() != nextValues.size();
		// Clearing drops keys that exist only in the defaults, so after any change such keys read
		// as null until they are stored.
		if( clear ) {
			values.clear();
		}
		values.putAll(nextValues);
		
		onLoaded();
		
		return oldSizeBigger;
	}

	@SuppressWarnings("unchecked")
	public <T> T getPreference(String key) {
		return (T)values.get(key);
	}

	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		final Object oldValue;
		final Object newValue;
		
		// Read before the reload so the old value survives it.
		oldValue= values.get(key);
		reloadPreferences(sharedPreferences, true);
		newValue= values.get(key);
		
		logger.info( "Preference {0} changed: {1} -> {2}", key, oldValue, newValue);
		onValueChanged(sharedPreferences, key, oldValue, newValue);
		
		// Adding or removing a listener from inside this callback would modify the list during
		// iteration and throw ConcurrentModificationException.
		for( ProfileListener listener : profileListeners) {
			listener.onPreferenceChanged( this, key, oldValue, newValue);
		}
	}
	
	public void putValue(String key, Object value) {
		// Affects only the cache; SharedPreferences is not written, and the next change reload
		// clears the entry unless the key is stored there.
		values.put(key, value);
	}
	
	/**
	 * Called after every preference load.
	 */
	protected abstract void onLoaded();

	public void startListening(final Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
	}

	public void stopListening(final Context context) {
		final SharedPreferences sharedPreferences;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Called once at the end of construction.
	 * 
	 * @param context
	 */
	protected abstract void initialize(final Context context);

	/**
	 * Called when the first load changed the number of values and when defaults are applied.
	 * 
	 * @param preferences
	 */
	protected abstract void onLoaded(final SharedPreferences preferences);

	/**
	 * onChanged callback. Executed on every preference change.
	 * 
	 * @param preferences
	 * @param key changed key
	 * @param oldValue previous value
	 * @param currentValue updated value
	 */
	protected abstract void onValueChanged(final SharedPreferences preferences, final String key, final Object oldValue, final Object currentValue);

	/**
	 * Reset default preferences.
	 * @param context
	 */
	public void restoreDefaults(Context context) {
		// Overwrites cached values with fresh defaults without touching SharedPreferences.
		values.putAll( readDefaults(context) );
		applyDefaults(context);
		logger.info("Default preference values restored.");
	}
	
	protected abstract Map<String,Object> readDefaults(Context context);
	
	/**
	 * Apply default preferences at hand.
	 * @param context
	 */
	public void applyDefaults(Context context) {
		onLoaded( PreferenceManager.getDefaultSharedPreferences(context) );
	}
	
	@Override
	public void addProfileListener(ProfileListener listener) {
		// Duplicates are kept and each entry is notified separately.
		profileListeners.add(listener);
		logger.debugFormat( "Profile listener registered: {0}", listener.getClass().getSimpleName());
	}
	
	@Override
	public void removeProfileListener(ProfileListener listener) {
		profileListeners.remove(listener);
		logger.debugFormat( "Profile listener unregistered: {0}", listener.getClass().getSimpleName());
	}
}
