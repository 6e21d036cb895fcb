/*
 * Screen for the conditions that turn Bluetooth off, loaded from the preferences_bluetooth_off
 * layout. Besides the base preference listener, it registers itself with the application as a
 * profile listener. On any reported change it re-reads all four flags from the preference store
 * into their checkboxes.
 */
package de.rentano.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;

import app.prefs.PreferenceStore;
import app.prefs.ProfileListener;

import de.rentano.CarRentaNo;
import de.rennovan.android.app.BasePreferenceActivity;
import de.rennovan.android.app.binding.PreferenceClick;
import de.rennovan.android.app.binding.PreferenceLayout;
import de.rennovan.android.app.binding.ViewField;

@PreferenceLayout(resource = "preferences_bluetooth_off")
public class PreferencesActivityBluetoothOff extends BasePreferenceActivity implements ProfileListener {

    @PreferenceClick(key = "KEY_DISABLE_BLUETOOTH_ON_POWER")
    private CheckBoxPreference preferenceDisableBluetoothOnPower;

    @PreferenceClick(key = "KEY_DISABLE_BLUETOOTH_ON_CAR_DOCK")
    private CheckBoxPreference preferenceDisableBluetoothOnCarDock;

    @PreferenceClick(key = "KEY_DISABLE_BLUETOOTH_ON_PHONE_HANGING_UP")
    private CheckBoxPreference preferenceDisableBluetoothOnPhoneHangingUp;

    @PreferenceClick(key = "KEY_DISABLE_BLUETOOTH_FORCE_ON_PHONE_HANGING_UP")
    private CheckBoxPreference preferenceDisableBluetoothForceOnPhoneHangingUp;

    /**
     * Application object filled by the binding and used to register this screen as a profile
     * listener.
     */
    @ViewField
    CarRentaNo carRentaNo;

    @Override
    protected String getHelpUrl() {
        return "help://settings-bluetooth-off.html";
    }

    /**
     * Calls the base registration first, then adds this screen as a profile listener on the
     * application.
     */
    @Override
    protected void registerPreferenceListener(Bundle savedInstanceState) {
        super.registerPreferenceListener(savedInstanceState);
        carRentaNo.registerListener(this);
    }

    /**
     * Ignores key, value and from and refreshes every checkbox from the store, so one change keeps
     * all four in sync. Each stored value is cast to Boolean, so these keys must hold booleans.
     */
    @Override
    public void onPreferenceChanged(PreferenceStore preferenceStore, String key, Object value, Object from) {
        preferenceDisableBluetoothOnPower.setChecked((Boolean)preferenceStore.getPreference("KEY_DISABLE_BLUETOOTH_ON_POWER"));
        preferenceDisableBluetoothOnCarDock.setChecked((Boolean)preferenceStore.getPreference("KEY_DISABLE_BLUETOOTH_ON_CAR_DOCK"));
        preferenceDisableBluetoothOnPhoneHangingUp.setChecked((Boolean)preferenceStore.getPreference("KEY_DISABLE_BLUETOOTH_ON_PHONE_HANGING_UP"));
        preferenceDisableBluetoothForceOnPhoneHangingUp.setChecked((Boolean)preferenceStore.getPreference("KEY_DISABLE_BLUETOOTH_FORCE_ON_PHONE_HANGING_UP"));
    }


}
