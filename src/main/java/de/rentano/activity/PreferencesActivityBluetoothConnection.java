package de.rentano.activity;

import de.rennovan.android.app.BasePreferenceActivity;
import de.rennovan.android.app.binding.PreferenceScreen2;

/**
 * Loads the preference layout named here.
 */
@PreferenceScreen2(resource = "preferences_bluetooth_connection")
public class PreferencesActivityBluetoothConnection extends BasePreferenceActivity {

    /**
     * Opens the help page for this screen.
     */
    @Override
    protected String getHelpUrl() {
        return "help://settings-bluetooth-connection.html";
    }

}
