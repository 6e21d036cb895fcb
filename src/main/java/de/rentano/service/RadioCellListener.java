/*
 * Tracks the serving radio cell during standby and groups the cells it sees into one current
 * location (a CellGroup). When the standby alarm fires and nothing vetoes it, StandByCellListener
 * registers for cell-location changes and holds a wake lock until it accepts an update. With the
 * aggressive option on, an executor also schedules a timeout that ends listening early. Each
 * accepted cell moves to the front of a bounded history and is matched against the current group:
 * a new group is started, a known cell is reused, or an unknown cell is reported as leaving and
 * queued for addPendingLocations. Airplane-mode, service-state and preference callbacks switch the
 * whole mechanism on or off.
 */
package de.rentano.service;

import android.Manifest;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

import app.cell.CellGroup;
import app.cell.CellInfo;
import app.cell.CellLocationUtil;
import app.callback.AirplaneListener;
import app.callback.PhoneListener;
import app.callback.CellGroupListener;
import app.callback.StandByListener;
import app.logging.LogFactory;
import app.logging.TaggedLogger;
import app.prefs.PreferenceStore;
import app.prefs.ProfileListener;
import app.receiver.AirplaneModeReceiver;
import app.receiver.PhoneReceiver;
import app.util.AirplaneModeUtils;
import app.util.PermissionUtils;
import app.worker.LightweightScheduledExecutor;

import de.rentano.R;
import de.rentano.activity.MainActivity;
import de.rennovan.android.app.NotificationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RadioCellListener implements CellGroupListener, PhoneListener, AirplaneListener, ProfileListener {
	private final TaggedLogger logger = LogFactory.getObjectLogger(this);
	private final NotifyingService service;
	/**
	 * Most recent cell first, capped by KEY_MAX_CELL_LOCATION_HISTORY_SIZE; a cap of zero or less
	 * means no entries are added.
	 */
	private final List<CellInfo> cellHistory = new ArrayList<>();
	/**
	 * Cells reported through onLeave, held until addPendingLocations merges them; clearLocations
	 * empties this list together with the current group.
	 */
	private final List<CellInfo> pendingLocations = new ArrayList<>();
	private AirplaneModeReceiver radioReceiver;
	private PhoneReceiver phoneStateReceiver;
	/**
	 * Set by both power-off and airplane-on, and cleared by both in-service and airplane-off, so
	 * each pair enables or disables cell updates only once per transition.
	 */
	private boolean airplaneModeOn;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Non-null only while the aggressive option is on; isExecutorRunning tests nothing but this
	 * reference.
	 */
	private ScheduledExecutorService timeoutExecutor;
	private ScheduledFuture<?> timeoutFuture;
	private CellGroup currentLocation;
	/**
	 * Last distinct cell accepted; a repeat of it skips the history and group lookups in
	 * onCellLocationChanged.
	 */
	private CellLocation lastCellLocation;
	private final StandByCellListener standByListener = new StandByCellListener();
	private final TimeoutTask timeoutTask = new TimeoutTask();
	/**
	 * The listener currently registered with the telephony manager, or null when not listening;
	 * callbacks from any other listener are ignored.
	 */
	private PhoneStateListener phoneStateListener;

	public RadioCellListener(NotifyingService service) {
		this.service = service;
	}

	@Override
	public void onPhonePowerOff() {
		logger.verboseMessage("onPhonePowerOff()");

		if (!airplaneModeOn) {
			airplaneModeOn = true;
			disableCellUpdates();
		}
	}

	@Override
	public void onAirplaneModeOff() {
		logger.verboseMessage("onAirplaneModeOff()");

		if (airplaneModeOn) {
			airplaneModeOn = false;
			enableCellUpdates();
		}
	}

	@Override
	public void onPhoneRinging() {
	}

	@Override
	public void onPhoneOffHook() {
	}

	/**
	 * Cell updates are disabled first, which removes the standby registration and stops telephony
	 * listening. The wake lock is then released separately because disableCellUpdates does nothing
	 * when not registered with the alarm.
	 */
	public void destroy() {
		logger.debug("Finalizing RadioCellListListener.");
		disableCellUpdates();
		releaseWakeLock();
		service.removeReceiverEntry(radioReceiver);
		radioReceiver = null;
		service.removeReceiverEntry(phoneStateReceiver);
		phoneStateReceiver = null;
		service.removeListener(this);
		stopExecutor();
	}

	/**
	 * Returns the live list, so callers see later updates and any change they make alters the
	 * history.
	 */
	public List<CellInfo> getCellHistory() {
		return cellHistory;
	}

	/**
	 * Holds at most one group and is empty before the first accepted update.
	 */
	public List<CellGroup> getCurrentLocations() {
		final List<CellGroup> locations = new ArrayList<>();

		if (currentLocation != null) {
			locations.add(currentLocation);
		}

		return locations;
	}

	public void initialize() {
		logger.debug("Initializing RadioCellListListener.");
		radioReceiver = new AirplaneModeReceiver(this);
		service.addReceiverEntry(radioReceiver);
		phoneStateReceiver = new PhoneReceiver(this);
		service.addReceiverEntry(phoneStateReceiver);
		service.addListener(this);
		airplaneModeOn = AirplaneModeUtils.isAirplaneModeOn(service);

		// The preference value is unboxed, so it must hold a Boolean.
		if ((Boolean) service.lookup("KEY_AGGRESSIVE_CELL_UPDATES")) {
			startExecutor();
		}
	}

	public boolean isStandByListening() {
		return service.standByAlarm.hasListener(standByListener);
	}

	/**
	 * Adds the cells left while listening to the current location, unless the location is already saturated.
	 */
	public void addPendingLocations() {
		// In the flow shown, entries are added only by onLeave, which runs only while
		// currentLocation is set, and clearLocations empties both together. So currentLocation is
		// non-null inside this loop.
		for (final CellInfo info : pendingLocations) {
			// Example: with KEY_DEVICE_LOCATION_SIZE 3, once countMatching returns 3 the whole
			// group and the remaining queue are dropped, and the next accepted update starts a new
			// group.
			if (isLocationSaturated(info)) {
				clearLocations();
				break;
			}

			// A false result from addCell skips the notification and the log.
			if (currentLocation.addCell(info)) {
				onAddRadioCell(currentLocation, info);
				logger.debugFormat("Pending cell location added: {0}", info.getLocation());
			}
		}

		// Also covers the break path, where clearLocations has already emptied the list.
		pendingLocations.clear();
	}

	public void disableCellUpdates() {
		// Registration with the standby alarm is what marks cell updates as enabled. Removing it
		// first stops alarms from restarting listening, and resetListening then ends any session
		// already in progress.
		if (isStandByListening()) {
			service.standByAlarm.removeListener(standByListener);

			final String message = service.getString(R.string.NOTIFICATION_RADIO_CELL_UPDATES_DISABLED);
			service.notifyMessage(message);
			resetListening();
			// Forgets the group and the last cell, so re-enabling starts a fresh location.
			clearLocations();
		}
	}

	public void enableCellUpdates() {
		if (!isStandByListening()) {
			// A veto returns silently, without a notification.
			if (isBluetoothVetoed()) {
				return;
			} else if (PermissionUtils.hasPermission(service, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				NotificationHelper.takePendingNotification();
				// Listening starts at once instead of waiting for the first alarm; addListener
				// also schedules the alarm if it is not yet set.
				startListening(standByListener);
				service.standByAlarm.addListener(standByListener);

				final String message = service.getString(R.string.NOTIFICATION_RADIO_CELL_UPDATES_ENABLED);
				service.notifyMessage(message);
				logger.info(message);
			} else {
				// Without the permission, a notification opens MainActivity with the permission
				// name as an extra.
				final String message = service.getString(R.string.MESSAGE_LOCATION_SERVICES_PERMISSION_REQUIRED);
				final Intent intent = new Intent(service, MainActivity.class);
				intent.putExtra("permission", Manifest.permission.ACCESS_COARSE_LOCATION);
				service.showActionRequiredNotification(intent, message);
				logger.warn(message);
			}
		}
	}

	@Override
	public void onPhoneIdle() {
	}

	@Override
	public void onPhoneInService() {
		logger.verboseMessage("onPhoneInService()");

		// Counterpart of onPhonePowerOff: service returning clears the flag set by power-off.
		if (airplaneModeOn) {
			airplaneModeOn = false;
			enableCellUpdates();
		}
	}

	@Override
	public void onPhoneOutOfService() {
		logger.verboseMessage("onPhoneOutOfService()");
	}

	@Override
	public void onPhoneEmergencyOnly() {
		logger.verboseMessage("onPhoneEmergencyOnly()");
	}

	@Override
	public void onAirplaneModeOn() {
		logger.verboseMessage("onAirplaneModeOn()");

		if (!airplaneModeOn) {
			airplaneModeOn = true;
			disableCellUpdates();
		}
	}

	private void startListening(CellUpdateListener theListener) {
		// Calling again with the listener already registered does nothing, so an alarm during a
		// running session does not restart it.
		if (phoneStateListener != theListener) {
			// Unregisters any previous listener and cancels its timeout before the new one is
			// registered.
			resetListening();

			if (!isExecutorRunning()) {
				CellLocation.requestLocationUpdate();
			}

			// The count is per session, so the second-update check in onCellLocationChanged starts
			// over each time listening begins.
			theListener.resetCount();
			phoneStateListener = theListener;
			service.telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
			acquireWakeLock();

			if (isExecutorRunning()) {
				final long aggressiveTimeout = (Long) service.getController().getPreference("KEY_AGGRESSIVE_CELL_UPDATES_TIMEOUT");
				// The timeout is the smaller of the aggressive timeout and the standby interval
				// minus 5 seconds. Example: aggressive 30000 and standby 20000 give min(30000,
				// 15000) = 15000 ms, ending the session before the next alarm.
				final long standbyTimeout = (Long) service.getController().getPreference("KEY_STANDBY_TIMEOUT") - 5000L;
				final long timeout = aggressiveTimeout > standbyTimeout ? standbyTimeout : aggressiveTimeout;
				timeoutFuture = timeoutExecutor.schedule(timeoutTask, timeout, TimeUnit.MILLISECONDS);

				if (timeoutFuture == null) {
					logger.errorMessage("Could not schedule AggressiveCellUpdateTimeoutTask.");
				}
			}
		}
	}

	/**
	 * Synchronized because TimeoutTask calls this from the executor thread, while the other
	 * callers run elsewhere.
	 */
	private synchronized void stopListening(boolean cancelTimeout) {
		if (isListening()) {
			service.telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			phoneStateListener = null;

			if (isExecutorRunning() && timeoutFuture != null) {
				// TimeoutTask passes false, so the future of the task that is currently running is
				// not cancelled.
				if (cancelTimeout) {
					timeoutFuture.cancel(true);
				}

				timeoutFuture = null;
			}
		}

		// Runs even when not listening, so the wake lock never outlives a session.
		releaseWakeLock();
	}

	private boolean isLocationSaturated(CellInfo info) {
		// Example: if KEY_DEVICE_LOCATION_SIZE is 2 and the group already has 2 cells matching
		// info, the location counts as saturated.
		return currentLocation != null && currentLocation.countMatching(info) >= (Integer) service.lookup("KEY_DEVICE_LOCATION_SIZE");
	}

	private void acquireWakeLock() {
		// At most one lock is held, so repeated acquires are balanced by a single release.
		if (wakeLock == null) {
			// With the flash option, ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the
			// screen on.
			final int mode = (Boolean) service.lookup("KEY_FLASH_ON_CELL_UPDATES")
					? PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
					: PowerManager.FULL_WAKE_LOCK;
			wakeLock = service.powerManager.newWakeLock(mode, logger.getTag());
			wakeLock.acquire();
			logger.debug("Wake lock phoneStateListener acquired.");
		}
	}

	private void clearLocations() {
		pendingLocations.clear();

		if (currentLocation != null) {
			currentLocation.clear();
			currentLocation = null;
			// Resetting the last cell makes the next update go through the history again and start
			// a new group, even when it reports the same cell.
			lastCellLocation = null;
		}
	}

	private boolean isExecutorRunning() {
		return timeoutExecutor != null;
	}

	private boolean isListening() {
		return phoneStateListener != null;
	}

	private boolean isBluetoothVetoed() {
		// Any single condition vetoes cell listening: airplane mode, the Bluetooth-on-location
		// preference not equal to the string "1", an active platform provider, fused updates,
		// registered activity recognition, or the service's own Bluetooth veto.
		return airplaneModeOn || !"1".equals(service.lookup("KEY_ENABLE_BLUETOOTH_ON_LOCATION")) || service.platformLocation.hasActiveProvider()
				|| service.fusedLocation.isUpdatesEnabled() || service.activityRecognition.isRegistered() || service.checkBluetoothVeto();
	}

	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
			logger.debug("Wake lock phoneStateListener released.");
		}
	}

	private void startExecutor() {
		if (!isExecutorRunning()) {
			timeoutExecutor = new LightweightScheduledExecutor(1);
		}
	}

	private void stopExecutor() {
		if (isExecutorRunning()) {
			// Dropping the reference turns off the aggressive paths in startListening and
			// onCellLocationChanged.
			timeoutExecutor.shutdown();
			timeoutExecutor = null;
		}
	}

	private synchronized void resetListening() {
		stopListening(true);
	}

	@Override
	public void onAddRadioCell(CellGroup group, CellInfo info) {
		logger.debugFormat("added location {0}: {1}", group.getTimestamp(), info.getLocation());
		service.listeners.onAddRadioCell(group, info);
	}

	@Override
	public void onNewRadioCellList(CellGroup newList, CellInfo info) {
		logger.debugFormat("new location {0}: {1}", newList.getTimestamp(), info.getLocation());
		service.listeners.onNewRadioCellList(newList, info);
	}

	@Override
	public void onPreferenceChanged(PreferenceStore preferences, String key, Object value, Object newValue) {
		if ("KEY_DEVICE_LOCATION_SIZE".equals(key)) {
			if (currentLocation == null) {
				return;
			}

			// Trims the current group to the new size; with no group there is nothing to prune.
			currentLocation.prune((Integer) service.lookup("KEY_DEVICE_LOCATION_SIZE"));
		} else if ("KEY_AGGRESSIVE_CELL_UPDATES".equals(key) || "KEY_AGGRESSIVE_CELL_UPDATES_TIMEOUT".equals(key)) {
			// The timeout value is read in each startListening call, so a timeout change only
			// needs the executor to be started or stopped.
			if ((Boolean) service.lookup("KEY_AGGRESSIVE_CELL_UPDATES")) {
				startExecutor();
			} else {
				stopExecutor();
			}
		} else if ("KEY_ENABLE_BLUETOOTH_ON_LOCATION".equals(key)) {
			// Compared as the string "1", the same form isBluetoothVetoed checks.
			// enableCellUpdates still checks the veto itself.
			if ("1".equals(newValue)) {
				enableCellUpdates();
			} else {
				disableCellUpdates();
			}
		} else if ("KEY_MAX_CELL_LOCATION_HISTORY_SIZE".equals(key)) {
			final int newMaxSize = (Integer) service.lookup("KEY_MAX_CELL_LOCATION_HISTORY_SIZE");

			if (cellHistory.size() > 0) {
				// Trims from the end, where the oldest entries sit. Example: 5 entries with a new
				// maximum of 3 removes indices 4 and 3; a maximum of 0 or less removes all
				// entries.
				for (int i = cellHistory.size(); newMaxSize < i;) {
					cellHistory.remove(--i);
				}
			} else {
				// Keys that are not handled, and an empty history, return without the handled log.
				return;
			}
		} else {
			return;
		}

		logger.debugFormat("{0} handled by {1}", key, RadioCellListener.class.getSimpleName());
	}

	@Override
	public void onLeave(CellGroup group, CellInfo info) {
		logger.debugFormat("leaving cell {0}", info.getLocation());
		// The leaving cell is only queued here; it joins the group when addPendingLocations runs.
		pendingLocations.add(info);
		// Bluetooth is switched on whenever the device leaves the current location.
		service.bluetooth.enableWithTimeoutSetting();
		service.listeners.onLeave(group, info);
	}

	private class TimeoutTask implements Runnable {
		@Override
		public void run() {
			logger.debug("Aggressively requested cell update timed out.");
			// false leaves this task's own future uncancelled while it runs.
			stopListening(false);
		}
	}

	/**
	 * Turns accepted cell updates into CellInfo and keeps the history; subclasses decide how a
	 * cell relates to the current location.
	 */
	private abstract class CellUpdateListener extends PhoneStateListener {
		private int updateCount;

		protected abstract CellInfo resolveLocation(CellInfo theInfo);

		public void resetCount() {
			updateCount = 0;
		}

		@Override
		public void onCellLocationChanged(CellLocation cellLocation) {
			// The identity check drops callbacks that arrive after this listener was replaced or
			// unregistered.
			if (cellLocation != null && phoneStateListener == this) {
				logger.infoFormat("Cell update: {0}", cellLocation);
				updateCount++;

				// In aggressive mode, a first update that repeats lastCellLocation is not
				// accepted; another update is requested and listening continues. The second update
				// (count 2) is accepted whatever it reports.
				if (isExecutorRunning() && updateCount < 2 && cellLocation.equals(lastCellLocation)) {
					CellLocation.requestLocationUpdate();
					logger.debug("Waiting for second cell update.");
				} else {
					// One update is accepted per session, so listening stops and the wake lock is
					// released before the update is processed.
					resetListening();
					CellInfo info;

					if (!cellLocation.equals(lastCellLocation)) {
						lastCellLocation = cellLocation;
						final int maxSize = (Integer) service.lookup("KEY_MAX_CELL_LOCATION_HISTORY_SIZE");
						// With the history disabled, no lookup is made and a fresh CellInfo is
						// used.
						CellInfo foundInfo = maxSize > 0 ? CellLocationUtil.findCell(cellHistory, cellLocation) : null;

						if (foundInfo == null) {
							// Example: with a maximum of 3 and 3 entries, the last and oldest
							// entry is removed before the new cell goes in front.
							if (maxSize > 0 && cellHistory.size() >= maxSize) {
								cellHistory.remove(cellHistory.size() - 1);
							}

							foundInfo = new CellInfo(null, cellLocation);
						} else if (maxSize > 0) {
							// A known cell is removed and then re-added at index 0, moving it to
							// the front without duplicating it.
							cellHistory.remove(foundInfo);
						}

						if (maxSize > 0) {
							cellHistory.add(0, foundInfo);
						}

						// The CellInfo from the history is passed on, so data from earlier
						// sightings is kept.
						info = resolveLocation(foundInfo);
					} else {
						// A repeat of the last cell gets a fresh CellInfo and skips
						// resolveLocation, so it raises no leave or new-group event.
						info = new CellInfo(null, cellLocation);
					}

					service.listeners.onCellLocationChanged(info);
				}
			}
		}

		@Override
		public String toString() {
			return getClass().getSimpleName();
		}
	}

	private class StandByCellListener extends CellUpdateListener implements StandByListener {
		private void startLocation(CellInfo theInfo) {
			// The first cell after a clear starts a group and is reported as a new list.
			currentLocation = new CellGroup();
			currentLocation.addCell(theInfo);
			onNewRadioCellList(currentLocation, theInfo);
		}

		@Override
		protected CellInfo resolveLocation(CellInfo theInfo) {
			if (currentLocation == null) {
				startLocation(theInfo);
			} else {
				// A known cell is replaced by the instance already in the group. An unknown cell
				// is reported as leaving and is not added here.
				final CellInfo info = currentLocation.findCell(theInfo);

				if (info == null) {
					onLeave(currentLocation, theInfo);
				} else {
					theInfo = info;
				}
			}

			return theInfo;
		}

		@Override
		public void onStandByAlarm() {
			logger.verboseMessage("onStandByAlarm()");

			// The veto is checked again on every alarm, since its conditions can change between
			// alarms.
			if (!isBluetoothVetoed()) {
				startListening(this);
			}
		}
	}
}
