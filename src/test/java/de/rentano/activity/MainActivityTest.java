/*
 * Tests the main screen against a service run through Host: its buttons and labels, how it follows
 * broadcasts the service reacts to, the welcome and what's-new dialogs, the options menu,
 * permission and location prompts, the messages after the power settings screens, and a pending
 * intent passed in the start intent. setUp switches Bluetooth off, grants the phone state and sets
 * location mode "0", so each test starts from the same phone. The helpers read button texts, the
 * help page of the latest dialog and the message of the latest alert.
 */
package de.rentano.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import de.rentano.Host;
import de.rentano.R;
import de.rennovan.android.app.BaseActivity;
import de.rennovan.android.app.HelpActivity;
import de.rennovan.android.app.binding.NamedOptional;
import de.rennovan.android.app.binding.Required;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        Host.phone("0");
    }

    /**
     * The service is registered with the host before the activity is set up, because setup starts
     * and binds it; each launch builds a new service instance.
     */
    private MainActivity launch(Intent intent) {
        // The activity starts and binds the service; the host runs it.
        Host.startService(null);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }


    private static String button(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the page loaded into the WebView of the last dialog shown, which is where the welcome
     * and what's-new pages appear.
     */
    private static String helpPage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void opensWithItsViewsBound() {
        // The service is already running when the screen binds, so the button offers to stop it;
        // Bluetooth is off from setUp, so the other offers to switch it on.
        MainActivity activity = launch(null);
        assertEquals("Stop service", button(activity, R.id.buttonStartStopService));
        assertEquals("Bluetooth on", button(activity, R.id.buttonBluetooth));
    }

    @Test
    public void screenFollowsTheServiceEvents() {
        MainActivity activity = launch(null);
        // The adapter is switched on before the state broadcast, so the service finds the state it
        // is told about; the button then offers the opposite action.
        shadowOf(adapter).setEnabled(true);
        Host.broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals("Bluetooth off", button(activity, R.id.buttonBluetooth));

        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Car kit");
        // A connection broadcast for a named device shows that name, turns the button into
        // Disconnect and sets the green traffic light drawable.
        Host.broadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothProfile.STATE_CONNECTED));
        assertEquals("Car kit", button(activity, R.id.connectingDevice));
        assertEquals("Disconnect", button(activity, R.id.buttonBluetooth));
        assertEquals(R.drawable.traffic_light_green,
                shadowOf(((android.widget.ImageView) activity.findViewById(R.id.trafficLight)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void buttonsStopTheServiceAndSwitchBluetooth() {
        MainActivity activity = launch(null);
        activity.findViewById(R.id.buttonBluetooth).performClick();
        assertTrue(adapter.isEnabled());
        assertFalse(activity.findViewById(R.id.buttonBluetooth).isEnabled());

        activity.findViewById(R.id.buttonStartStopService).performClick();
        assertEquals("de.rentano.service.NotifyingService", shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Start service", button(activity, R.id.buttonStartStopService));

        // Clearing the earlier starts makes the next started service the one from this click.
        shadowOf(app).clearStartedServices();
        activity.findViewById(R.id.buttonStartStopService).performClick();
        // The start goes through the main looper, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("de.rentano.service.NotifyingService", shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Stop service", button(activity, R.id.buttonStartStopService));
    }

    @Test
    public void welcomeOnFirstStartAndWhatsNewAfterAnUpdateOnceEach() {
        // The first launch finds no stored app version and shows the welcome page; the second
        // launch finds one and shows no dialog.
        launch(null);
        assertTrue(helpPage().endsWith("help/en/welcome.html"));
        ShadowDialog.reset();
        launch(null);
        assertNull(ShadowDialog.getLatestDialog());

        // An older version stored in the "preferences" file makes the next launch treat the app as
        // updated and show what's new.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("KEY_APP_VERSION", "0.9").commit();
        launch(null);
        assertTrue(helpPage().endsWith("help/en/whats-new.html"));
    }

    @Test
    public void optionsMenuOpensSettingsHelpAndTheWatchPlugin() {
        // Installing a package with the plug-in's name is enough for the menu to offer the
        // plug-in.
        PackageInfo watch = new PackageInfo();
        watch.packageName = "de.rentano.plugin.watch";
        shadowOf(app.getPackageManager()).installPackage(watch);
        MainActivity activity = launch(null);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.preferencesActivity));
        assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.whatsNew));
        assertTrue(helpPage().endsWith("whats-new.html"));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.help));
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        RoboMenu menu = new RoboMenu(activity);
        // The watch item is added in onPrepareOptionsMenu, so a fresh menu is prepared to find it
        // at position 0; selecting it starts the plug-in's TabsActivity.
        activity.onPrepareOptionsMenu(menu);
        assertEquals("Watch Activity", menu.getItem(0).getTitle().toString());
        activity.onOptionsItemSelected(menu.getItem(0));
        assertEquals("de.rentano.plugin.watch.TabsActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingPermissionsAreRequestedAndADenialExplained() {
        // With the phone state denied, launch requests it; the denial is reported under request
        // code 2, and the activity answers with an alert saying the function is not available.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = launch(null);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("The permission was denied, so this function is not available.", latestMessage());
    }

    @Test
    public void locationOffAsksToOpenTheSettingsAndExplainsWhenStillOff() {
        // Location mode "2" with coarse location granted and the network provider on, but location
        // switched off, makes launch ask whether to open the location settings.
        Host.setting("KEY_ENABLE_BLUETOOTH_ON_LOCATION", "2");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLocationEnabled(false);
        MainActivity activity = launch(null);
        assertEquals("Location services are switched off. Open the location settings?", latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // When the settings screen returns and the provider is still off, the alert states the
        // fact without asking again.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals("Location services are switched off.", latestMessage());
    }

    @Test
    public void resultsOfThePowerScreensLeadToTheirMessages() {
        MainActivity activity = launch(null);
        // A result under code 3 gives the battery optimization message even with RESULT_OK.
        activity.onActivityResult(3, Activity.RESULT_OK, null);
        assertEquals("Battery optimization is still on for this app; Bluetooth may not be switched in time.", latestMessage());

        // With location on and power save mode on, codes 4 and 5 lead to the two power save
        // messages.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        activity.onActivityResult(4, Activity.RESULT_OK, null);
        assertEquals("Power save mode is on. Please switch it off.", latestMessage());
        activity.onActivityResult(5, Activity.RESULT_OK, null);
        assertEquals("Power save mode is still on.", latestMessage());
    }

    @Test
    public void pendingIntentExtraIsStartedUntilItSucceeds() {
        // The PendingIntent is passed as the "pendingIntent" extra and launch starts it for a
        // result; after RESULT_OK under code 6, a new intent without the extra starts nothing
        // more.
        PendingIntent resolution = PendingIntent.getActivity(app, 0, new Intent(app, PreferencesActivity.class), 0);
        MainActivity activity = launch(new Intent(app, MainActivity.class).putExtra("pendingIntent", resolution));
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        activity.onActivityResult(6, Activity.RESULT_OK, null);
        activity.onNewIntent(new Intent(app, MainActivity.class));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** A screen whose parameter is read again at every resume. */
    public static class RequiredParamScreen extends BaseActivity {
        /**
         * Bound from the "action" extra of the current intent; since it is read again at every
         * resume, the value from a new intent must survive the pause and resume that follow.
         */
        @Required
        @NamedOptional
        private String action;
    }

    @Test
    public void aNewIntentSetsARequiredParameterThatStaysOverAResume() {
        ActivityController<RequiredParamScreen> controller = Robolectric.buildActivity(RequiredParamScreen.class).setup();
        // After newIntent, pause and resume, the field still holds "new", so the resume reads the
        // new intent and not the one the screen was started with.
        controller.newIntent(new Intent().putExtra("action", "new")).pause().resume();
        assertEquals("new", controller.get().action);
    }
}
