/*
 * Keeps the app's settings in a typed cache and converts between the units stored in
 * SharedPreferences and the units used in memory: seconds and hours become millisecond longs,
 * sound strings become Uris, and the icon string becomes an int. The conversions run after loading
 * (onLoaded()) and again for each changed key (onValueChanged). onLoaded(SharedPreferences) writes
 * every value back in stored units. readDefaults supplies the initial values, choosing a location
 * mode from older boolean keys, and resolveConflict keeps three pairs of flags from both being on.
 * The timer entries under KEY_START_SERVICE_BY_TIMER are parsed as weekly schedules to set one
 * wakeup alarm or one shutdown alarm through AlarmManager.
 */
package de.rentano.control;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import app.logging.LogFactory;
import app.logging.TaggedLogger;
import app.prefs.PreferenceCache;
import app.url.RawResourceUri;
import app.util.DialogUtils;

import de.rentano.R;
import de.rentano.receiver.StopServiceReceiver;
import de.rentano.schedule.WeeklySchedule;
import de.rentano.service.FusedLocationListener;
import de.rentano.service.NotifyingService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Settings.
 */
public class BluetoothSettings extends PreferenceCache {
    private static final TaggedLogger LOG = LogFactory.getClassLogger(BluetoothSettings.class);

    /**
     * Default for KEY_PHONE_NUMBER, so a fresh install has no number; onLoaded(SharedPreferences)
     * passes this null to putString, which Android treats like removing the key.
     */
    private static final String defaultPhoneNumber = null;
    /**
     * One shared set instance serves as the default for KEY_START_SERVICE_BY_TIMER and as the
     * fill-in when that key is missing after load; nothing in this class adds to it.
     */
    private static final Set<String> timerServices = new HashSet<String>();
    /**
     * Static, so every instance sees the value from the most recent readDefaults call, which
     * overwrites it each time.
     */
    private static String locationMode;
    /**
     * Like locationMode, this is rewritten on each readDefaults call and always takes entry 1 of
     * ENTRY_VALUES_FUSED_LOCATION_PRIORITY.
     */
    private static String fusedLocationPriority;

    public BluetoothSettings(Context context) {
        super(context);
    }

    /**
     * Schedules the shutdown alarm.
     *
     * @param context the context.
     * @param endTime the end time.
     */
    private void scheduleShutdownAlarm(Context context, WeeklySchedule.Occurrence endTime) {
        // Create the pending intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(StopServiceReceiver.ACTION), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        // Get the alarm service.
        AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP reads the trigger as wall-clock milliseconds and wakes the device when it
        // fires. FLAG_CANCEL_CURRENT on the intent above replaces any earlier shutdown intent with
        // request code 0, so only the newest end time stays armed.
        alarmService.set(AlarmManager.RTC_WAKEUP, endTime.getTimeMillis(), pendingIntent);
        LOG.info("Shutdown alarm started: {0}", endTime);
        // The toast shows the time left until the end occurrence, formatted by the occurrence
        // itself, so the user sees when the service will stop.
        Toast.makeText(context, context.getString(R.string.MESSAGE_SHUTDOWN_ALARM_SET, endTime.formatRemaining(context)), Toast.LENGTH_LONG).show();
    }

    /**
     * Keeps a pair of mutually exclusive flags (aKey, rKey) from both being true. The key that
     * just changed wins, and its partner is switched off. Nothing happens unless both flags are
     * on.
     */
    private void resolveConflict(SharedPreferences preferences, String key, String aKey, String rKey) {
        // Both values are unboxed to boolean, so each key must hold a Boolean in the cache; a
        // missing value would throw a NullPointerException here.
        boolean enableBluetooth = this.<Boolean>getPreference(aKey);
        boolean disableBluetooth = this.<Boolean>getPreference(rKey);
        if (enableBluetooth && disableBluetooth) {
            // Example: KEY_DISABLE_BLUETOOTH_ON_POWER defaults to true. If the user then turns
            // KEY_ENABLE_BLUETOOTH_ON_POWER on, key equals aKey and the disable flag is set to
            // false.
            if (aKey.equals(key)) {
                putValue(rKey, false);
            } else if (rKey.equals(key)) {
                putValue(aKey, false);
            } else {
                // Both flags are on, but the change came from some other key, so neither side is
                // preferred and the pair is left as it is.
                return;
            }
            // Writes the whole cache back to SharedPreferences so the flag that was switched off
            // is stored too, not only held in memory.
            onLoaded(preferences);
        }
    }

    /**
     * Schedules the wakeup alarm.
     *
     * @param context   the context.
     * @param startTime the start time.
     */
    private void scheduleWakeupAlarm(Context context, WeeklySchedule.Occurrence startTime) {
        // Create the pending intent.
        PendingIntent pendingIntent = DialogUtils.createServicePendingIntent(context, 0, new Intent(context, NotifyingService.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        // Get the alarm service.
        AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The wakeup intent is built with FLAG_CANCEL_CURRENT and FLAG_ONE_SHOT, like the shutdown
        // intent, so a new call replaces the previous wakeup. When the alarm fires, the intent
        // targets NotifyingService directly.
        alarmService.set(AlarmManager.RTC_WAKEUP, startTime.getTimeMillis(), pendingIntent);
        LOG.info("Wakeup alarm started: {0}", startTime);
        Toast.makeText(context, context.getString(R.string.MESSAGE_WAKEUP_ALARM_SET, startTime.formatRemaining(context)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only an Integer value (hours, as stored) is converted; a Long that is already in
     * milliseconds is left alone, so running this twice does not multiply twice. The value becomes
     * a long before multiplying: 600 hours gives 2,160,000,000 ms, which would overflow int
     * arithmetic.
     */
    private void convertHoursToMillis(String key) {
        Object value = getPreference(key);
        if (value instanceof Integer) {
            putValue(key, ((Number) value).longValue() * 60 * 60 * 1000);
        }
    }

    /**
     * Converts stored seconds to a millisecond Long, e.g. 120 becomes 120000L. A value that is
     * already a Long passes through unchanged, so repeated load or change events are harmless.
     */
    private void convertSecondsToMillis(String key) {
        Object value = getPreference(key);
        if (value instanceof Integer) {
            putValue(key, ((Number) value).longValue() * 1000);
        }
    }

    /**
     * The stored form is a numeric string from a list preference. Integer.parseInt throws
     * NumberFormatException for a non-numeric string, and that exception escapes to the caller.
     */
    private void convertStringToInt(String key) {
        Object value = getPreference(key);
        if (value instanceof String) {
            this.putValue(key, Integer.parseInt((String) value));
        }
    }

    /**
     * A value that is already a Uri, such as the defaults built from raw resources, is not a
     * String and so is kept as is.
     */
    private void convertStringToUri(String key) {
        // Converts a string value to a URI.
        Object value = this.getPreference(key);
        if (value instanceof String) {
            this.putValue(key, Uri.parse((String) value));
        }
    }

    /**
     * Runs after the cache is filled from storage and turns the stored units into the in-memory
     * forms that the rest of this class reads with <Long>, <Integer> and Uri types.
     */
    @Override
    protected void onLoaded() {
        this.convertSecondsToMillis("KEY_BLUETOOTH_ON_TIMEOUT");
        this.convertSecondsToMillis("KEY_BLUETOOTH_ON_TIMEOUT_WHEN_WIFI_DISCONNECTED");
        this.convertHoursToMillis("KEY_FULL_HOUR_INTERVAL");
        this.convertSecondsToMillis("KEY_STANDBY_TIMEOUT");
        this.convertSecondsToMillis("KEY_AGGRESSIVE_CELL_UPDATES_TIMEOUT");
        this.convertSecondsToMillis("KEY_LOCATION_UPDATES_TIMEOUT");
        this.convertStringToUri("KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_CONNECT");
        this.convertStringToUri("KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_DISCONNECT");
        this.convertStringToInt("KEY_NOTIFICATION_ICON");
        // Set the timer entries if missing.
        if (this.getPreference("KEY_START_SERVICE_BY_TIMER") == null) {
            // Fills in a missing timer set so that startWakeupAlarm and startShutdownAlarm find an
            // empty set rather than null.
            this.putValue("KEY_START_SERVICE_BY_TIMER", timerServices);
        }
    }

    /**
     * Writes every cached setting back through a single editor, converting to stored units:
     * millisecond Longs become seconds or hours as ints, and Uris and the icon int become strings.
     */
    @Override
    protected void onLoaded(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        // Each Boolean and Integer is auto-unboxed for the editor, so a null in any of these keys
        // would throw here; the defaults from readDefaults give every such key a value.
        editor.putBoolean("KEY_START_SERVICE_AT_BOOT_TIME", this.<Boolean>getPreference("KEY_START_SERVICE_AT_BOOT_TIME"));
        editor.putStringSet("KEY_START_SERVICE_BY_TIMER", this.<Set<String>>getPreference("KEY_START_SERVICE_BY_TIMER"));
        editor.putBoolean("KEY_BLUETOOTH_ON_AT_SERVICE_STARTUP", this.<Boolean>getPreference("KEY_BLUETOOTH_ON_AT_SERVICE_STARTUP"));
        editor.putString("KEY_ENABLE_BLUETOOTH_ON_LOCATION", this.<String>getPreference("KEY_ENABLE_BLUETOOTH_ON_LOCATION"));
        editor.putBoolean("KEY_ENABLE_BLUETOOTH_ON_PHONE_CALL", this.<Boolean>getPreference("KEY_ENABLE_BLUETOOTH_ON_PHONE_CALL"));
        editor.putBoolean("KEY_ENABLE_BLUETOOTH_ON_OUTGOING_CALL", this.<Boolean>getPreference("KEY_ENABLE_BLUETOOTH_ON_OUTGOING_CALL"));
        editor.putBoolean("KEY_ENABLE_BLUETOOTH_ON_INCOMING_SMS", this.<Boolean>getPreference("KEY_ENABLE_BLUETOOTH_ON_INCOMING_SMS"));
        editor.putBoolean("KEY_ENABLE_BLUETOOTH_ON_WIFI_DISCONNECTED", this.<Boolean>getPreference("KEY_ENABLE_BLUETOOTH_ON_WIFI_DISCONNECTED"));
        editor.putBoolean("KEY_ENABLE_BLUETOOTH_ON_POWER", this.<Boolean>getPreference("KEY_ENABLE_BLUETOOTH_ON_POWER"));
        editor.putBoolean("KEY_ENABLE_BLUETOOTH_ON_CAR_DOCK", this.<Boolean>getPreference("KEY_ENABLE_BLUETOOTH_ON_CAR_DOCK"));
        editor.putBoolean("KEY_ENABLE_BLUETOOTH_ON_HEADSET", this.<Boolean>getPreference("KEY_ENABLE_BLUETOOTH_ON_HEADSET"));
        editor.putBoolean("KEY_ENABLE_BLUETOOTH_ON_FULL_HOUR", this.<Boolean>getPreference("KEY_ENABLE_BLUETOOTH_ON_FULL_HOUR"));
        editor.putBoolean("KEY_DISABLE_BLUETOOTH_ON_HFP_DEVICE_DISCONNECTED", this.<Boolean>getPreference("KEY_DISABLE_BLUETOOTH_ON_HFP_DEVICE_DISCONNECTED"));
        editor.putBoolean("KEY_DISABLE_BLUETOOTH_ON_HEADSET_DEVICE_DISCONNECTED", this.<Boolean>getPreference("KEY_DISABLE_BLUETOOTH_ON_HEADSET_DEVICE_DISCONNECTED"));
        editor.putBoolean("KEY_DISABLE_BLUETOOTH_ON_OTHER_DEVICES_DISCONNECTED", this.<Boolean>getPreference("KEY_DISABLE_BLUETOOTH_ON_OTHER_DEVICES_DISCONNECTED"));
        editor.putBoolean("KEY_DISABLE_BLUETOOTH_ON_PHONE_HANGING_UP", this.<Boolean>getPreference("KEY_DISABLE_BLUETOOTH_ON_PHONE_HANGING_UP"));
        editor.putBoolean("KEY_DISABLE_BLUETOOTH_FORCE_ON_PHONE_HANGING_UP", this.<Boolean>getPreference("KEY_DISABLE_BLUETOOTH_FORCE_ON_PHONE_HANGING_UP"));
        editor.putBoolean("KEY_CELL_UPDATES_DISABLED_ON_WIFI_CONNECTED", this.<Boolean>getPreference("KEY_CELL_UPDATES_DISABLED_ON_WIFI_CONNECTED"));
        editor.putBoolean("KEY_DISABLE_BLUETOOTH_ON_POWER", this.<Boolean>getPreference("KEY_DISABLE_BLUETOOTH_ON_POWER"));
        editor.putBoolean("KEY_DISABLE_BLUETOOTH_ON_CAR_DOCK", this.<Boolean>getPreference("KEY_DISABLE_BLUETOOTH_ON_CAR_DOCK"));
        editor.putBoolean("KEY_DISABLE_BLUETOOTH_ON_DESK_DOCK", this.<Boolean>getPreference("KEY_DISABLE_BLUETOOTH_ON_DESK_DOCK"));
        editor.putBoolean("KEY_FORCE_CONNECT_BLUETOOTH_TO_HFP_DEVICES", this.<Boolean>getPreference("KEY_FORCE_CONNECT_BLUETOOTH_TO_HFP_DEVICES"));
        editor.putBoolean("KEY_FORCE_CONNECT_BLUETOOTH_TO_HEADSET_DEVICES", this.<Boolean>getPreference("KEY_FORCE_CONNECT_BLUETOOTH_TO_HEADSET_DEVICES"));
        editor.putBoolean("KEY_DISCONNECT_BLUETOOTH_FROM_ALL_HEADSET_DEVICES_ON_PHONE_HANGING_UP", this.<Boolean>getPreference("KEY_DISCONNECT_BLUETOOTH_FROM_ALL_HEADSET_DEVICES_ON_PHONE_HANGING_UP"));
        // intValue() is taken before dividing, e.g. 120000L becomes 120000 and then 120 seconds; a
        // millisecond value beyond the int range would wrap before the division.
        editor.putInt("KEY_BLUETOOTH_ON_TIMEOUT", this.<Long>getPreference("KEY_BLUETOOTH_ON_TIMEOUT").intValue() / 1000);
        // The phone number may be null (its default is); putString accepts null and removes the
        // key.
        editor.putString("KEY_PHONE_NUMBER", this.<String>getPreference("KEY_PHONE_NUMBER"));
        editor.putInt("KEY_BLUETOOTH_ON_TIMEOUT_WHEN_WIFI_DISCONNECTED", this.<Long>getPreference("KEY_BLUETOOTH_ON_TIMEOUT_WHEN_WIFI_DISCONNECTED").intValue() / 1000);
        // Here the division is done on the long first and then cast, e.g. 3600000L / 60 / 60 /
        // 1000 gives 1 hour.
        editor.putInt("KEY_FULL_HOUR_INTERVAL", (int) (this.<Long>getPreference("KEY_FULL_HOUR_INTERVAL") / 60 / 60 / 1000));
        editor.putInt("KEY_STANDBY_TIMEOUT", this.<Long>getPreference("KEY_STANDBY_TIMEOUT").intValue() / 1000);
        editor.putInt("KEY_DEVICE_LOCATION_SIZE", this.<Integer>getPreference("KEY_DEVICE_LOCATION_SIZE"));
        editor.putBoolean("KEY_AGGRESSIVE_CELL_UPDATES", this.<Boolean>getPreference("KEY_AGGRESSIVE_CELL_UPDATES"));
        editor.putInt("KEY_AGGRESSIVE_CELL_UPDATES_TIMEOUT", this.<Long>getPreference("KEY_AGGRESSIVE_CELL_UPDATES_TIMEOUT").intValue() / 1000);
        editor.putBoolean("KEY_FLASH_ON_CELL_UPDATES", this.<Boolean>getPreference("KEY_FLASH_ON_CELL_UPDATES"));
        editor.putInt("KEY_LOCATION_UPDATES_TIMEOUT", this.<Long>getPreference("KEY_LOCATION_UPDATES_TIMEOUT").intValue() / 1000);
        editor.putInt("KEY_LOCATION_UPDATES_DISTANCE", this.<Integer>getPreference("KEY_LOCATION_UPDATES_DISTANCE"));
        editor.putInt("KEY_LOCATION_UPDATES_SPEED", this.<Integer>getPreference("KEY_LOCATION_UPDATES_SPEED"));
        editor.putBoolean("KEY_LOCATION_UPDATES_GPS", this.<Boolean>getPreference("KEY_LOCATION_UPDATES_GPS"));
        editor.putString("KEY_FUSED_LOCATION_PRIORITY", this.<String>getPreference("KEY_FUSED_LOCATION_PRIORITY"));
        editor.putBoolean("KEY_AGGRESSIVE_WIFI_CONNECTED_CHECK", this.<Boolean>getPreference("KEY_AGGRESSIVE_WIFI_CONNECTED_CHECK"));
        editor.putBoolean("KEY_SHOW_NOTIFICATION_ICON", this.<Boolean>getPreference("KEY_SHOW_NOTIFICATION_ICON"));
        // The cast to Object makes the generic getter return Object and selects
        // String.valueOf(Object), so the int index is stored as text such as "0", matching what
        // convertStringToInt parses back.
        editor.putString("KEY_NOTIFICATION_ICON", String.valueOf((Object) this.getPreference("KEY_NOTIFICATION_ICON")));
        editor.putBoolean("KEY_NOTIFICATION_SOUND", this.<Boolean>getPreference("KEY_NOTIFICATION_SOUND"));
        // toString() turns the Uri back into the string form that convertStringToUri reads; this
        // key must hold a value, or the call throws a NullPointerException.
        editor.putString("KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_CONNECT", this.getPreference("KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_CONNECT").toString());
        editor.putString("KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_DISCONNECT", this.getPreference("KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_DISCONNECT").toString());
        editor.putInt("KEY_MAX_CELL_LOCATION_HISTORY_SIZE", this.<Integer>getPreference("KEY_MAX_CELL_LOCATION_HISTORY_SIZE"));
        editor.putInt("KEY_MAX_NOTIFICATION_HISTORY_SIZE", this.<Integer>getPreference("KEY_MAX_NOTIFICATION_HISTORY_SIZE"));
        // commit() writes the edits synchronously before returning.
        editor.commit();
    }

    /**
     * Called for each changed key: first the three conflict checks, then the unit conversion for
     * that key.
     */
    @Override
    protected void onValueChanged(SharedPreferences preferences, String key, Object oldValue, Object newValue) {
        // The pairs are power enable/disable, car dock enable/disable, and the two hang-up disable
        // options. Each call acts only if the changed key belongs to its pair and both flags are
        // on.
        this.resolveConflict(preferences, key, "KEY_ENABLE_BLUETOOTH_ON_POWER", "KEY_DISABLE_BLUETOOTH_ON_POWER");
        this.resolveConflict(preferences, key, "KEY_ENABLE_BLUETOOTH_ON_CAR_DOCK", "KEY_DISABLE_BLUETOOTH_ON_CAR_DOCK");
        this.resolveConflict(preferences, key, "KEY_DISABLE_BLUETOOTH_ON_PHONE_HANGING_UP", "KEY_DISABLE_BLUETOOTH_FORCE_ON_PHONE_HANGING_UP");

        // The new value arrives in stored units (seconds), so it is converted here; a key outside
        // these lists keeps the value it was given.
        if ("KEY_BLUETOOTH_ON_TIMEOUT".equals(key) || "KEY_BLUETOOTH_ON_TIMEOUT_WHEN_WIFI_DISCONNECTED".equals(key) ||
                "KEY_STANDBY_TIMEOUT".equals(key) || "KEY_AGGRESSIVE_CELL_UPDATES_TIMEOUT".equals(key) ||
                "KEY_LOCATION_UPDATES_TIMEOUT".equals(key)) {
            // Convert seconds to millis.
            this.convertSecondsToMillis(key);
        }
        else if ("KEY_FULL_HOUR_INTERVAL".equals(key)) {
            // Hours to milliseconds, e.g. 2 becomes 7200000L.
            this.convertHoursToMillis(key);
        }
        else if ("KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_CONNECT".equals(key) || "KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_DISCONNECT".equals(key)) {
            // Converts string to URIs for the notification sounds.
            this.convertStringToUri(key);
        }
        else if ("KEY_NOTIFICATION_ICON".equals(key)) {
            // Converts string to int for the notification icon.
            this.convertStringToInt("KEY_NOTIFICATION_ICON");
        }
    }

    /**
     * Resets through the base class, then tells the user with a long toast.
     */
    @Override
    public void restoreDefaults(Context context) {
        super.restoreDefaults(context);
        Toast.makeText(context, R.string.MESSAGE_DEFAULTS_RESTORED, Toast.LENGTH_LONG).show();
    }

    @Override
    protected Map<String, Object> readDefaults(Context context) {
        // The older location keys are read from the default SharedPreferences to carry an earlier
        // choice into KEY_ENABLE_BLUETOOTH_ON_LOCATION.
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Checked in order: LOCATION_CHANGES true, then CELL_CHANGES true, then either key stored
        // but false, then neither stored. Example: LOCATION_CHANGES false and CELL_CHANGES true
        // gives entry 1.
        if (defaultPreferences.getBoolean("KEY_ENABLE_BLUETOOTH_ON_LOCATION_CHANGES", false)) {
            // Index 3 is chosen when Google Play services are available, and index 2
            // otherwise. The same choice is made when no older key exists.
            locationMode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS?
                    context.getResources().getStringArray(R.array.ENTRY_VALUES_LOCATION)[3] :
                    context.getResources().getStringArray(R.array.ENTRY_VALUES_LOCATION)[2];
        }
        else if (defaultPreferences.getBoolean("KEY_ENABLE_BLUETOOTH_ON_CELL_CHANGES", false)) {
            // Chosen only when the location-changes flag is not true and the cell-changes flag is
            // true.
            locationMode = context.getResources().getStringArray(R.array.ENTRY_VALUES_LOCATION)[1];
        }
        else if (defaultPreferences.contains("KEY_ENABLE_BLUETOOTH_ON_LOCATION_CHANGES") || defaultPreferences.contains("KEY_ENABLE_BLUETOOTH_ON_CELL_CHANGES")) {
            // Reached when at least one older key is stored and neither is true, e.g. both stored
            // as false, so entry 0 is used.
            locationMode = context.getResources().getStringArray(R.array.ENTRY_VALUES_LOCATION)[0];
        }
        else {
            // No previous location settings stored.
            locationMode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS?
                    context.getResources().getStringArray(R.array.ENTRY_VALUES_LOCATION)[3] :
                    context.getResources().getStringArray(R.array.ENTRY_VALUES_LOCATION)[2];
        }
        // The fused priority default does not depend on any older key and is always entry 1.
        fusedLocationPriority = context.getResources().getStringArray(R.array.ENTRY_VALUES_FUSED_LOCATION_PRIORITY)[1];
        // Time values here are already millisecond Longs and the icon is an Integer, so the
        // Integer/String checks in the conversion helpers leave them untouched.
        Map<String, Object> defaultValues = new HashMap<String, Object>();
        defaultValues.put("KEY_START_SERVICE_AT_BOOT_TIME", Boolean.TRUE);
        defaultValues.put("KEY_START_SERVICE_BY_TIMER", timerServices);
        defaultValues.put("KEY_BLUETOOTH_ON_AT_SERVICE_STARTUP", Boolean.FALSE);
        defaultValues.put("KEY_ENABLE_BLUETOOTH_ON_LOCATION", locationMode);
        defaultValues.put("KEY_ENABLE_BLUETOOTH_ON_PHONE_CALL", Boolean.TRUE);
        defaultValues.put("KEY_ENABLE_BLUETOOTH_ON_OUTGOING_CALL", Boolean.TRUE);
        defaultValues.put("KEY_ENABLE_BLUETOOTH_ON_INCOMING_SMS", Boolean.FALSE);
        defaultValues.put("KEY_ENABLE_BLUETOOTH_ON_WIFI_DISCONNECTED", Boolean.TRUE);
        defaultValues.put("KEY_ENABLE_BLUETOOTH_ON_POWER", Boolean.FALSE);
        defaultValues.put("KEY_ENABLE_BLUETOOTH_ON_CAR_DOCK", Boolean.TRUE);
        defaultValues.put("KEY_ENABLE_BLUETOOTH_ON_HEADSET", Boolean.FALSE);
        defaultValues.put("KEY_ENABLE_BLUETOOTH_ON_FULL_HOUR", Boolean.FALSE);
        defaultValues.put("KEY_DISABLE_BLUETOOTH_ON_HFP_DEVICE_DISCONNECTED", Boolean.TRUE);
        defaultValues.put("KEY_DISABLE_BLUETOOTH_ON_HEADSET_DEVICE_DISCONNECTED", Boolean.TRUE);
        defaultValues.put("KEY_DISABLE_BLUETOOTH_ON_OTHER_DEVICES_DISCONNECTED", Boolean.FALSE);
        defaultValues.put("KEY_DISABLE_BLUETOOTH_ON_PHONE_HANGING_UP", Boolean.TRUE);
        defaultValues.put("KEY_DISABLE_BLUETOOTH_FORCE_ON_PHONE_HANGING_UP", Boolean.FALSE);
        defaultValues.put("KEY_CELL_UPDATES_DISABLED_ON_WIFI_CONNECTED", Boolean.TRUE);
        defaultValues.put("KEY_DISABLE_BLUETOOTH_ON_POWER", Boolean.TRUE);
        defaultValues.put("KEY_DISABLE_BLUETOOTH_ON_CAR_DOCK", Boolean.FALSE);
        defaultValues.put("KEY_DISABLE_BLUETOOTH_ON_DESK_DOCK", Boolean.TRUE);
        defaultValues.put("KEY_FORCE_CONNECT_BLUETOOTH_TO_HFP_DEVICES", Boolean.TRUE);
        defaultValues.put("KEY_FORCE_CONNECT_BLUETOOTH_TO_HEADSET_DEVICES", Boolean.FALSE);
        defaultValues.put("KEY_DISCONNECT_BLUETOOTH_FROM_ALL_HEADSET_DEVICES_ON_PHONE_HANGING_UP", Boolean.FALSE);
        // 120000L is 120 seconds; it is written back as 120.
        defaultValues.put("KEY_BLUETOOTH_ON_TIMEOUT", 120000L);
        defaultValues.put("KEY_PHONE_NUMBER", defaultPhoneNumber);
        defaultValues.put("KEY_BLUETOOTH_ON_TIMEOUT_WHEN_WIFI_DISCONNECTED", 120000L);
        // 3600000L is one hour; it is written back as 1.
        defaultValues.put("KEY_FULL_HOUR_INTERVAL", 3600000L);
        defaultValues.put("KEY_STANDBY_TIMEOUT", 30000L);
        defaultValues.put("KEY_DEVICE_LOCATION_SIZE", 2);
        defaultValues.put("KEY_AGGRESSIVE_CELL_UPDATES", Boolean.TRUE);
        defaultValues.put("KEY_AGGRESSIVE_CELL_UPDATES_TIMEOUT", 5000L);
        defaultValues.put("KEY_FLASH_ON_CELL_UPDATES", Boolean.FALSE);
        defaultValues.put("KEY_LOCATION_UPDATES_TIMEOUT", 90000L);
        defaultValues.put("KEY_LOCATION_UPDATES_DISTANCE", 100);
        defaultValues.put("KEY_LOCATION_UPDATES_SPEED", 15);
        defaultValues.put("KEY_LOCATION_UPDATES_GPS", Boolean.FALSE);
        defaultValues.put("KEY_FUSED_LOCATION_PRIORITY", fusedLocationPriority);
        defaultValues.put("KEY_AGGRESSIVE_WIFI_CONNECTED_CHECK", Boolean.FALSE);
        defaultValues.put("KEY_SHOW_NOTIFICATION_ICON", Boolean.TRUE);
        // Icon index 0 as an Integer; initialize uses it to index ENTRIES_PREFERENCES_ICON.
        defaultValues.put("KEY_NOTIFICATION_ICON", 0);
        defaultValues.put("KEY_NOTIFICATION_SOUND", Boolean.TRUE);
        // Both sound defaults are Uris built from raw resources, and restoreDefaultSounds builds
        // the same values.
        defaultValues.put("KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_CONNECT", RawResourceUri.build(context, R.raw.bluetooth_connect));
        defaultValues.put("KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_DISCONNECT", RawResourceUri.build(context, R.raw.bluetooth_disconnect));
        defaultValues.put("KEY_MAX_CELL_LOCATION_HISTORY_SIZE", 0);
        defaultValues.put("KEY_MAX_NOTIFICATION_HISTORY_SIZE", 0);
        return defaultValues;
    }

    /**
     * Logs each setting at debug level in readable units. Nothing here changes state, but it
     * expects the load conversions to have run, because timeouts are read as Long and the icon as
     * Integer.
     */
    @Override
    public void initialize(Context context) {
        LOG.debug("Start service at boot time: {0}", (Object) this.getPreference("KEY_START_SERVICE_AT_BOOT_TIME"));
        LOG.debug("Start service by timer: {0}", (Object) this.getPreference("KEY_START_SERVICE_BY_TIMER"));
        LOG.debug("Enable bluetooth on service startup: {0}", (Object) this.getPreference("KEY_BLUETOOTH_ON_AT_SERVICE_STARTUP"));
        LOG.debug("Enable bluetooth on location: {0}", (Object) this.getPreference("KEY_ENABLE_BLUETOOTH_ON_LOCATION"));
        LOG.debug("Enable bluetooth on incoming call: {0}", (Object) this.getPreference("KEY_ENABLE_BLUETOOTH_ON_PHONE_CALL"));
        LOG.debug("Enable bluetooth on outgoing call: {0}", (Object) this.getPreference("KEY_ENABLE_BLUETOOTH_ON_OUTGOING_CALL"));
        LOG.debug("Enable bluetooth on incoming sms: {0}", (Object) this.getPreference("KEY_ENABLE_BLUETOOTH_ON_INCOMING_SMS"));
        LOG.debug("Enable bluetooth on Wifi disconnected: {0}", (Object) this.getPreference("KEY_ENABLE_BLUETOOTH_ON_WIFI_DISCONNECTED"));
        LOG.debug("Enable bluetooth on power: {0}", (Object) this.getPreference("KEY_ENABLE_BLUETOOTH_ON_POWER"));
        LOG.debug("Enable bluetooth on car dock: {0}", (Object) this.getPreference("KEY_ENABLE_BLUETOOTH_ON_CAR_DOCK"));
        LOG.debug("Enable bluetooth on headset: {0}", (Object) this.getPreference("KEY_ENABLE_BLUETOOTH_ON_HEADSET"));
        LOG.debug("Enable bluetooth on full hour: {0}", (Object) this.getPreference("KEY_ENABLE_BLUETOOTH_ON_FULL_HOUR"));
        LOG.debug("Disable bluetooth on HFP device disconnected: {0}", (Object) this.getPreference("KEY_DISABLE_BLUETOOTH_ON_HFP_DEVICE_DISCONNECTED"));
        LOG.debug("Disable bluetooth on heaset device disconnected: {0}", (Object) this.getPreference("KEY_DISABLE_BLUETOOTH_ON_HEADSET_DEVICE_DISCONNECTED"));
        LOG.debug("Disable bluetooth on other devices disconnected: {0}", (Object) this.getPreference("KEY_DISABLE_BLUETOOTH_ON_OTHER_DEVICES_DISCONNECTED"));
        LOG.debug("Disable bluetooth on phone hanging up: {0}", (Object) this.getPreference("KEY_DISABLE_BLUETOOTH_ON_PHONE_HANGING_UP"));
        LOG.debug("Disable bluetooth force on phone hanging up: {0}", (Object) this.getPreference("KEY_DISABLE_BLUETOOTH_FORCE_ON_PHONE_HANGING_UP"));
        LOG.debug("Disabled bluetooth on Wifi connected: {0}", (Object) this.getPreference("KEY_CELL_UPDATES_DISABLED_ON_WIFI_CONNECTED"));
        LOG.debug("Disable bluetooth on power: {0}", (Object) this.getPreference("KEY_DISABLE_BLUETOOTH_ON_POWER"));
        LOG.debug("Disable bluetooth on car dock: {0}", (Object) this.getPreference("KEY_DISABLE_BLUETOOTH_ON_CAR_DOCK"));
        LOG.debug("Disable bluetooth on desk dock: {0}", (Object) this.getPreference("KEY_DISABLE_BLUETOOTH_ON_DESK_DOCK"));
        LOG.debug("Force connect bluetooth to HFP devices: {0}", (Object) this.getPreference("KEY_FORCE_CONNECT_BLUETOOTH_TO_HFP_DEVICES"));
        LOG.debug("Force connect bluetooth to headset devices: {0}", (Object) this.getPreference("KEY_FORCE_CONNECT_BLUETOOTH_TO_HEADSET_DEVICES"));
        LOG.debug("Disconnect bluetooth from all headset devices on phone hanging up: {0}", (Object) this.getPreference("KEY_DISCONNECT_BLUETOOTH_FROM_ALL_HEADSET_DEVICES_ON_PHONE_HANGING_UP"));
        // Dividing by 1000 logs seconds, the same unit the user enters.
        LOG.debug("BluetoothOn timeout: {0}", this.<Long>getPreference("KEY_BLUETOOTH_ON_TIMEOUT") / 1000);
        LOG.debug("Phone number: {0}", (Object) this.getPreference("KEY_PHONE_NUMBER"));
        LOG.debug("BluetoothOn timeout elapsedTime WIFI disconnected: {0}", this.<Long>getPreference("KEY_BLUETOOTH_ON_TIMEOUT_WHEN_WIFI_DISCONNECTED") / 1000);
        LOG.debug("Full hour interval: {0}", this.<Long>getPreference("KEY_FULL_HOUR_INTERVAL") / 60 / 60 / 1000);
        LOG.debug("StandBy timeout: {0}", this.<Long>getPreference("KEY_STANDBY_TIMEOUT") / 1000);
        LOG.debug("Device location size: {0}", (Object) this.getPreference("KEY_DEVICE_LOCATION_SIZE"));
        LOG.debug("Aggressive cell updates: {0}", (Object) this.getPreference("KEY_AGGRESSIVE_CELL_UPDATES"));
        LOG.debug("Aggressive cell updates timeout: {0}", this.<Long>getPreference("KEY_AGGRESSIVE_CELL_UPDATES_TIMEOUT") / 1000);
        LOG.debug("Flash on cell updates: {0}", (Object) this.getPreference("KEY_FLASH_ON_CELL_UPDATES"));
        LOG.debug("Location updates timeout: {0}", this.<Long>getPreference("KEY_LOCATION_UPDATES_TIMEOUT") / 1000);
        LOG.debug("Location updates distance: {0}", (Object) this.getPreference("KEY_LOCATION_UPDATES_DISTANCE"));
        LOG.debug("Location updates speed: {0}", (Object) this.getPreference("KEY_LOCATION_UPDATES_SPEED"));
        LOG.debug("Location updates GPS: {0}", (Object) this.getPreference("KEY_LOCATION_UPDATES_GPS"));
        // The priority name is looked up from this settings object and the context rather than by
        // logging the raw stored value.
        LOG.debug("Fused location priority: {0}", FusedLocationListener.getPriorityName(context, this));
        LOG.debug("Aggressive Wifi connection check: {0}", (Object) this.getPreference("KEY_AGGRESSIVE_WIFI_CONNECTED_CHECK"));
        LOG.debug("Show notification icon: {0}", (Object) this.getPreference("KEY_SHOW_NOTIFICATION_ICON"));
        // Unboxed to int, so the icon key must hold an Integer, which convertStringToInt or the
        // default guarantees.
        int icon = this.<Integer>getPreference("KEY_NOTIFICATION_ICON");
        // Only 0 and 1 are used to index the entries array; any value above 1 logs a fixed
        // placeholder text instead.
        LOG.debug("Notification icon: {0}", icon > 1? "NONE (old index of version <= 5.1)" : context.getResources().getStringArray(R.array.ENTRIES_PREFERENCES_ICON)[icon]);
        LOG.debug("Play notification sound: {0}", (Object) this.getPreference("KEY_NOTIFICATION_SOUND"));
        LOG.debug("Notification sound uri bluetooth connect: {0}", (Object) this.getPreference("KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_CONNECT"));
        LOG.debug("Notification sound uri bluetooth disconnect: {0}", (Object) this.getPreference("KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_DISCONNECT"));
        LOG.debug("Max cell location history size: {0}", (Object) this.getPreference("KEY_MAX_CELL_LOCATION_HISTORY_SIZE"));
        LOG.debug("Max notification history size: {0}", (Object) this.getPreference("KEY_MAX_NOTIFICATION_HISTORY_SIZE"));
    }

    /**
     * Cancels the shutdown alarm.
     *
     * @param context the context.
     */
    public void cancelShutdownAlarm(Context context) {
        // Built with the same request code 0 and the same action as in scheduleShutdownAlarm, so
        // AlarmManager.cancel matches that alarm. The PendingIntent flags do not take part in that
        // match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(StopServiceReceiver.ACTION), PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmService.cancel(pendingIntent);
    }

    /**
     * Restores the default notification sound uris.
     *
     * @param context the context.
     */
    public void restoreDefaultSounds(Context context) {
        // The defaults are put back as resource Uris, the same values readDefaults supplies.
        // applyDefaults(context) then persists them at once.
        this.putValue("KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_CONNECT", RawResourceUri.build(context, R.raw.bluetooth_connect));
        this.putValue("KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_DISCONNECT", RawResourceUri.build(context, R.raw.bluetooth_disconnect));
        this.applyDefaults(context);
        LOG.info("Default notification sounds restored.");
        Toast.makeText(context, R.string.MESSAGE_DEFAULT_NOTIFICATION_SOUNDS_RESTORED, Toast.LENGTH_LONG).show();
    }

    /**
     * Starts the shutdown alarm.
     *
     * @param context the context.
     */
    public void startShutdownAlarm(Context context) {
        // Every timer entry is parsed as a WeeklySchedule, and all of its end occurrences are
        // pooled together.
        Set<String> startServiceByTimerEntries = this.getPreference("KEY_START_SERVICE_BY_TIMER");
        if (startServiceByTimerEntries != null) {
            // A TreeSet keeps the occurrences in their natural order and drops any that compare
            // equal, so first() is the lowest in that order across all entries.
            SortedSet<WeeklySchedule.Occurrence> occurrences = new TreeSet<WeeklySchedule.Occurrence>();
            for (String text : startServiceByTimerEntries) {
                WeeklySchedule schedule = new WeeklySchedule(text);
                occurrences.addAll(schedule.getEnds());
            }
            // With no entries or no ends, no alarm is set, and an alarm set earlier stays in
            // place.
            if (!occurrences.isEmpty()) {
                this.scheduleShutdownAlarm(context, occurrences.first());
            }
        }
    }

    /**
     * Starts the wakeup alarm.
     *
     * @param context the context.
     */
    public void startWakeupAlarm(Context context) {
        // Mirrors startShutdownAlarm but pools start occurrences and sets a single wakeup alarm
        // for the first of them.
        Set<String> startServiceByTimerEntries = this.getPreference("KEY_START_SERVICE_BY_TIMER");
        if (startServiceByTimerEntries != null) {
            SortedSet<WeeklySchedule.Occurrence> occurrences = new TreeSet<WeeklySchedule.Occurrence>();
            for (String text : startServiceByTimerEntries) {
                WeeklySchedule schedule = new WeeklySchedule(text);
                // getStarts() supplies the start occurrences here, where the shutdown path uses
                // getEnds().
                occurrences.addAll(schedule.getStarts());
            }
            if (!occurrences.isEmpty()) {
                this.scheduleWakeupAlarm(context, occurrences.first());
            }
        }
    }
}
