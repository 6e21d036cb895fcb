/*
 * Robolectric tests of the preference screens. Each test opens a screen with open, changes values
 * either on the screen's own preferences or through Host.setting, and then checks summaries,
 * enabled states, dialogs, toasts or cached values. setUp takes the application as CarRentaNo and
 * starts the service through Host before each test, so lookup reads the same settings the screens
 * write. Dialog tests use a fixed sequence: click calls the preference's listener, latestMessage
 * reads the dialog it opened, and answer presses a button and returns the toast that followed.
 */
package de.rentano.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import de.rentano.CarRentaNo;
import de.rentano.Host;
import de.rennovan.android.app.LogViewerActivity;
import de.rennovan.android.preference.SeekBarPreference;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Typed as CarRentaNo so tests can call its generic lookup of cached values, for example a
     * Long holding milliseconds.
     */
    private CarRentaNo app;

    @Before
    public void setUp() {
        app = (CarRentaNo) RuntimeEnvironment.getApplication();
        Host.phone("0");
        Host.startService(null);
    }

    /**
     * setup drives the activity through create, start and resume, so its preference screen is
     * inflated before a test looks anything up.
     */
    private static <A extends PreferenceActivity> A open(Class<A> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static void click(Preference preference) {
        // Calls the listener instead of a view click; a preference without a click listener makes
        // getOnPreferenceClickListener return null and the test fail with an exception.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static String answer(int button) {
        // The button's handler may post work to the main looper, so the looper is idled before the
        // latest toast is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String latestMessage() {
        // Reads whichever dialog was shown last, so it must be called after the click that opens
        // the dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void mainScreenOpensEachSubScreenWithItsSettings() throws Exception {
        PreferenceScreen main = open(PreferencesActivity.class).getPreferenceScreen();
        int screens = 0;
        // Only entries carrying an intent count as sub-screens, and each is launched with that
        // same intent so it gets the extras a real tap would pass.
        for (int i = 0; i < main.getPreferenceCount(); i++) {
            Intent intent = main.getPreference(i).getIntent();
            if (intent != null) {
                Class<?> screen = Class.forName(intent.getComponent().getClassName());
                Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
                // An entry whose screen is not a PreferenceActivity, like the timers entry counted
                // in the assertion, only has to start without error.
                if (activity instanceof PreferenceActivity) {
                    assertTrue(((PreferenceActivity) activity).getPreferenceScreen().getPreferenceCount() > 0);
                }
                screens++;
            }
        }
        // Adding or removing an intent-bearing entry on the main screen changes this count.
        assertEquals("timers and six sub-screens", 7, screens);
    }

    @Test
    public void restoreDefaultsAsksRestoresAndCloses() {
        // A non-default 30 seconds, so seeing the 120-second default afterwards, cached as 120000
        // ms, proves the reset ran.
        Host.setting("KEY_BLUETOOTH_ON_TIMEOUT", 30);
        PreferencesActivity activity = open(PreferencesActivity.class);
        click(activity.findPreference("KEY_RESTORE_DEFAULTS"));
        assertEquals("Restore all default settings?", latestMessage());
        assertEquals("Default settings restored.", answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(120000L, (long) app.<Long>lookup("KEY_BLUETOOTH_ON_TIMEOUT"));
        // Confirming the reset also finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void debugCategoryOnlyInDebuggableBuildsWithTheLogViewer() {
        // First run without FLAG_DEBUGGABLE, where the debug category must be absent; the flag is
        // then set on the shared ApplicationInfo and a new activity is opened to see the category.
        assertNull(open(PreferencesActivity.class).findPreference("KEY_DEBUG_PREFERENCES"));
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        PreferencesActivity activity = open(PreferencesActivity.class);
        click(activity.findPreference("KEY_SHOW_LOGS"));
        // The shadow records the started intent instead of launching it, so the component name
        // identifies the log viewer.
        assertEquals(LogViewerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void summariesFollowTheValues() {
        PreferencesActivityBluetoothOn activity = open(PreferencesActivityBluetoothOn.class);
        // The list summary shows the label of the stored value: the default reads Off, value "1"
        // reads Radio cells, and the raw string "1" is what the cache holds.
        assertEquals("Off", activity.findPreference("KEY_ENABLE_BLUETOOTH_ON_LOCATION").getSummary().toString());
        ListPreference location = (ListPreference) activity.findPreference("KEY_ENABLE_BLUETOOTH_ON_LOCATION");
        location.setValue("1");
        assertEquals("Radio cells", location.getSummary().toString());
        assertEquals("1", app.lookup("KEY_ENABLE_BLUETOOTH_ON_LOCATION"));

        // Entries declared without a summary, and one with several values, get theirs too.
        EditTextPreference name = new EditTextPreference(activity);
        name.setKey("KEY_TEST_NAME");
        activity.getPreferenceScreen().addPreference(name);
        name.setText("Car");
        // Text entries added at runtime also get a summary, with a newline in front of the value.
        assertEquals("\nCar", name.getSummary().toString());
        MultiSelectListPreference days = new MultiSelectListPreference(activity);
        days.setKey("KEY_TEST_DAYS");
        activity.getPreferenceScreen().addPreference(days);
        days.setValues(Collections.singleton("Monday"));
        assertEquals("Monday", days.getSummary().toString());
        // A SeekBarPreference built from an empty attribute set shows its fallback value 50 in the
        // same newline form.
        assertEquals("\n50", new SeekBarPreference(activity, Robolectric.buildAttributeSet().build()).getSummary().toString());
    }

    @Test
    public void bluetoothOnAsksForThePhonePermissionOfACallOption() {
        // Denied up front, so switching the call option on has to request the permission.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        PreferencesActivityBluetoothOn activity = open(PreferencesActivityBluetoothOn.class);
        // Written false and then true, so the listener sees a switch to true even if true was
        // already stored.
        Host.setting("KEY_ENABLE_BLUETOOTH_ON_OUTGOING_CALL", false);
        Host.setting("KEY_ENABLE_BLUETOOTH_ON_OUTGOING_CALL", true);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Answers the request directly with code 2 and a denial, as the system would after the
        // user refused; the screen must then explain in a dialog.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("The permission was denied, so this function is not available.", latestMessage());
    }

    @Test
    public void bluetoothOffBoxesFollowChangesMadeElsewhere() {
        PreferencesActivityBluetoothOff activity = open(PreferencesActivityBluetoothOff.class);
        // Changed through Host rather than on the screen, so the checkbox can only follow through
        // a listener on the shared settings.
        Host.setting("KEY_DISABLE_BLUETOOTH_ON_POWER", true);
        assertTrue(((CheckBoxPreference) activity.findPreference("KEY_DISABLE_BLUETOOTH_ON_POWER")).isChecked());
        // Switching the opposite trigger on clears the disable box, the same conflict rule
        // BluetoothSettingsTest checks on the model.
        Host.setting("KEY_ENABLE_BLUETOOTH_ON_POWER", true);
        assertFalse(((CheckBoxPreference) activity.findPreference("KEY_DISABLE_BLUETOOTH_ON_POWER")).isChecked());
    }

    @Test
    public void soundChoicesFollowTheSoundSwitchAndDefaultSoundsAskFirst() {
        PreferencesActivityStatusBar activity = open(PreferencesActivityStatusBar.class);
        CheckBoxPreference sound = (CheckBoxPreference) activity.findPreference("KEY_NOTIFICATION_SOUND");
        // Unchecks the box and then runs its click listener, which must disable the sound choices.
        sound.setChecked(false);
        click(sound);
        assertFalse(activity.findPreference("KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_CONNECT").isEnabled());

        // Same ask, confirm and finish sequence as restoring all defaults, limited to the
        // notification sounds.
        click(activity.findPreference("KEY_NOTIFICATION_SOUND_RESTORE_DEFAULTS"));
        assertEquals("Restore the default notification sounds?", latestMessage());
        assertEquals("Default notification sounds restored.", answer(DialogInterface.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cellAndLocationEntriesFollowTheLocationMode() {
        // In mode "2" the cell screen's standby timeout is disabled, GPS updates are enabled and
        // the fused priority is disabled; mode "1" (labelled Radio cells) enables the standby
        // timeout.
        Host.setting("KEY_ENABLE_BLUETOOTH_ON_LOCATION", "2");
        assertFalse(open(PreferencesActivityCellChanges.class).findPreference("KEY_STANDBY_TIMEOUT").isEnabled());
        PreferencesActivityLocationChanges location = open(PreferencesActivityLocationChanges.class);
        assertTrue(location.findPreference("KEY_LOCATION_UPDATES_GPS").isEnabled());
        assertFalse(location.findPreference("KEY_FUSED_LOCATION_PRIORITY").isEnabled());

        Host.setting("KEY_ENABLE_BLUETOOTH_ON_LOCATION", "1");
        // A new screen is opened here, so this checks the state set when the screen is built, not
        // a live update.
        assertTrue(open(PreferencesActivityCellChanges.class).findPreference("KEY_STANDBY_TIMEOUT").isEnabled());
    }

    @Test
    public void aClosedScreenNoLongerFollowsTheSettings() {
        // Kept as a controller so the same activity can later be paused, stopped and destroyed.
        ActivityController<PreferencesActivityCellChanges> controller = Robolectric.buildActivity(PreferencesActivityCellChanges.class).setup();
        Preference category = controller.get().findPreference("KEY_CATEGORY_CELL_CHANGES_PREFERENCES");
        // Disabled in the starting mode; after destroy, switching to "1" would enable the category
        // on a live screen, so staying disabled shows the screen stopped listening.
        assertFalse(category.isEnabled());
        controller.pause().stop().destroy();
        Host.setting("KEY_ENABLE_BLUETOOTH_ON_LOCATION", "1");
        assertFalse(category.isEnabled());
    }
}
