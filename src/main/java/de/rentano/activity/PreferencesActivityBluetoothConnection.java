/*
 * Preference screen for Bluetooth connection settings, loaded from the
 * preferences_bluetooth_connection layout, with its matching help page.
 */
package de.rentano.activity;

import de.rennovan.android.app.BasePreferenceActivity;
import de.rennovan.android.app.binding.PreferenceLayout;

@PreferenceLayout(resource = "preferences_bluetooth_connection")
public class PreferencesActivityBluetoothConnection extends BasePreferenceActivity {

    @Override
    protected String getHelpUrl() {
        return "help://settings-bluetooth-connection.html";
    }

}
