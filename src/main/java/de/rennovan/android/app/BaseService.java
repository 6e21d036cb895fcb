/*
 * Runs the shared lifecycle of the app's services. onCreate stores the application and calls
 * start(), which records the start time, sets `connected` from the debuggable flag and creates the
 * Injector. If the app is not skipped, start() then starts and binds the injected services and
 * calls onPrepare and onStartWork; if it is skipped, it calls stopSelf. onDestroy calls release,
 * which unregisters receivers, calls onStopWork and unbinds through the Injector. onBind hands
 * remote clients the Messenger binder and all other clients the ObjectBinder around this service.
 */
package de.rennovan.android.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.List;

import de.rennovan.android.app.binding.Injector;
import app.resources.StringRes;
import app.ipc.ObjectBinder;
import app.logging.LogFactory;
import app.logging.TaggedLogger;
import app.prefs.PreferenceStore;
import app.prefs.ProfileListener;
import app.util.AppInfo;

public abstract class BaseService extends Service {

	protected final TaggedLogger log = LogFactory.getServiceLogger(this);
	private final List<BroadcastReceiver> receivers = new LinkedList<BroadcastReceiver>();
	private final IBinder localBinder;
	private long startTime;
	/**
	 * -1 means no notification is tracked; cancelNotification resets the id to -1 when the helper
	 * reports a cancel.
	 */
	protected int notificationId = -1;
	protected boolean connected;

	protected IBinder messengerBinder;
	protected Injector annotationBinder;

	protected BaseApplication app;

	public BaseService() {
		localBinder = new ObjectBinder(this);
	}

	/**
	 * Creates a NotificationSpec.
	 */
	protected NotificationSpec createNotification(String channel, int id, Intent intent, int resTitle, int resIcon, CharSequence text, Uri sound, int priority, int flags) {
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Only records the id so getNotification and cancelNotification can find it; the returned
		// spec is not posted here.
		notificationId = id;
		return NotificationHelper.buildNotification(this, channel, resIcon, getString(resTitle), text, sound, priority, intent, flags);
	}

	public <T> T lookup(String itemId) {
		return app.lookup(itemId);
	}

	public void cancelNotification() {
		if (notificationId != -1) {
			// The helper returns -1 after cancelling ids above 0 and returns any other id
			// unchanged, so an id of 0 is kept.
			notificationId = NotificationHelper.cancelNotification(this, notificationId);
		}
	}

	protected void setMessengerHandler(Handler handler) {
		Messenger messenger = new Messenger(handler);
		// Until this is called, messengerBinder stays null, and onBind returns null to remote
		// clients.
		messengerBinder = messenger.getBinder();
	}

	public void addListener(ProfileListener listener) {
		app.registerListener(listener);
	}

	public void addReceiverEntry(BaseReceiver item) {
		receivers.add(item);
		// The list holds the receiver once, while each action gets its own registration with its
		// own filter.
		for (ReceiverAction entry : item.getActions()) {
			registerReceiver(item, new IntentFilter(entry.getName()));
		}
	}

	protected void release() {

		unregisterAllReceivers();
		onStopWork();

		if (annotationBinder != null) {
			annotationBinder.unbindPauseServices();
		}
	}

	public void removeListener(ProfileListener listener) {
		app.unregisterListener(listener);
	}

	public void removeReceiverEntry(BaseReceiver item) {
		// Only receivers that were added here are unregistered, so Android's exception for unknown
		// receivers is not reached.
		if (receivers.remove(item)) {
			super.unregisterReceiver(item);
		}
	}

	public long getStartTime() {
		return startTime;
	}

	public NotificationSpec getNotification() {
		return NotificationHelper.getNotification(notificationId);
	}

	public <T extends PreferenceStore> T getController() {
		return app.getModel();
	}

	protected void stop() {

		// trigger ordinary stop process
		stopSelf();
	}

	// --------------------------------------------------------------------------

	@Override
	public IBinder onBind(Intent intent) {

		String clientName = intent.getStringExtra("PARAM_CLIENT_NAME");
		boolean isRemoteClient = intent.getBooleanExtra("PARAM_REMOTE_CLIENT", false);
		log.verboseFormat("onBind(), client: {0}, isRemoteClient: {1}", clientName, isRemoteClient);
		if (isRemoteClient) {
			return messengerBinder;
		} else {
			return localBinder;
		}
	}

	@Override
	public void onCreate() {
		log.verboseMessage("onCreate()");
		// Must come before start(), because isSkipped and the lookups read `app`.
		app = (BaseApplication) getApplication();
		super.onCreate();
		start();
	}

	@Override
	public void onDestroy() {
		log.verboseMessage("onDestroy()");
		release();
		super.onDestroy();
		Toast.makeText(getApplicationContext(), StringRes.SERVICE_STOPPED, Toast.LENGTH_LONG).show();
		log.debug("Service destroyed.");
	}

	protected void onSetup() {
	}

	protected void start() {

		startTime = System.currentTimeMillis();
		connected = AppInfo.isDebuggable(this);
		onSetup();
		annotationBinder = new Injector(this);
		// On the skipped path stopSelf leads to onDestroy and release, so onStopWork runs even
		// though onStartWork never did.
		if (!isSkipped()) {
			annotationBinder.startServices();
			annotationBinder.bindServices();
			onPrepare();
			onStartWork();
		} else {
			stop();
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isSkipped() {
		return app.isSkipped();
	}

	protected abstract void onStopWork();

	protected abstract void onStartWork();

	protected abstract void onPrepare();

	protected void unregisterAllReceivers() {

		for (BroadcastReceiver item : receivers) {
			super.unregisterReceiver(item);
		}
		// Cleared after the loop so a second release does not unregister the same receivers again.
		receivers.clear();
	}

}
