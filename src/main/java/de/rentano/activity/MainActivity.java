/*
 * Main screen that starts, stops and binds the Bluetooth status service, and shows its state as a
 * traffic light image next to the connecting device's name. The inner listener turns service
 * callbacks into button, text and image updates, and a null service means the UI shows the stopped
 * state. After creation and on each new intent, missing permissions are requested first. The
 * location, idle and power-save checks run at once only if nothing was missing, and otherwise
 * after the permission result. A help page appears on first launch or after a version change.
 */
package de.rentano.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.util.AppInfo;
import app.util.DialogUtils;
import app.util.PermissionUtils;
import app.ipc.PowerState;
import location.util.LocationUtils;
import bluetooth.util.BluetoothDeviceUtils;

import de.rentano.CarRentaNo;
import de.rentano.R;
import de.rentano.service.BluetoothStatus;
import de.rentano.service.NoOpServiceListener;
import de.rennovan.android.app.BaseActivity;
import de.rennovan.android.app.NotificationHelper;
import de.rennovan.android.preference.SharedPreferencesUtils;
import de.rennovan.android.app.binding.ButtonClick;
import de.rennovan.android.app.binding.Named;
import de.rennovan.android.app.binding.NamedOptional;
import de.rennovan.android.app.binding.Required;
import de.rennovan.android.app.binding.ServiceBinding;
import de.rennovan.android.app.binding.ViewClick;

import java.util.LinkedList;
import java.util.List;

/**
 * This activity handles all interactions with the user.
 *
 */
public class MainActivity extends BaseActivity {

  /**
   * The implementation of the service listener for this activity.
   *
   */
  private class ActivityServiceListener extends NoOpServiceListener {

    /**
     * Sets the image for the traffic light as defined by the argument.
     *
     * @param state the image resource to show
     */
    public void setTrafficLightImage(int state) {
      // The state is used directly as a drawable resource id; updateTrafficLight passes the
      // service's getState value here.
      trafficLight.setImageResource(state);
    }

    /**
     * Clears the device name, resets the Bluetooth button label and re-reads the traffic light
     * from the service state.
     */
    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
      logger.debug("onDeviceDisconnected({0})", BluetoothDeviceUtils.getDisplayName(device));
      updateTrafficLight();
      connectingDevice.setText(null);
      buttonBluetooth.setText(R.string.BUTTON_BLUETOOTH_OFF);
    }

    /**
     * Shows device and profile while a connection attempt runs; onAbortConnecting or
     * onDeviceConnected later replace this text.
     */
    @Override
    public void onConnecting(BluetoothDevice device, String profile) {
      String name = BluetoothDeviceUtils.getDisplayName(device);
      logger.info("onConnecting({0}, {1})", name, profile);

      connectingDevice.setText(getString(R.string.DEVICE_CONNECTING, name, profile));
    }

    @Override
    public void onAbortConnecting(BluetoothDevice device) {
      String name = BluetoothDeviceUtils.getDisplayName(device);
      logger.debug("onAbortConnecting({0})", name);

      connectingDevice.setText(null);
    }

    /**
     * Shows the connected device's name and switches the Bluetooth button to its disconnect label.
     */
    @Override
    public void onDeviceConnected(BluetoothDevice device) {
      String name = BluetoothDeviceUtils.getDisplayName(device);
      logger.debug("onDeviceConnected({0})", name);
      updateTrafficLight();
      connectingDevice.setText(name);
      buttonBluetooth.setText(R.string.BUTTON_BLUETOOTH_DISCONNECT);
    }

    /**
     * Not a listener override; maps a device or null to the matching callback: a device counts as
     * connected, otherwise the adapter's current on/off state picks onBluetoothEnabled or
     * onBluetoothDisabled.
     */
    public void onDeviceChanged(BluetoothDevice device) {
      if (device != null) {
        onDeviceConnected(device);
      }
      else if (bluetoothAdapter.isEnabled()) {
        onBluetoothEnabled();
      }
      else {
        onBluetoothDisabled();
      }
    }

    /**
     * Syncs the image with any device the service already holds, then offers Stop and re-enables
     * the buttons that onClickButtonStartStopService disabled.
     */
    @Override
    public void onStartup() {
      logger.debug("onListenerRegistered()");
      if (service != null) {
        BluetoothDevice device = service.getBluetoothDevice();
        // make sure the traffic light shows the current state
        if (device != null) {
          onDeviceChanged(device);
        }
        else {
          updateTrafficLight();
        }
      }
      buttonStartStopService.setText(R.string.BUTTON_SERVICE_STOP);
      buttonStartStopService.setEnabled(true);
      buttonBluetooth.setEnabled(true);
    }

    /**
     * Counterpart of onStartup: offers Start again, disables the Bluetooth button and blanks the
     * image and device text, since no state is reported while the service is down.
     */
    @Override
    public void onShutdown() {
      logger.debug("onListenerUnRegistered()");
      buttonStartStopService.setText(R.string.BUTTON_SERVICE_START);
      buttonStartStopService.setEnabled(true);
      buttonBluetooth.setEnabled(false);
      trafficLight.setImageResource(R.drawable.traffic_light_black);
      connectingDevice.setText(null);
    }

    /**
     * Re-enables the button that onClickButtonBluetooth disabled after a successful toggle
     * request.
     */
    @Override
    public void onBluetoothEnabled() {
      logger.debug("onBluetoothEnabled()");
      updateTrafficLight();
      buttonBluetooth.setText(R.string.BUTTON_BLUETOOTH_OFF);
      buttonBluetooth.setEnabled(true);
    }

    /**
     * Clears the device text, since no connection can remain, and also re-enables the button
     * disabled by onClickButtonBluetooth.
     */
    @Override
    public void onBluetoothDisabled() {
      logger.debug("onBluetoothDisabled()");
      updateTrafficLight();
      connectingDevice.setText(null);
      buttonBluetooth.setText(R.string.BUTTON_BLUETOOTH_ON);
      buttonBluetooth.setEnabled(true);
    }
  }

  /**
   * Started and bound through the lifecycle helper; the start/stop click, updateTrafficLight and
   * onResume treat null as the service not running.
   */
  @ServiceBinding(listenerField = "listener", serviceClass = ".service.NotifyingService",
                  startService = true)
  protected BluetoothStatus<ActivityServiceListener> service;

  /**
   * The handler is referenced by name in the annotation, so renaming onClickButtonStartStopService
   * means changing this string too.
   */
  @ViewClick(onClick = "onClickButtonStartStopService")
  private Button                                buttonStartStopService;

  @ViewClick(onClick = "onClickButtonBluetooth")
  private Button                                buttonBluetooth;

  @ButtonClick
  private TextView                              connectingDevice;

  @ButtonClick
  private ImageView                             trafficLight;

  /**
   * openWatchActivity builds its target from this package's name; onPrepareOptionsMenu adds the
   * watch entry only when it is non-null.
   */
  @Required
  @Named(name = "de.rentano.plugin.watch")
  private PackageInfo packageInfoWatch;

  /**
   * Extra permission requested together with the location and phone-state ones in
   * requestMissingPermissions; null is skipped.
   */
  @NamedOptional
  private String permission;

  /**
   * Launched by startPendingIntent under request code 6 and cleared when that result is RESULT_OK,
   * so later calls do not start it again.
   */
  @NamedOptional
  private PendingIntent pendingIntent;

  @NamedOptional
  private String action;

  /**
   * Created with the activity and named by listenerField in the service binding, so it exists
   * before any callback arrives.
   */
  private final ActivityServiceListener         listener             = new ActivityServiceListener();

  /**
   * Set by checkBluetoothAvailable during onInitHook and used by the Bluetooth click,
   * onDeviceChanged and onResume.
   */
  private BluetoothAdapter                      bluetoothAdapter;

  /**
   * The button is disabled only when enable or disable accepted the request, and
   * onBluetoothEnabled or onBluetoothDisabled enable it again; a refused request leaves it usable
   * for another try.
   */
  private void onClickButtonBluetooth(View target) {
    boolean result;
    if (bluetoothAdapter.isEnabled()) {
      result = bluetoothAdapter.disable();
    }
    else {
      result = bluetoothAdapter.enable();
    }
    if (result) {
      target.setEnabled(false);
    }
  }

  /**
   * Disables the button until onStartup or onShutdown re-enables it, so a second click cannot
   * arrive mid-change. When bound it unbinds before stopping; otherwise it starts before binding.
   */
  private void onClickButtonStartStopService(View target) {
    target.setEnabled(false);
    if (service != null) {
      lifecycleHelper.unbindServices();
      lifecycleHelper.stopServices();
    }
    else {
      lifecycleHelper.startServices();
      lifecycleHelper.bindServices();
    }
  }

  /**
   * Reads the version last saved by storeAppVersion from the same private file; null means none
   * was saved yet.
   */
  private String getStoredAppVersion() {
      String version = getSharedPreferences("preferences", MODE_PRIVATE).getString("KEY_APP_VERSION", null);
      return version;
  }

  /**
   * Finishes the activity with a message when the device has no Bluetooth adapter.
   */
  private void checkBluetoothAvailable() {
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter == null) {
      Toast.makeText(getApplicationContext(), R.string.MESSAGE_NO_BLUETOOTH_AVAILABLE,
          Toast.LENGTH_LONG).show();
      finish();
    }
  }

  /**
   * Finishes with a message when no telephony service is returned.
   */
  private void checkTelephonyAvailable() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (manager == null) {
      Toast.makeText(getApplicationContext(), R.string.MESSAGE_NO_PHONE_AVAILABLE,
          Toast.LENGTH_LONG).show();
      finish();
    }
  }

  /**
   * A state of 0 leaves the current image unchanged; any other value is shown as the image
   * resource. Without a service the light is black.
   */
  private void updateTrafficLight() {
    if (service != null) {
      int state = service.getState();
      if (state != 0) {
        listener.setTrafficLightImage(state);
      }
    }
    else {
      trafficLight.setImageResource(R.drawable.traffic_light_black);
    }
  }

  /**
   * CLEAR_TOP brings back an existing preferences screen in the task instead of stacking another
   * one.
   */
  private void openPreferences() {
      Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
  }

  /**
   * Targets the TabsActivity class inside the watch package, e.g. package a.b gives class
   * a.b.TabsActivity.
   */
  private void openWatchActivity() {
      Intent intent = new Intent();
      intent.setClassName(packageInfoWatch.packageName, packageInfoWatch.packageName + ".TabsActivity");
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
  }

  /**
   * Adds p only when it is non-null, not already listed and not yet granted, so a request never
   * repeats a permission or asks for one already held.
   */
  protected void addPermissionIfMissing(List<String> permissions, String p) {
    if (p != null && !permissions.contains(p) && !PermissionUtils.hasPermission(this, p)) {
      permissions.add(p);
    }
  }

  /**
   * No stored version shows welcome.html; a differing one, such as stored 1.2 with current 1.3,
   * shows whats-new.html; an equal one shows nothing. Storing the version after showing means each
   * page appears once per install or update.
   */
  @Override
  protected void onSetup(Bundle savedInstanceState) {
    super.onSetup(savedInstanceState);

    String url = null;
    String appVersion = getStoredAppVersion();
    if (appVersion == null) {
        url = "help://welcome.html";
    } else {
        String currentAppVersion = AppInfo.getVersionName(this);
        if (!appVersion.equals(currentAppVersion)) {
            url = "help://whats-new.html";
        } else {
            url = null;
        }
    }
    if (url != null) {
        showHelpPage(url);
        storeAppVersion();
    }

  }

    protected void showHelpPage(String url) {
        Dialog dialog = DialogUtils.showHelpDialog(this, getString(R.string.app_name) + " " + AppInfo.getVersionName(this), url);
        WebView webView = (WebView) dialog.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null) {
                    if (url.startsWith("help://")) {
                        openHelp(url);
                        return true;
                    }
                    else if (url.equals("app://rentano.de/preferences")) {
                        openPreferences();
                        return true;
                    }
                }
                return false;
            }
        });
    }

  /**
   * Telephony is checked first; either check can finish the activity.
   */
  @Override
  protected void onInitHook() {
    checkTelephonyAvailable();
    checkBluetoothAvailable();
  }

  /**
   * Acts only when location mode is on and the device is idle, showing a message whose negative
   * action leads to showPowerSaveWarning; returns true when that dialog was shown.
   */
  protected boolean checkDeviceIdleMode() {
    if (LocationUtils.isLocationModeEnabled(this) && PowerState.isDeviceIdle(this)) {
      String message = getString(R.string.MESSAGE_DEVICE_IDLE_MODE);
      DialogUtils.showDialogWithNegative(this, message, new Runnable() {
        @Override
        public void run() {
          showPowerSaveWarning();
        }
      });
      return true;
    }
    return false;
  }

  /**
   * Returns true in this class, so checkStartupConditions stops here; a subclass returning false
   * lets the idle-mode and power-save checks run.
   */
  protected boolean continueStartup() {
    return true;
  }

  /**
   * Preference values 2 and 3 need location services. If those are off, it offers to open the
   * location settings under request code 1, which onActivityResult handles; declining shows a
   * notice and then continueStartup. Returns true while this dialog chain takes over.
   */
  protected boolean checkLocationSettings() {
    String value = getModel().getPreference("KEY_ENABLE_BLUETOOTH_ON_LOCATION");
    if (value.equals("2") || value.equals("3")) {
      if (LocationUtils.isLocationModeEnabled(this) == false) {
        DialogUtils.showYesNoDialog(this, getString(R.string.MESSAGE_LOCATION_SERVICES_DISABLED_ASK_OPEN),
          new Runnable() {
            @Override
            public void run() {
              Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
              startActivityForResult(settings, 1);
            }
          },
          new Runnable() {
          @Override
          public void run() {
            DialogUtils.showDialogWithNegative(MainActivity.this, getString(R.string.MESSAGE_LOCATION_SERVICES_DISABLED), new Runnable() {
              @Override
              public void run() {
                continueStartup();
              }
            });
          }
        });
        return true;
      }
    }
    return false;
  }

  /**
   * Cases that settle the situation return early; the others fill message and runnable, and the
   * method ends in one dialog showing the message with the runnable as its negative action.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    logger.info("onActivityResult({0}, {1})", requestCode, resultCode);
    String message = null;
    Runnable runnable = null;
    switch (requestCode) {
    case 1:
      // Location is usable now, so the pending notification is taken and startup carries on.
      if (LocationUtils.isAnyProviderEnabled(this)) {
        NotificationHelper.takePendingNotification();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String location = SharedPreferencesUtils.getOrSetString(prefs, "KEY_ENABLE_BLUETOOTH_ON_LOCATION", "0");
        // Writing 0 and then the old value makes the key change even when location already holds
        // the stored value, e.g. 2 becomes 0 and then 2 again.
        SharedPreferencesUtils.putStringCommit(prefs, "KEY_ENABLE_BLUETOOTH_ON_LOCATION", "0");
        SharedPreferencesUtils.putStringCommit(prefs, "KEY_ENABLE_BLUETOOTH_ON_LOCATION", location);
        continueStartup();
        return;
      }
      else {
        message = getString(R.string.MESSAGE_LOCATION_SERVICES_DISABLED);
        runnable = new Runnable() {
          @Override
          public void run() {
            continueStartup();
          }
        };
      }
      break;
    case 3:
      // With battery optimizations ignored, move straight to the idle-mode check; otherwise report
      // they are still on and offer the same check afterwards.
      if (PowerState.isIgnoringBatteryOptimizations(this, getPackageName())) {
        checkDeviceIdleMode();
        return;
      }
      else {
        message = getString(R.string.MESSAGE_BATTERY_OPTIMIZATIONS_STILL_ENABLED);
        runnable = new Runnable() {
          @Override
          public void run() {
            checkDeviceIdleMode();
          }
        };
      }
      break;
    case 4:
      // Still idle shows a notice before the power-save check; otherwise that check runs at once.
      if (PowerState.isDeviceIdle(this)) {
        message = getString(R.string.MESSAGE_DEVICE_IDLE_MODE_STILL_ACTIVE);
        runnable = new Runnable() {
          @Override
          public void run() {
            showPowerSaveWarning();
          }
        };
      }
      else {
        showPowerSaveWarning();
        return;
      }
      break;
    case 5:
      // Only warns when power saving is still on; this step ends the chain without a further
      // dialog.
      if (PowerState.isPowerSaveMode(this)) {
        message = getString(R.string.MESSAGE_POWER_SAVE_MODE_STILL_ACTIVE);
        DialogUtils.showMessage(this, message);
      }
      return;
    case 6:
      // A successful result clears the pending intent so onNewIntent or onPostCreate do not launch
      // it again.
      if (resultCode == Activity.RESULT_OK) {
        pendingIntent = null;
      }
      return;
    default:
      return; // other request codes are ignored
    }
    DialogUtils.showDialogWithNegative(this, message, runnable);
  }

  /**
   * Startup checks wait for onRequestPermissionsResult when a permission request was sent; the
   * pending intent is started either way.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    logger.debug("onNewIntent({0})", intent);
    super.onNewIntent(intent);
    if (!requestMissingPermissions()) {
      checkStartupConditions();
    }
    startPendingIntent();
  }

  /**
   * Both help items share the showHelpPage call at the end; the watch entry has no id, so it is
   * matched by the title given in onPrepareOptionsMenu.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      String url = null;
      if (id == R.id.whatsNew) {
          url = "help://whats-new.html";
      } else if (id == R.id.welcome) {
          url = "help://welcome.html";
      } else if (id == R.id.preferencesActivity) {
          openPreferences();
          return true;
      } else if (item.getTitle() != null && "Watch Activity".equals(item.getTitle().toString())) {
          openWatchActivity();
          return true;
      } else {
          return super.onOptionsItemSelected(item);
      }
      showHelpPage(url);
      return true;
  }

  /**
   * Starts the permission and startup-check sequence for a freshly created activity; onNewIntent
   * repeats it for later intents.
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    logger.debug("onPostCreate({0})", savedInstanceState);
    super.onPostCreate(savedInstanceState);
    if (!requestMissingPermissions()) {
      checkStartupConditions();
    }
    startPendingIntent();
  }

/**
 * Rebuilds the menu before each showing; clear keeps the watch entry and inflated items from
 * piling up.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu) {
    menu.clear();
    MenuInflater inflater = getMenuInflater();
    if (packageInfoWatch != null) {
        menu.add("Watch Activity");
    }
    inflater.inflate(R.menu.main_activity, menu);
    super.onCreateOptionsMenu(menu);
    return true;
}

  /**
   * Handles only request code 2 from requestMissingPermissions and decides by the first permission
   * and result alone: when location and phone state are requested together, the entry at index 0
   * picks the branch. Startup checks continue whether or not it was granted.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      logger.info("onRequestPermissionsResult({0}, {1})", requestCode, permissions);
      switch (requestCode) {
      case 2:
          if (grantResults.length > 0) {
              switch (grantResults[0]) {
              case PackageManager.PERMISSION_GRANTED:
                  NotificationHelper.takePendingNotification();
                  if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0]) ||
                      Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
                      // store the value again so that it is applied anew
                      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                      String location = SharedPreferencesUtils.getOrSetString(prefs, "KEY_ENABLE_BLUETOOTH_ON_LOCATION", "0");
                      SharedPreferencesUtils.putStringCommit(prefs, "KEY_ENABLE_BLUETOOTH_ON_LOCATION", "0");
                      SharedPreferencesUtils.putStringCommit(prefs, "KEY_ENABLE_BLUETOOTH_ON_LOCATION", location);
                  }
                  else if (Manifest.permission.READ_PHONE_STATE.equals(permissions[0])) {
                      // Phone state granted: posts the notification built for service_name.
                      NotificationHelper.sendNotification(this, R.string.service_name, NotificationHelper.getNotification(R.string.service_name), false);
                  }
                  break;
              case PackageManager.PERMISSION_DENIED:
                  DialogUtils.showMessage(this, getString(R.string.MESSAGE_PERMISSION_DENIED));
                  break;
              default:
                  break;
              }
          }
          checkStartupConditions();
          break;
      default:
          // nothing
          break;
      }
  }

  /**
   * While the service is not bound nothing else updates the Bluetooth label, so it is set here
   * from the adapter; when bound, the listener keeps it current.
   */
  @Override
  protected void onResume() {
    super.onResume();
    if (service == null) {
      buttonBluetooth.setText(bluetoothAdapter.isEnabled() ? R.string.BUTTON_BLUETOOTH_OFF
                                                               : R.string.BUTTON_BLUETOOTH_ON);
    }
  }

  /**
   * Runs location settings, continueStartup, device idle mode and power save in that order,
   * stopping at the first that returns true because it showed a dialog or took over.
   */
  protected boolean checkStartupConditions() {
    if (checkLocationSettings()) {
      return true;
    }
    else if (continueStartup()) {
      return true;
    }
    else if (checkDeviceIdleMode()) {
      return true;
    }
    return showPowerSaveWarning();
  }

  /**
   * Collects up to three missing permissions and requests them under code 2. Returns true when a
   * request was sent, so callers leave startup checks to onRequestPermissionsResult; an empty list
   * sends nothing.
   */
  protected boolean requestMissingPermissions() {
    CarRentaNo carRentaNo = (CarRentaNo)getApplication();
    List<String> permissions = new LinkedList<String>();
    addPermissionIfMissing(permissions, permission);
    addPermissionIfMissing(permissions, carRentaNo.getLocationPermission());
    addPermissionIfMissing(permissions, carRentaNo.getPhoneStatePermission());
    if (permissions.isEmpty() == false) {
      ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 2);
      return true;
    }
    return false;
  }

  /**
   * Starts the pending intent's sender for result under code 6; a send failure is only logged and
   * the intent is kept.
   */
  protected void startPendingIntent() {
    if (pendingIntent != null) {
      try {
          logger.log("Starting intent sender.");
          startIntentSenderForResult(pendingIntent.getIntentSender(), 6, null, 0, 0, 0);
      }
      catch (IntentSender.SendIntentException e) {
          logger.error(e);
      }
    }
  }

  /**
   * Shows the power-save message only when location mode is on and power saving is active, and
   * returns whether it was shown.
   */
  protected boolean showPowerSaveWarning() {
    if (LocationUtils.isLocationModeEnabled(this) && PowerState.isPowerSaveMode(this)) {
      String message = getString(R.string.MESSAGE_POWER_SAVE_MODE);
      DialogUtils.showMessage(this, message);
      return true;
    }
    return false;
  }

  /**
   * commit writes synchronously to the file and key that getStoredAppVersion reads.
   */
  protected void storeAppVersion() {
      SharedPreferences prefs = getSharedPreferences("preferences", MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("KEY_APP_VERSION", AppInfo.getVersionName(this));
      editor.commit();
  }

}
