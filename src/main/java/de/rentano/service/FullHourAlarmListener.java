/*
 * Enables Bluetooth on a repeating alarm whose first trigger falls on the next whole hour of the
 * epoch clock, repeating at the interval stored in the preferences. register() creates a
 * ConfigurableReceiver, adds it as a receiver entry, listens for preference changes and schedules
 * the alarm. Each alarm enables Bluetooth and then cancels and reschedules, which realigns the
 * next trigger to a whole hour. A non-null alarmIntent marks a pending alarm and stops a second
 * schedule. release() cancels the alarm and unregisters both hooks.
 */
package de.rentano.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.DateFormat;
import java.util.Date;

import app.callback.AlarmCallback;
import app.logging.LogFactory;
import app.logging.TaggedLogger;
import app.prefs.PreferenceStore;
import app.prefs.ProfileListener;
import de.rentano.receiver.ConfigurableReceiver;

public class FullHourAlarmListener implements AlarmCallback, ProfileListener {

  //****************************** Instance ********************************

  private final TaggedLogger      log = LogFactory.getObjectLogger(this);

  private final NotifyingService  service;

  /**
   * Null before register() and after release(); scheduleAlarm does nothing while it is null.
   */
  private ConfigurableReceiver    alarmReceiver;

  /**
   * Non-null exactly while an alarm is scheduled through alarmReceiver.
   */
  private PendingIntent           alarmIntent;

  public FullHourAlarmListener(final NotifyingService service) {
    this.service = service;
  }

  // --------------------------- methods ---------------------------

  private void cancelAlarm() {
    // Cancel the pending alarm
    if (alarmIntent != null) {
      // alarmIntent is only set by scheduleAlarm, which requires a receiver, so alarmReceiver is
      // non-null here.
      alarmReceiver.cancelAlarm(service);
      alarmIntent = null;

      log.debug("Full hour alarm off.");
    }
  }

  private boolean hasReceiver() {
    return alarmReceiver != null;
  }

  private void scheduleAlarm() {
    // Nothing is scheduled before register(), while an alarm is already pending, or while the
    // feature is off.
    if (!hasReceiver() || alarmIntent != null
        || !(Boolean) service.lookup("KEY_ENABLE_BLUETOOTH_ON_FULL_HOUR")) return;

    final long interval = (Long) service.lookup("KEY_FULL_HOUR_INTERVAL");
    final long currentTimeMillis = System.currentTimeMillis();
    // First alarm at the next full hour
    final long timeToNextHour = AlarmManager.INTERVAL_HOUR - currentTimeMillis
        % AlarmManager.INTERVAL_HOUR;
    // Example: with currentTimeMillis % 3,600,000 = 900,000 (15 minutes past), timeToNextHour =
    // 2,700,000, so the first trigger is 45 minutes later. Alignment is to the UTC-based epoch
    // hour.
    alarmIntent = alarmReceiver.scheduleAlarm(service, currentTimeMillis + timeToNextHour,
        interval, true, true, true, Integer.MAX_VALUE);

    // Builds the formatted time only when debug output is enabled.
    if (log.isLoggable(android.util.Log.DEBUG)) {
      final Date newTime = new Date(currentTimeMillis + timeToNextHour);
      final DateFormat timeFormat = DateFormat.getTimeInstance();
      log.debugFormat("Full hour alarm on: {0}, {1}h", timeFormat.format(newTime),
          interval / AlarmManager.INTERVAL_HOUR);
    }
  }

  public void release() {
    log.debug("Finalizing FullHourAlarmListener.");
    // Cancels while alarmReceiver is still set, because cancelAlarm uses it.
    cancelAlarm();
    service.removeReceiverEntry(alarmReceiver);
    alarmReceiver = null;
    service.removeListener(this);
  }

  // --------------------------- AlarmCallback interface ---------------------------

  @Override
  public void onAlarmCancelled(final Context context, final Intent intent) {
  }

  @Override
  public void onAlarm(final Context context, final Intent intent) {
    log.debug("Full hour alarm.");

    service.bluetooth.enableWithTimeoutSetting();

    // Reschedule the alarm
    cancelAlarm();
    // cancelAlarm clears alarmIntent first; without it scheduleAlarm would return early and no
    // further alarm would follow.
    scheduleAlarm();
  }

  @Override
  public void onPreferenceChanged(final PreferenceStore prefs, final String key,
      final Object oldValue, final Object newValue) {
    if ("KEY_ENABLE_BLUETOOTH_ON_FULL_HOUR".equals(key)) {
      // Uses the delivered newValue, which must be a Boolean; scheduleAlarm still rechecks the
      // stored value.
      final boolean enableOnFullHour = (Boolean) newValue;

      cancelAlarm();
      if (enableOnFullHour) {
        scheduleAlarm();
      }
    } else if ("KEY_FULL_HOUR_INTERVAL".equals(key)) {
      // A new interval takes effect only through a fresh schedule; if the feature is off,
      // scheduleAlarm returns and the alarm stays cancelled.
      cancelAlarm();
      scheduleAlarm();

      log.debugFormat("{0} handled by {1}", key, FullHourAlarmListener.class.getSimpleName());
    }
  }

  public void register() {
    log.debug("Initializing FullHourAlarmListener.");
    alarmReceiver = new ConfigurableReceiver(service, this);
    service.addReceiverEntry(alarmReceiver);

    service.addListener(this);

    // Schedules immediately if the feature is already on.
    scheduleAlarm();
  }

}
