/*
 * Shows the status-bar settings screen, where the sound entries follow a checkbox and a button
 * restores the default sounds. onClickPlayNotificationSound enables both Bluetooth sound URI
 * entries only while the sound checkbox is checked. The annotation binds it as the click handler,
 * and it is also called on resume so the states match the stored value.
 * onClickNotificationSoundRestoreDefaults asks for confirmation, then has the application restore
 * the sounds and closes the screen.
 */
package de.rentano.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import de.rentano.CarRentaNo;
import de.rentano.R;
import de.rennovan.android.app.BasePreferenceActivity;
import de.rennovan.android.app.binding.PreferenceClick;
import de.rennovan.android.app.binding.PreferenceLayout;

@PreferenceLayout(resource = "preferences_statusbar")
public class PreferencesActivityStatusBar extends BasePreferenceActivity {

    @PreferenceClick(
            key = "KEY_NOTIFICATION_SOUND",
            onClick = "onClickPlayNotificationSound")
    private CheckBoxPreference preferencePlayNotificationSound;

    @PreferenceClick(
            key = "KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_CONNECT")
    private Preference preferenceNotificationSoundUriBluetoothConnect;
    @PreferenceClick(
            key = "KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_DISCONNECT")
    private Preference preferenceNotificationSoundUriBluetoothDisconnect;
    @PreferenceClick(
            key = "KEY_NOTIFICATION_SOUND_RESTORE_DEFAULTS",
            onClick = "onClickNotificationSoundRestoreDefaults")
    private Preference preferenceNotificationSoundRestoreDefaults;

    @Override
    protected String getHelpUrl() {
        return "help://settings-statusbar.html";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The click handler is run by hand so the dependent entries match the checkbox each time
        // the screen is shown, not only after a click.
        onClickPlayNotificationSound(this.preferencePlayNotificationSound);
    }

    /**
     * Enables/disables sound related preferences.
     * 
     * @param preference the preference object
     */
    private void onClickPlayNotificationSound(final CheckBoxPreference preference) {
        // Both entries read the same isChecked value, so they are always enabled or disabled
        // together.
        this.preferenceNotificationSoundUriBluetoothConnect.setEnabled(preference.isChecked());
        this.preferenceNotificationSoundUriBluetoothDisconnect.setEnabled(preference.isChecked());
    }

    private void onClickNotificationSoundRestoreDefaults(final Preference preference) {
        final CharSequence text = getString(R.string.MESSAGE_NOTIFICATION_SOUND_RESTORE_DEFAULTS);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);

        // The dialog cannot be cancelled, so back and outside taps cannot close it; the user must
        // answer Yes or No.
        builder.setCancelable(false)
        .setPositiveButton(getString(R.string.BUTTON_YES),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        ((CarRentaNo) PreferencesActivityStatusBar.this
                                .getApplication()).restoreDefaultSounds();
                        
                        // After the defaults are restored the dialog is dismissed and the whole
                        // screen is closed, while No only cancels the dialog and leaves the screen
                        // open.
                        dialog.dismiss();
                        PreferencesActivityStatusBar.this.finish();
                    }
                }).setNegativeButton(getString(R.string.BUTTON_NO), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
