/*
 * Runs one repeating alarm and passes each firing to every registered StandByListener. The alarm
 * is scheduled when a listener is added, if the receiver from initialize exists, and cancelled
 * when the last listener is removed. The interval comes from KEY_STANDBY_TIMEOUT, and a change to
 * it reschedules the alarm. destroy drops the listeners, cancels the alarm and unregisters the
 * receiver and the preference listener.
 */
package de.rentano.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.callback.AlarmCallback;
import app.callback.StandByListener;
import app.logging.LogFactory;
import app.logging.TaggedLogger;
import app.prefs.PreferenceStore;
import app.prefs.ProfileListener;
import app.receiver.ReceiverBase;

import java.util.ArrayList;
import java.util.List;

public class StandByAlarmListener implements AlarmCallback, ProfileListener {
	private final TaggedLogger logger = LogFactory.getObjectLogger(this);
	private final NotifyingService service;
	/**
	 * Holds no duplicates, because addListener checks hasListener first.
	 */
	private final List<StandByListener> listeners = new ArrayList<>();
	private ReceiverBase alarmReceiver;
	private PendingIntent alarmIntent;

	public StandByAlarmListener(NotifyingService service) {
		this.service = service;
	}

	@Override
	public void onAlarmCancelled(Context context, Intent intent) {
		// Do nothing.
	}

	@Override
	public void onAlarm(Context context, Intent intent) {
		logger.debug("Standby alarm.");

		for (final StandByListener listener : listeners) {
			listener.onStandByAlarm();
		}
	}

	public void destroy() {
		logger.debug("Finalizing StandByAlarmListener.");
		listeners.clear();
		// Cancelling needs alarmReceiver, so it must run before the receiver is cleared.
		cancelAlarm();
		service.removeReceiverEntry(alarmReceiver);
		alarmReceiver = null;
		service.removeListener(this);
	}

	public void addListener(StandByListener theListener) {
		if (!hasListener(theListener)) {
			listeners.add(theListener);
			logger.debugFormat("StandByAlarmListener registered: {0}", theListener);
		}

		// Runs even for a listener already present; scheduleAlarm does nothing while an alarm is
		// set.
		scheduleAlarm();
	}

	public boolean hasListener(StandByListener theListener) {
		return listeners.contains(theListener);
	}

	public void initialize() {
		logger.debug("Initializing StandByAlarmListener.");
		alarmReceiver = new ReceiverBase(service, this);
		service.addReceiverEntry(alarmReceiver);
		service.addListener(this);
	}

	private void cancelAlarm() {
		if (alarmIntent != null) {
			// alarmIntent is set only when a receiver exists, so alarmReceiver is non-null here.
			alarmReceiver.cancelAlarm(service);
			alarmIntent = null;
			logger.debug("StandBy alarm off.");
		}
	}

	private boolean hasAlarmReceiver() {
		return alarmReceiver != null;
	}

	@Override
	public void onPreferenceChanged(PreferenceStore preferences, String key, Object value, Object newValue) {
		if ("KEY_STANDBY_TIMEOUT".equals(key)) {
			// Cancelling first clears alarmIntent; otherwise scheduleAlarm would keep the old
			// interval.
			cancelAlarm();
			scheduleAlarm();
			logger.debugFormat("{0} handled by {1}", key, StandByAlarmListener.class.getSimpleName());
		}
	}

	public void removeListener(StandByListener theListener) {
		if (listeners.remove(theListener)) {
			logger.debugFormat("StandByAlarmListener unregistered: {0}", theListener);

			if (listeners.isEmpty()) {
				// Removing a listener that was not registered leaves the alarm untouched.
				cancelAlarm();
			}
		}
	}

	private void scheduleAlarm() {
		// Before initialize, or with no listeners, nothing is scheduled; a later addListener tries
		// again.
		if (hasAlarmReceiver() && alarmIntent == null && !listeners.isEmpty()) {
			final long interval = (Long) service.lookup("KEY_STANDBY_TIMEOUT");
			// The first alarm fires one interval from now on the elapsed-realtime clock, then
			// repeats every interval.
			alarmIntent = alarmReceiver.scheduleAlarm(service, SystemClock.elapsedRealtime() + interval, interval, true, false, true, Integer.MAX_VALUE);
			// Logged in seconds; for example, 60000 ms is shown as 60.
			logger.debugFormat("StandBy alarm on: {0}", interval / 1000L);
		}
	}
}
