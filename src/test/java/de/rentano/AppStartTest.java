/*
 * Checks what the application sets up when Robolectric creates it from the manifest: its
 * notification channels, the defaults of its settings model, and how a timeout stored in seconds
 * is read back. Each test takes the running application and reads only through its own getters, so
 * no activity or service is involved.
 */
package de.rentano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import de.rentano.control.BluetoothSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationCreatesChannelsAndSettingsDefaults() {
        CarRentaNo app = (CarRentaNo) RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Device connected",
                manager.getNotificationChannel("NOTIFICATION_CHANNEL_ID_BLUETOOTH_CONNECT").getName().toString());
        assertNotNull(manager.getNotificationChannel("NOTIFICATION_CHANNEL_ID_ACTION_REQUIRED"));

        BluetoothSettings settings = app.getModel();
        // The default timeout comes back as 120000, a value in milliseconds.
        assertEquals(120000L, (long) settings.<Long>getPreference("KEY_BLUETOOTH_ON_TIMEOUT"));
        // Google Play services is missing here, so platform location is the default.
        assertEquals("2", app.lookup("KEY_ENABLE_BLUETOOTH_ON_LOCATION"));
    }

    @Test
    public void storedSecondsReadAsMilliseconds() {
        CarRentaNo app = (CarRentaNo) RuntimeEnvironment.getApplication();
        // The setting is written as a plain int of seconds; lookup returns it as a Long scaled by
        // 1000, so 60 reads as 60000.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("KEY_BLUETOOTH_ON_TIMEOUT", 60).commit();
        assertEquals(60000L, (long) app.<Long>lookup("KEY_BLUETOOTH_ON_TIMEOUT"));
    }
}
