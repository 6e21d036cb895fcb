/*
 * Enables or disables parts of the cell-change settings screen from values held in the
 * application's model. onResume sets both states from the model each time the screen is shown.
 * onPreferenceChanged, registered through the application, updates them as values change. The
 * cell-change category follows whether the Bluetooth-on-location value is "1", and the timeout
 * entry follows the aggressive-updates Boolean.
 */
package de.rentano.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import app.prefs.PreferenceStore;
import app.prefs.ProfileListener;
import de.rentano.CarRentaNo;
import de.rennovan.android.app.BasePreferenceActivity;
import de.rennovan.android.app.binding.PreferenceClick;
import de.rennovan.android.app.binding.PreferenceLayout;
import de.rennovan.android.app.binding.ViewField;

@PreferenceLayout(resource = "preferences_cell_changes")
public class PreferencesActivityCellChanges extends BasePreferenceActivity
        implements ProfileListener {
    @ViewField
    private CarRentaNo rentaNo;
    @PreferenceClick(
            key = "KEY_CATEGORY_CELL_CHANGES_PREFERENCES")
    private PreferenceCategory preferenceCategoryCellChanges;
    @PreferenceClick(key =
            "KEY_AGGRESSIVE_CELL_UPDATES")
    private Preference preferenceAggressiveCellUpdates;
    @PreferenceClick(
            key = "KEY_AGGRESSIVE_CELL_UPDATES_TIMEOUT")
    private Preference preferenceAggressiveCellUpdatesTimeout;

    @Override
    protected String getHelpUrl() {
        return "help://settings-cell-changes.html";
    }

    @Override
    protected void registerPreferenceListener(final Bundle savedInstanceState) {
        super.registerPreferenceListener(savedInstanceState);

        this.rentaNo.registerListener(this);
    }

    /**
     * Listener method being triggered by the {@link PreferenceStore}
     * after a property was changed.
     * 
     * @param store the {@link PreferenceStore} that detected
     * the change
     * @param key the key of the changed value
     * @param oldValue the old value
     * @param newValue the new value
     */
    @Override
    public void onPreferenceChanged(final PreferenceStore store, final String key,
            final Object oldValue, final Object newValue) {
        if ("KEY_ENABLE_BLUETOOTH_ON_LOCATION".equals(key)) {
            // The category is only ever enabled here. A switch away from "1" leaves it enabled
            // until the next onResume recomputes it.
            if ("1".equals(newValue)) {
                this.preferenceCategoryCellChanges.setEnabled(true);
            }
        } else if ("KEY_AGGRESSIVE_CELL_UPDATES".equals(key)) {
            // The state is read back from the model instead of newValue. A null stored value would
            // throw when the Boolean is unboxed.
            this.preferenceAggressiveCellUpdatesTimeout
            .setEnabled((Boolean) this.rentaNo.getModel().getPreference("KEY_AGGRESSIVE_CELL_UPDATES"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // equals is called on the model's value, so the model must hold a value for this key. A
        // value of "2", for example, disables the whole category.
        this.preferenceCategoryCellChanges.setEnabled(this.rentaNo.getModel()
                .getPreference("KEY_ENABLE_BLUETOOTH_ON_LOCATION").equals("1"));
        this.preferenceAggressiveCellUpdatesTimeout
        .setEnabled((Boolean) this.rentaNo.getModel().getPreference("KEY_AGGRESSIVE_CELL_UPDATES"));
    }
}
