/*
 * Base for the app's screens: it runs a fixed startup sequence, drives an Injector through the
 * activity lifecycle, and adds a shared options menu with up navigation and help. onCreate stores
 * the BaseApplication, calls onPreCreate, then calls setup, which runs the hook methods in order
 * and starts and binds services unless the application reports isSkipped. onPause, onResume and
 * onDestroy forward to the Injector, whose field stays null until setup has run. Subclasses
 * override the empty hooks rather than onCreate.
 */
package de.rennovan.android.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.logging.LogFactory;
import app.logging.TaggedLogger;
import app.prefs.PreferenceStore;
import app.util.DialogUtils;
import de.rennovan.android.app.binding.ActivityLayout;
import de.rennovan.android.app.binding.Injector;
import lib.core.PermissionFilter;

import java.util.LinkedList;
import java.util.List;

@ActivityLayout
public abstract class BaseActivity extends Activity {

	protected final TaggedLogger	logger	= LogFactory.getLogger(this);

	protected Injector				lifecycleHelper;

	private final List<BroadcastReceiver>	receivers	= new LinkedList<BroadcastReceiver>();

	protected BaseApplication application;


	protected void cleanup() {
		if (lifecycleHelper != null) {
			lifecycleHelper.unbindPauseServices();
		}
		unregisterReceivers();
	}


	/**
	 * onBeforeSetup, onPrepare and onInitHook run before the Injector exists. The Injector is then
	 * created even when skipped, so onNewIntent and the lifecycle callbacks have it. Services,
	 * onPostInit and onSetup run only when isSkipped is false.
	 */
	protected void setup(final Bundle savedInstanceState) {
		onBeforeSetup();
		onPrepare(savedInstanceState);
		onInitHook();

		lifecycleHelper = new Injector(this);
		if (!isSkipped()) {
			lifecycleHelper.startServices();
			lifecycleHelper.bindServices(false);
			onPostInit();
			onSetup(savedInstanceState);
		}

	}


	public void openHelp(String url) {
		if (!PermissionFilter.isEmpty(url)) {
			Intent intent = new Intent(this, HelpActivity.class);
			intent.putExtra("title", getTitle());
			intent.putExtra("url", url);
			this.startActivity(intent);
		}
	}


	/**
	 * Built from the simple class name passed through decamelize with '-'. hasHelp checks the same
	 * file name, so the help entry stays in the menu only when this URL's file is available.
	 */
	protected String getHelpUrl() {
		return "help://" + PermissionFilter.decamelize(getClass().getSimpleName(), '-') + ".html";
	}


	protected void onSetup(Bundle savedInstanceState) {
		// do nothing
	}


	public <T extends PreferenceStore> T getModel() {
		return application.getModel();
	}


	protected void onPrepare(final Bundle savedInstanceState) {
		enableHomeUp();
	}


	protected void onStartHook() {
		// for child classes
	}


	protected boolean hasHelp() {
		return DialogUtils.isHelpAvailable(this, PermissionFilter.decamelize(getClass().getSimpleName(), '-') + ".html");
	}


	protected void onInitHook() {
		// for child classes
	}


	public boolean isSkipped() {
		return application.isSkipped();
	}


	protected void onPostInit() {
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
		// Assigned before setup because isSkipped and getModel both delegate to it.
		this.application = (BaseApplication) getApplication();

		onPreCreate();

		super.onCreate(savedInstanceState);

		setup(savedInstanceState);
	}


	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(LayoutRes.default_options_menu, menu);
		// The help entry from the default menu is dropped when hasHelp finds no help file for this
		// class.
		if (!hasHelp()) {
			menu.removeItem(IdRes.help);
			menu.removeItem(IdRes.help);
		}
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
	protected void onNewIntent(Intent intent) {
		// lifecycleHelper is set in setup during onCreate, so it is non-null by the time a new
		// intent arrives.
		lifecycleHelper.reinject(intent);
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The action bar's up arrow, enabled in enableHomeUp, behaves like the back key.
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
	}


	@Override
	protected void onStart() {
		super.onStart();
		// onStartHook runs only when the application reports isSkipped.
		if (isSkipped()) {
			onStartHook();
		}
	}

}
