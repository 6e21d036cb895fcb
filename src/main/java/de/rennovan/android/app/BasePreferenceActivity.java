/*
 * Preference-screen counterpart of BaseActivity, with the same startup sequence and lifecycle
 * forwarding, using a PreferenceBinder as its Injector. After setup it listens to the screen's
 * SharedPreferences and, on every change, rewrites the summaries of list, text and multi-select
 * preferences from their current values. cleanup removes that listener and, for subclasses
 * implementing ProfileListener, their registration with the application. Subclasses must supply
 * getHelpUrl.
 */
package de.rennovan.android.app;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.logging.LogFactory;
import app.logging.TaggedLogger;
import app.prefs.ProfileListener;
import de.rennovan.android.app.binding.Injector;
import de.rennovan.android.app.binding.PreferenceBinder;
import de.rennovan.android.app.binding.PreferenceLayout;
import lib.core.PermissionFilter;

import java.util.LinkedList;
import java.util.List;

@PreferenceLayout(resource = "preferences")
public abstract class BasePreferenceActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	protected final TaggedLogger	logger	= LogFactory.getLogger(this);

	protected Injector				lifecycleHelper;

	private final List<BroadcastReceiver>	receivers	= new LinkedList<BroadcastReceiver>();

	protected abstract String getHelpUrl();

	protected BaseApplication application;


	protected void cleanup() {
		if (lifecycleHelper != null) {
			lifecycleHelper.unbindPauseServices();
		}
		unregisterReceivers();
		if (getPreferenceScreen() != null) {
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}
		// Screens that listen to the settings model register themselves with the application.
		if (this instanceof ProfileListener) {
			application.unregisterListener((ProfileListener) this);
		}
	}


	/**
	 * Unlike BaseActivity, onPostInit runs before the binder is created and regardless of
	 * isSkipped. onInitHook and the preference listener run only when not skipped.
	 */
	protected void setup(final Bundle savedInstanceState) {
		onBeforeSetup();
		onPrepare(savedInstanceState);
		onPostInit();

		// PreferenceBinder is assignable to the Injector field, so the lifecycle callbacks call it
		// the same way.
		lifecycleHelper = new PreferenceBinder(this);
		if (!isSkipped()) {
			lifecycleHelper.startServices();
			lifecycleHelper.bindServices(false);
			onInitHook();
			registerPreferenceListener(savedInstanceState);
		}

	}


	@SuppressWarnings("deprecation")
	protected void updateSummary(final Preference screen) {
		if (screen instanceof ListPreference) {
			final ListPreference listPref = (ListPreference) screen;
			screen.setSummary(listPref.getEntry());
		} else if (screen instanceof EditTextPreference) {
			final EditTextPreference editTextPref = (EditTextPreference) screen;
			// A null text counts as empty, so the summary never shows "null".
			final String value = editTextPref.getText() == null ? ""
					: editTextPref.getText();
			final String summary = screen.getSummary() == null ? "" : screen.getSummary().toString();
			// Keeps only the summary's first line as a label and replaces everything after it with
			// the value, so repeated calls do not pile up lines. For example, "Port\n80" with text
			// "8080" becomes "Port\n8080", and "Port" with empty text becomes "Port\n".
			final int eol = summary.indexOf('\n');
			final String prefix = (eol != -1) ? summary.substring(0, eol) : summary;
			screen.setSummary(new StringBuilder(prefix).append('\n').append(value)
					.toString());
		} else if (screen instanceof MultiSelectListPreference) {
			final MultiSelectListPreference multiSelectPref = (MultiSelectListPreference) screen;
			// The selected values are joined with ", " in the set's iteration order.
			screen.setSummary(TextUtils.join(", ", multiSelectPref.getValues()));
		}
	}


	/**
	 * Walks nested groups depth first; only leaf preferences get a summary update, and the groups
	 * keep theirs.
	 */
	protected void updateSummaries(final PreferenceGroup preferenceGroup) {
		for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
			final Preference preference = preferenceGroup.getPreference(i);
			if (preference instanceof PreferenceGroup) {
				updateSummaries((PreferenceGroup) preference);
			} else {
				updateSummary(preference);
			}
		}
	}


	protected void openHelp(final String url) {
		if (!PermissionFilter.isEmpty(url)) {
			final Intent intent = new Intent(this, HelpActivity.class);
			intent.putExtra("title", getTitle());
			intent.putExtra("url", url);
			this.startActivity(intent);
		}
	}


	protected void registerPreferenceListener(final Bundle savedInstanceState) {
		// Without a screen there is nothing to listen to. Summaries are filled once here so they
		// show values before the first change.
		if (getPreferenceScreen() != null) {
			getPreferenceScreen()
					.getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);
			updateSummaries(getPreferenceScreen());
		}
	}


	protected void onEnabled() {
		// do nothing
	}


	protected void onPrepare(final Bundle savedInstanceState) {
		enableHomeUp();
	}


	protected void onPostInit() {
		// for child classes
	}


	public boolean isSkipped() {
		return application.isSkipped();
	}


	protected void onInitHook() {
		// for child classes
	}


	protected void onPreCreate() {
		// for child classes
	}


	protected void enableHomeUp() {
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}


	protected void onBeforeSetup() {
		// for child classes
	}


	protected void unregisterReceivers() {
		for (BroadcastReceiver receiver : receivers) {
			unregisterReceiver(receiver);
		}
		receivers.clear();
	}


	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		logger.verboseMessage("onCreate()");
		this.application = (BaseApplication) getApplication();

		onPreCreate();

		super.onCreate(savedInstanceState);

		setup(savedInstanceState);
	}


	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Unlike BaseActivity, the help entry is always kept; openHelp ignores an empty URL from
		// getHelpUrl.
		getMenuInflater().inflate(LayoutRes.default_options_menu, menu);
		return true;
	}


	@Override
	protected void onDestroy() {
		logger.verboseMessage("onDestroy()");
		cleanup();
		super.onDestroy();
		logger.debug("Activity destroyed.");
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		if (item.getItemId() == IdRes.help) {
			openHelp(getHelpUrl());
			return true;
		}
		return false;
	}


	@Override
	protected void onPause() {
		logger.verboseMessage("onPause()");
		super.onPause();
		if (lifecycleHelper != null) {
			lifecycleHelper.unbindResumeServices();
		}
	}


	@Override
	protected void onResume() {
		logger.verboseMessage("onResume()");
		super.onResume();
		if (lifecycleHelper != null) {
			lifecycleHelper.resume();
		}
		// onEnabled is called here and again in onStart, both times only when isSkipped is true.
		if (isSkipped()) {
			onEnabled();
		}
	}


	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// The changed key is ignored; every summary on the screen is recomputed.
		if (getPreferenceScreen() != null) {
			updateSummaries(getPreferenceScreen());
		}
	}


	@Override
	protected void onStart() {
		super.onStart();
		if (isSkipped()) {
			onEnabled();
		}
	}

}
