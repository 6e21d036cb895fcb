/*
 * Application base that creates the logger, calls the onInit hook, then creates an Injector.
 * Unless isSkipped, it starts and binds services and, in debuggable builds, installs a crash
 * handler. The PreferenceStore in model is shared with activities through getModel and lookup. It
 * is not assigned in this class, so a subclass must set it before registerListener,
 * unregisterListener or bindModel is called. onTerminate unbinds the Injector's pause services and
 * stops the model listening.
 */
package de.rennovan.android.app;

import android.app.Application;

import app.ipc.StorageDirs;
import app.logging.LogFactory;
import app.logging.TaggedLogger;
import app.prefs.PreferenceStore;
import app.prefs.ProfileListener;
import app.util.AppInfo;
import de.rennovan.android.app.binding.Injector;
import lib.crash.CrashLogWriter;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public abstract class BaseApplication extends Application {

	protected PreferenceStore model;

	protected Injector	lifecycleHelper;

	protected boolean debug;

	protected TaggedLogger logger;


	/**
	 * Returns null when no model is set; otherwise returns whatever model.getPreference gives for
	 * id.
	 */
	public <T> T lookup(String id) {
		return ((model == null) ? null : model.getPreference(id));
	}


	protected void releaseHelper() {
		if (lifecycleHelper != null) {
			lifecycleHelper.unbindPauseServices();
		}
	}


	public void registerListener(final ProfileListener listener) {
		model.addProfileListener(listener);
	}


	protected void disposeModel() {
		if (model != null) {
			model.stopListening(this);
		}
	}


	public void unregisterListener(final ProfileListener listener) {
		model.removeProfileListener(listener);
	}


	@SuppressWarnings("unchecked")
	public <T extends PreferenceStore> T getModel() {
		return (T) model;
	}


	protected void initialize() {
		debug = AppInfo.isDebuggable(this);
		lifecycleHelper = new Injector(this);
		if (!isSkipped()) {
			lifecycleHelper.startServices();
			lifecycleHelper.bindServices();
			if (debug) {
				installCrashHandler();
			}
		}
	}

	protected void onInit() {
		// for child classes
	}

	public boolean isSkipped() {
		return false;
	}


	public void bindModel() {
		model.startListening(this);
	}


	/**
	 * Wraps the previous default handler. After logging, and only if the app holds the external
	 * storage write permission, it writes the crash to error.log in the data directory, then
	 * passes the exception to the previous handler. If the directory cannot be created or the
	 * write fails, the RuntimeException thrown here means the previous handler is not reached.
	 */
	protected void installCrashHandler() {
		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(final Thread thread,
					final Throwable throwable) {
				logger.fatal("UNCAUGHT EXCEPTION by {0}", throwable, thread);
				if (AppInfo.hasPermission(BaseApplication.this,
						"android.permission.WRITE_EXTERNAL_STORAGE")) {
					final File storageDir = StorageDirs
							.getDataDir(getApplicationContext());
					if (!storageDir.exists() && !storageDir.mkdirs()) {
						throw new RuntimeException(
								"Cannot create external storage directory.");
					}
					final Date now = new Date();
					final File crashLogFile = new File(storageDir, "error.log");
					try {
						CrashLogWriter.writeCrashLog(crashLogFile, throwable, now,
								thread, true);
					} catch (final IOException e) {
						throw new RuntimeException(e);
					}
				}
				defaultHandler.uncaughtException(thread, throwable);
			}
		});
	}


	@Override
	public void onCreate() {
		// Created first because the crash handler and onTerminate log through it.
		logger = LogFactory.getObjectLogger(this);
		logger.verboseMessage("onCreate()");
		super.onCreate();
		onInit();
		initialize();
	}


	@Override
	public void onTerminate() {
		logger.verboseMessage("onTerminate()");
		releaseHelper();
		disposeModel();
		super.onTerminate();
	}
}
