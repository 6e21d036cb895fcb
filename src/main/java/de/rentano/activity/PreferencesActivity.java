/*
 * Main settings screen that hides the debug category on non-debuggable builds, opens the log
 * viewer, and restores default preferences after a yes/no confirmation. Click handlers are
 * referenced by name in the annotations on their preference fields, and the help button points at
 * the settings page.
 */
package de.rentano.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import app.util.AppInfo;

import de.rentano.CarRentaNo;
import de.rentano.R;
import de.rennovan.android.app.LogViewerActivity;
import de.rennovan.android.app.BasePreferenceActivity;
import de.rennovan.android.app.binding.PreferenceClick;

/**
 * Activity to change application preferences.
 *
 */
public class PreferencesActivity extends BasePreferenceActivity {

  @PreferenceClick(key = "KEY_PREFERENCES")
  private PreferenceScreen preferencePreferences;

  @PreferenceClick(key = "KEY_DEBUG_PREFERENCES")
  private PreferenceCategory preferenceDebugPreferences;

  @PreferenceClick(key = "KEY_RESTORE_DEFAULTS", onClick = "onClickRestoreDefaults")
  private Preference preferenceRestoreDefaults;

  @PreferenceClick(key = "KEY_SHOW_LOGS", onClick = "onClickDumpLogs")
  private Preference preferenceDumpLogs;

  /**
   * Opens the log viewer from the application context.
   */
  private void onClickDumpLogs(Preference preference) {
    startActivity(new Intent(getApplicationContext(), LogViewerActivity.class));
  }

  /**
   * The dialog is not cancelable, so only Yes or No closes it. Yes restores defaults through the
   * application's model, passing this activity, and then finishes this screen; No only cancels the
   * dialog.
   */
  private void onClickRestoreDefaults(Preference preference) {
    String message = getString(R.string.MESSAGE_RESTORE_DEFAULTS);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setCancelable(false).setPositiveButton(getString(R.string.BUTTON_YES),
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int id) {
            ((CarRentaNo)getApplication()).getModel().restoreDefaults(PreferencesActivity.this);
            dialog.dismiss();
            finish();
          }
        }).setNegativeButton(getString(R.string.BUTTON_NO), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  /**
   * Help page opened for this settings screen.
   */
  @Override
  protected String getHelpUrl() {
    return "help://settings.html";
  }

  /**
   * Unless the app is debuggable, the debug category is removed from the top-level screen once
   * super.onCreate has run.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (AppInfo.isDebuggable(getApplicationContext()) == false) {
      preferencePreferences.removePreference(preferenceDebugPreferences);
    }
  }
}
