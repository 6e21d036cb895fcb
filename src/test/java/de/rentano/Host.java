package de.rentano;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import de.rentano.service.NotifyingService;
import de.rennovan.android.app.NotificationHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the part of Android's service manager, which Robolectric leaves out: creates the
 * NotifyingService and hands its binder to the bindService calls of the app.
 */
public final class Host {
    public static ServiceController<NotifyingService> startService(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Normal permissions are granted at install time.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // A device always has the sticky battery broadcast; here the phone runs on battery.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // Robolectric keeps the app's classes between tests; a new process has no pending notice.
        NotificationHelper.takePendingNotification();
        ServiceController<NotifyingService> controller = Robolectric.buildService(NotifyingService.class, intent).create();
        controller.startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NotifyingService.class),
                controller.get().onBind(new Intent(app, NotifyingService.class)));
        return controller;
    }

    /** Sends a broadcast as the device does and lets the main looper deliver it. */
    public static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores a setting the way the settings screens do. */
    public static void setting(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    /**
     * The phone as a test finds it: Bluetooth off, the phone state and the given permissions
     * granted by the user, and the location trigger in the given mode.
     */
    public static void phone(String locationMode, String... permissions) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        setting("KEY_ENABLE_BLUETOOTH_ON_LOCATION", locationMode);
    }
}
