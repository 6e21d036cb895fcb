/*
 * Tests of BluetoothSettings, the model the application returns from getModel. Values written
 * through Host.setting are read back from the application's typed cache with lookup, while
 * applyDefaults, restoreDefaults and restoreDefaultSounds are checked against the default shared
 * preferences in stored. The last test starts the service with an all-day timer and follows the
 * scheduled alarms: the stop alarm stops NotifyingService, and after the service is destroyed an
 * alarm remains that starts it again as a foreground service.
 */
package de.rentano.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import de.rentano.CarRentaNo;
import de.rentano.Host;
import de.rentano.receiver.StopServiceReceiver;
import de.rentano.service.NotifyingService;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSettingsTest {
    private CarRentaNo app;
    private BluetoothSettings settings;
    private SharedPreferences stored;

    @Before
    public void setUp() {
        app = (CarRentaNo) RuntimeEnvironment.getApplication();
        // The same model instance the application uses, so changes made through it show up in
        // lookup.
        settings = app.getModel();
        stored = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void convertsStoredUnitsToTheCacheAndBack() {
        Host.setting("KEY_FULL_HOUR_INTERVAL", 2);
        Host.setting("KEY_LOCATION_UPDATES_TIMEOUT", 90);
        Host.setting("KEY_NOTIFICATION_ICON", "1");
        Host.setting("KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_CONNECT", "content://sound/1");
        // Conversions into the cache: hours to ms (2 gives 7,200,000), seconds to ms (90 gives
        // 90,000), list strings to int ("1" gives 1) and sound strings to Uri.
        assertEquals(7200000L, (long) app.<Long>lookup("KEY_FULL_HOUR_INTERVAL"));
        assertEquals(90000L, (long) app.<Long>lookup("KEY_LOCATION_UPDATES_TIMEOUT"));
        assertEquals(1, (int) app.<Integer>lookup("KEY_NOTIFICATION_ICON"));
        assertEquals(Uri.parse("content://sound/1"), app.lookup("KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_CONNECT"));

        // Values already stored keep their stored units after applyDefaults: hours and seconds as
        // ints, the icon as a string.
        settings.applyDefaults(app);
        assertEquals(2, stored.getInt("KEY_FULL_HOUR_INTERVAL", 0));
        assertEquals(90, stored.getInt("KEY_LOCATION_UPDATES_TIMEOUT", 0));
        assertEquals("1", stored.getString("KEY_NOTIFICATION_ICON", null));
    }

    @Test
    public void theKeyJustSwitchedOnWinsAConflict() {
        Host.setting("KEY_ENABLE_BLUETOOTH_ON_CAR_DOCK", true);
        // Switching disable on while enable is on clears enable both in the cache and in the
        // stored preferences.
        Host.setting("KEY_DISABLE_BLUETOOTH_ON_CAR_DOCK", true);
        assertFalse(app.<Boolean>lookup("KEY_ENABLE_BLUETOOTH_ON_CAR_DOCK"));
        assertFalse(stored.getBoolean("KEY_ENABLE_BLUETOOTH_ON_CAR_DOCK", true));
        // The reverse also holds: switching enable on again clears disable.
        Host.setting("KEY_ENABLE_BLUETOOTH_ON_CAR_DOCK", true);
        assertFalse(app.<Boolean>lookup("KEY_DISABLE_BLUETOOTH_ON_CAR_DOCK"));
    }

    @Test
    public void restoresDefaultsAndDefaultSounds() {
        Host.setting("KEY_BLUETOOTH_ON_TIMEOUT", 30);
        Host.setting("KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_CONNECT", "content://sound/1");
        // Resets only the sounds; the connect sound becomes the URI of the bundled raw resource.
        settings.restoreDefaultSounds(app);
        assertEquals("Default notification sounds restored.", ShadowToast.getTextOfLatestToast());
        assertEquals("android.resource://de.rentano/" + de.rentano.R.raw.bluetooth_connect,
                stored.getString("KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_CONNECT", null));

        // Full reset: the timeout goes from 30 s back to 120 s, cached as 120000 ms and stored as
        // 120.
        settings.restoreDefaults(app);
        assertEquals("Default settings restored.", ShadowToast.getTextOfLatestToast());
        assertEquals(120000L, (long) app.<Long>lookup("KEY_BLUETOOTH_ON_TIMEOUT"));
        assertEquals(120, stored.getInt("KEY_BLUETOOTH_ON_TIMEOUT", 0));
    }

    @Test
    public void timerAlarmsStopTheServiceAtTheEndAndStartItAgain() throws Exception {
        // Every day from 0:00 to 23:59.
        stored.edit().putStringSet("KEY_START_SERVICE_BY_TIMER",
                Collections.singleton("0:0:23:59:true:true:true:true:true:true:true")).commit();
        ServiceController<NotifyingService> service = Host.startService(null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm whose PendingIntent carries the stop receiver's action.
        ShadowAlarmManager.ScheduledAlarm shutdown = alarm(alarms, StopServiceReceiver.ACTION);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The service stops in"));

        // Sending the PendingIntent delivers the broadcast, and idling lets the receiver stop the
        // service.
        shutdown.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NotifyingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        service.destroy();
        // Once the service is destroyed, the remaining alarm must be a foreground-service
        // PendingIntent for NotifyingService.
        assertTrue(shadowOf(alarm(alarms, null).operation).isForegroundService());
    }

    /**
     * Returns the first scheduled alarm with the given action, or with a null action the first
     * whose explicit component is NotifyingService; null if none matches, and an intent without a
     * component is skipped by the null check.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action == null ? intent.getComponent() != null && NotifyingService.class.getName().equals(
                    intent.getComponent().getClassName()) : action.equals(intent.getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
