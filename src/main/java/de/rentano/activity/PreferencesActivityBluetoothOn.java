/*
 * Shows the Bluetooth-on settings screen and turns changes to its preferences into runtime
 * permission requests. The activity registers itself with the application as a preference
 * listener. onPreferenceChanged picks a permission and a rationale from the changed key and value,
 * then asks for it under request code 2. When location mode is off, a yes/no dialog can open the
 * system location settings under request code 1, and onActivityResult continues the permission
 * request from there. onRequestPermissionsResult shows a message on denial; on a grant it takes
 * the pending notification and either re-fires the location preference or posts the service
 * notification.
 */
package de.rentano.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import location.util.LocationUtils;
import app.prefs.PreferenceStore;
import app.prefs.ProfileListener;
import app.util.DialogUtils;
import app.util.PermissionUtils;
import de.rentano.CarRentaNo;
import de.rentano.R;
import de.rennovan.android.app.BasePreferenceActivity;
import de.rennovan.android.app.NotificationHelper;
import de.rennovan.android.app.binding.PreferenceLayout;
import de.rennovan.android.preference.SharedPreferencesUtils;

@PreferenceLayout(resource = "preferences_bluetooth_on")
public class PreferencesActivityBluetoothOn extends BasePreferenceActivity implements ProfileListener {
    @Override
    protected String getHelpUrl() {
        return "help://settings-bluetooth-on.html";
    }

    @Override
    protected void registerPreferenceListener(final Bundle savedInstanceState) {
        super.registerPreferenceListener(savedInstanceState);

        // Registers with the application so onPreferenceChanged receives the changes made on this
        // screen; the base class setup runs first through super.
        this.application.registerListener(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        logger.info("onActivityResult({0}, {1})", requestCode, resultCode);

        // Request code 1 comes only from the location-settings intent started by the yes/no dialog
        // in onPreferenceChanged. resultCode is only logged; the decision rests on whether any
        // location provider is now enabled.
        if (requestCode == 1) {
            if (LocationUtils.isAnyProviderEnabled(this)) {
                // Using request code 2 sends the user's answer to onRequestPermissionsResult, the
                // same path as a request made directly from onPreferenceChanged.
                PermissionUtils.requestPermission(this,
                        ((CarRentaNo) getApplication()).getLocationPermission(),
                        getString(R.string.MESSAGE_LOCATION_SERVICES_RATIONALE),
                        2);
            } else {
                DialogUtils.showMessage(this, getString(R.string.MESSAGE_LOCATION_SERVICES_DISABLED));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        logger.info("onRequestPermissionsResult({0}, {1})", requestCode, permissions);

        // Only request code 2 is handled, and an empty grantResults array returns without any
        // action. Only the first entry is read because every request made by this class passes a
        // single permission.
        if (requestCode != 2 || grantResults.length <= 0) {
            return;
        }

        switch (grantResults[0]) {
            case PackageManager.PERMISSION_DENIED:
                DialogUtils.showMessage(this, getString(R.string.MESSAGE_PERMISSION_DENIED));
                break;

            case PackageManager.PERMISSION_GRANTED:
                // A grant first takes the pending notification, and then follows up according to
                // which permission was granted.
                NotificationHelper.takePendingNotification();

                if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0])
                        || Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
                    // for location service: trigger a change event by setting the value to itself
                    SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(this);
                    // getOrSetString reads the stored value and stores "0" if none exists. Writing
                    // "0" and then the saved value makes listeners see the key change even though
                    // it ends where it began. For example, a stored "2" becomes "0" and then "2"
                    // again, so the "2" branch of onPreferenceChanged runs again now that the
                    // permission is held.
                    String value =
                            SharedPreferencesUtils.getOrSetString(s, "KEY_ENABLE_BLUETOOTH_ON_LOCATION", "0");
                    SharedPreferencesUtils.putStringCommit(s, "KEY_ENABLE_BLUETOOTH_ON_LOCATION", "0");
                    SharedPreferencesUtils.putStringCommit(s, "KEY_ENABLE_BLUETOOTH_ON_LOCATION", value);
                } else if (Manifest.permission.READ_PHONE_STATE.equals(permissions[0])) {
                    // The phone-state grant belongs to the call-related keys, and it posts the
                    // service notification built from the service_name string.
                    NotificationHelper.sendNotification(
                            this,
                            R.string.service_name,
                            NotificationHelper
                            .getNotification(R.string.service_name),
                            false);
                }

                break;
        }
    }

    /**
     * Listener method being triggered by the {@link PreferenceStore}
     * after a property was
     * changed.
     * 
     * @param store the {@link PreferenceStore} that detected the change
     * @param key the key of the changed value
     * @param oldValue the old value
     * @param newValue the new value
     */
    @Override
    public void onPreferenceChanged(PreferenceStore store, String key, Object oldValue,
            Object newValue) {
        logger.debug("onProfileChanged({0}, {1} -> {2})", key, oldValue, newValue);

        // permission stays null unless a branch below needs a request, and a null value at the end
        // means nothing is asked.
        String permission = null;
        String rationale = null;

        // Values of the Bluetooth-on-location key are strings. "2" and "3" need the app's location
        // permission and an active location mode, and "1" needs coarse location. "0" may take the
        // pending notification, and any other value does nothing.
        if ("KEY_ENABLE_BLUETOOTH_ON_LOCATION".equals(key)) {
            // special handling for runtime permissions
            if ("2".equals(newValue) || "3".equals(newValue)) {
                // With location mode off, nothing is requested now. Yes opens the location
                // settings under code 1, which onActivityResult continues, and No shows the
                // disabled message.
                if (LocationUtils.isLocationModeEnabled(this)) {
                    permission =
                            ((CarRentaNo) getApplication()).getLocationPermission();
                    rationale = getString(R.string.MESSAGE_LOCATION_SERVICES_RATIONALE);
                } else {
                    logger.trace("showing message: {0}",
                            getString(R.string.MESSAGE_LOCATION_SERVICES_DISABLED_ASK_OPEN));
                    DialogUtils.showYesNoDialog(PreferencesActivityBluetoothOn.this,
                            getString(R.string.MESSAGE_LOCATION_SERVICES_DISABLED_ASK_OPEN),
                            new Runnable() {
                                @Override
                                public void run() {
                                    Intent i =
                                            new Intent(
                                                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(i, 1);
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtils.showMessage(PreferencesActivityBluetoothOn.this,
                                            getString(R.string.MESSAGE_LOCATION_SERVICES_DISABLED));
                                }
                            });
                }
            } else if (!"1".equals(newValue)) {
                if ("0".equals(newValue)) {
                    CharSequence notificationTitle = NotificationHelper.getPendingTitle();

                    // A pending notification whose title is the telephony-permission message is
                    // kept, so switching this key to "0" does not remove a notice that concerns
                    // the phone-call keys.
                    if (!(getString(R.string.MESSAGE_TELEPHONY_PERMISSION_REQUIRED)
                            .equals(notificationTitle))) {
                        NotificationHelper.takePendingNotification();
                    }
                }

            } else {
                // Unlike "2" and "3", value "1" asks for coarse location without checking the
                // location mode first.
                permission = Manifest.permission.ACCESS_COARSE_LOCATION;
                rationale = getString(R.string.MESSAGE_LOCATION_SERVICES_RATIONALE);
            }
        } else if ("KEY_ENABLE_BLUETOOTH_ON_PHONE_CALL".equals(key)
                || "KEY_ENABLE_BLUETOOTH_ON_OUTGOING_CALL".equals(key)
                || "KEY_DISABLE_BLUETOOTH_FORCE_ON_PHONE_HANGING_UP".equals(key)
                || "KEY_DISABLE_BLUETOOTH_ON_PHONE_HANGING_UP".equals(key)) {
            // These four keys must hold Booleans, or the cast throws. Enabling any one of them
            // asks for READ_PHONE_STATE, and disabling asks for nothing.
            if (((Boolean) newValue).booleanValue()) {
                permission = Manifest.permission.READ_PHONE_STATE;
                rationale = getString(R.string.MESSAGE_TELEPHONY_PERMISSION_RATIONALE);
            }
        }

        if (permission != null) {
            // Every request shares code 2, so all answers reach onRequestPermissionsResult.
            PermissionUtils.requestPermission(this, permission, rationale,
                    2);
        }
    }

}
