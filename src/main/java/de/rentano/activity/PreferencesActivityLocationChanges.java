/*
 * Shows the location-change settings screen, enabling its entries by the Bluetooth-on-location
 * mode and asking for location permission when GPS is needed. onResume enables the category for
 * "2" or "3", the GPS entry only for "2", and the fused-priority entry only for "3". Turning on
 * GPS updates while GPS is off opens a dialog that can start the location settings under request
 * code 1. onActivityResult then requests the app's location permission under code 2, and a grant
 * in onRequestPermissionsResult rewrites the mode preference so listeners see it again.
 */
package de.rentano.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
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
import de.rennovan.android.app.binding.PreferenceClick;
import de.rennovan.android.app.binding.PreferenceLayout;
import de.rennovan.android.app.binding.ViewField;
import de.rennovan.android.preference.SharedPreferencesUtils;

@PreferenceLayout(resource = "preferences_location_changes")
public class PreferencesActivityLocationChanges extends BasePreferenceActivity
        implements ProfileListener {
    @ViewField
    private CarRentaNo rentaNo;
    @PreferenceClick(
            key = "KEY_CATEGORY_LOCATION_CHANGES_PREFERENCES")
    private PreferenceCategory preferenceCategoryLocationChanges;
    @PreferenceClick(key =
            "KEY_FUSED_LOCATION_PRIORITY")
    private Preference preferenceKeyFusedLocationPriority;
    @PreferenceClick(
            key = "KEY_LOCATION_UPDATES_GPS")
    private Preference preferenceKeyLocationUpadtesGps;

    /**
     * Yes opens the system location settings with request code 1, which onActivityResult handles
     * on return, and No only shows the GPS-disabled message.
     */
    private void showGpsDisabledDialog() {
        DialogUtils.showYesNoDialog(PreferencesActivityLocationChanges.this,
                getString(R.string.MESSAGE_GPS_DISABLED_ASK_OPEN), new Runnable() {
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
                        DialogUtils.showMessage(PreferencesActivityLocationChanges.this,
                                getString(R.string.MESSAGE_GPS_DISABLED));
                    }
                });
    }

    @Override
    protected String getHelpUrl() {
        return "help://settings-location-changes.html";
    }

    @Override
    protected void registerPreferenceListener(final Bundle savedInstanceState) {
        super.registerPreferenceListener(savedInstanceState);

        this.rentaNo.registerListener(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        logger.info("onActivityResult({0}, {1})", requestCode, resultCode);

        // This screen checks GPS specifically, not just any provider, because the dialog is about
        // GPS updates.
        if (requestCode == 1) {
            if (LocationUtils.isGpsEnabled(this)) {
                PermissionUtils.requestPermission(this,
                        ((CarRentaNo) getApplication()).getLocationPermission(),
                        getString(R.string.MESSAGE_LOCATION_SERVICES_RATIONALE),
                        2);
            } else {
                DialogUtils.showMessage(this, getString(R.string.MESSAGE_GPS_DISABLED));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        logger.info("onRequestPermissionsResult({0}, {1})", requestCode, permissions);

        // Only code 2 with at least one result is handled, and only the first result is read.
        if (requestCode != 2 || grantResults.length <= 0) {
            return;
        }

        switch (grantResults[0]) {
            // Only a grant leads to any action. A denial reaches the default branch and shows no
            // message.
            case PackageManager.PERMISSION_GRANTED:
                NotificationHelper.takePendingNotification();

                // for location service: trigger a change event by setting the value to itself
                SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(this);
                // "0" is stored if the key is missing, and the key is then set to "0" and back so
                // listeners receive a change. Unlike the Bluetooth-on screen, this runs for any
                // granted permission, not only for location ones.
                String value =
                        SharedPreferencesUtils.getOrSetString(s, "KEY_ENABLE_BLUETOOTH_ON_LOCATION", "0");
                SharedPreferencesUtils.putStringCommit(s, "KEY_ENABLE_BLUETOOTH_ON_LOCATION", "0");
                SharedPreferencesUtils.putStringCommit(s, "KEY_ENABLE_BLUETOOTH_ON_LOCATION", value);
                break;

            default:
                break;
        }
    }

    /**
     * Listener method being triggered by the {@link PreferenceStore} after a property
     * was
     * changed.
     * 
     * @param store the {@link PreferenceStore} that detected the change
     * @param key the key of the changed value
     * @param oldValue the old value
     * @param newValue the new value
     */
    @Override
    public void onPreferenceChanged(final PreferenceStore store, final String key,
            final Object oldValue, final Object newValue) {
        if ("KEY_ENABLE_BLUETOOTH_ON_LOCATION".equals(key)) {
            // The category is only enabled here and never disabled. The GPS and fused-priority
            // entries are not updated until onResume runs.
            if ("2".equals(newValue) || "3".equals(newValue)) {
                this.preferenceCategoryLocationChanges.setEnabled(true);
            }
        } else if ("KEY_LOCATION_UPDATES_GPS".equals(key)) {
            // The value must be a Boolean. The dialog appears only when updates are switched on
            // while GPS is off, and switching them off does nothing.
            if (((Boolean) newValue).booleanValue()) {
                if (!LocationUtils.isGpsEnabled(this)) {
                    showGpsDisabledDialog();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String value = this.rentaNo.getModel().getPreference("KEY_ENABLE_BLUETOOTH_ON_LOCATION");
        // A missing value gives null, and "2".equals(null) is false, so all three entries are
        // disabled. A value of "3", for example, enables the category and fused priority but not
        // GPS.
        this.preferenceCategoryLocationChanges.setEnabled("2".equals(value) || "3".equals(value));
        this.preferenceKeyLocationUpadtesGps.setEnabled("2".equals(value));
        this.preferenceKeyFusedLocationPriority.setEnabled("3".equals(value));
    }
}
