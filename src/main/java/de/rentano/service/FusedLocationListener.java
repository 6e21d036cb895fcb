/*
 * Watches the device position through the Google Play services fused location provider and enables
 * Bluetooth when a new fix is far enough from the previous one, and fast enough when speed is
 * known. It is active only while the location option equals "3" and no veto holds. register()
 * installs a LocationReceiver for provider events and a preference listener. enableLocationUpdates
 * checks location mode, Play services availability and permission, then runs an asynchronous
 * settings check, and requests updates only when that check succeeds. updatesEnabled, lastLocation
 * and suppressed are shared between these paths and the service-wide enable and disable calls that
 * switch between location sources.
 */
package de.rentano.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import app.callback.LocationProviderListener;
import location.util.LocationUtils;
import app.logging.LogFactory;
import app.logging.TaggedLogger;
import app.prefs.PreferenceStore;
import app.prefs.ProfileListener;
import app.receiver.LocationReceiver;
import app.util.PermissionUtils;
import de.rennovan.android.app.NotificationHelper;
import de.rentano.R;
import de.rentano.activity.MainActivity;

public class FusedLocationListener extends LocationCallback implements
    LocationProviderListener, ProfileListener {

  //****************************** Instance ********************************

  private final TaggedLogger     log = LogFactory.getObjectLogger(this);

  private final NotifyingService service;

  /**
   * Null before register() and after release(); register() uses it to avoid registering twice.
   */
  private LocationReceiver       locationReceiver;

  /**
   * Baseline for distance checks; cleared on every enable and disable, so the first fix after a
   * restart only sets the baseline.
   */
  private Location               lastLocation;

  /**
   * Set before the asynchronous settings check, so true means updates are active or being
   * requested; cleared by disable and by a failed check.
   */
  private boolean                updatesEnabled;

  /**
   * Set while location updates are reset after the location option was changed.
   */
  private boolean                suppressed;

  FusedLocationListener(final NotifyingService service) {
    this.service = service;
  }

  // --------------------------- methods ---------------------------

  private int distanceTo(final Location location) {
    // Returns -1 when there is no baseline; otherwise the distance in meters, truncated to int
    // (152.9 m gives 152).
    int distance = -1;
    if (lastLocation != null) {
      final float[] results = new float[1];
      Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(),
          location.getLatitude(), location.getLongitude(), results);
      distance = (int) results[0];
    }
    return distance;
  }

  /**
   * Maps the stored priority "0" to "3" to a display string in the same order as getFusedPriority;
   * any other number returns null, and a non-numeric value makes parseInt throw
   * NumberFormatException.
   */
  public static String getPriorityName(final Context context, final PreferenceStore prefStore) {
    final String priority = prefStore.getPreference("KEY_FUSED_LOCATION_PRIORITY");
    int resourceId;
    switch (Integer.parseInt(priority)) {
      case 0:
        resourceId = R.string.PREFERENCES_PRIORITY_HIGH_ACCURACY;
        break;
      case 1:
        resourceId = R.string.PREFERENCES_PRIORITY_BALANCED_POWER_ACCURACY;
        break;
      case 2:
        resourceId = R.string.PREFERENCES_PRIORITY_LOW_POWER;
        break;
      case 3:
        resourceId = R.string.PREFERENCES_PRIORITY_NO_POWER;
        break;
      default:
        return null;
    }
    return context.getString(resourceId);
  }

  private int getFusedPriority() {
    final String priority = service.lookup("KEY_FUSED_LOCATION_PRIORITY");
    // "0" to "3" map to high accuracy, balanced, low power and no power; any other number gives
    // -1.
    switch (Integer.parseInt(priority)) {
      case 0:
        return LocationRequest.PRIORITY_HIGH_ACCURACY;
      case 1:
        return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
      case 2:
        return LocationRequest.PRIORITY_LOW_POWER;
      case 3:
        return LocationRequest.PRIORITY_NO_POWER;
      default:
        return -1;
    }
  }

  private boolean hasReceiver() {
    return locationReceiver != null;
  }

  private boolean isUpdatesVetoed() {
    log.verboseMessage("isLocationUpdatesVetoed()");

    // Vetoed during a reset, when the option is not "3", while activity recognition is registered,
    // or when the service reports a Bluetooth veto.
    return suppressed
        || !"3".equals(service.lookup("KEY_ENABLE_BLUETOOTH_ON_LOCATION"))
        || service.activityRecognition.isRegistered() || service.checkBluetoothVeto();
  }

  /** Unregister for location updates. */
  void disableLocationUpdates() {
    log.verboseMessage("disableLocationUpdates()");

    // Returns early when already off, so the disabled notice is not posted twice.
    if (!isUpdatesEnabled()) return;

    updatesEnabled = false;
    lastLocation = null;

    LocationServices.getFusedLocationProviderClient(service).removeLocationUpdates(this);
    final String message = service.getString(R.string.NOTIFICATION_FUSED_LOCATION_CHANGES_DISABLED);
    service.notifyMessage(message);
    log.info(message);
  }

  // --------------------------- ProfileListener interface ---------------------------

  @Override
  public void onPreferenceChanged(final PreferenceStore prefs, final String key,
      final Object oldValue, final Object newValue) {
    // Leaving "3": stop this listener, then let the service pick another source with suppressed
    // set, so this listener's veto blocks it from re-registering. finally clears the flag even if
    // that call throws.
    if ("KEY_ENABLE_BLUETOOTH_ON_LOCATION".equals(key)) {
      if (!"3".equals(newValue)) {
        disableLocationUpdates();
        // "Reset" location updates without location receivers trying to re-register themselves
        suppressed = true;
        try {
          service.enableLocationUpdates();
        } finally {
          suppressed = false;
        }
      } else if (!isUpdatesVetoed()) {
        service.disableLocationUpdates();
        enableLocationUpdates();
      }
    } else if ("KEY_FUSED_LOCATION_PRIORITY".equals(key)
        || "KEY_LOCATION_UPDATES_DISTANCE".equals(key)
        || "KEY_LOCATION_UPDATES_TIMEOUT".equals(key)) {
      // Restarts so the new request carries the new priority, distance or timeout; if vetoed,
      // updates stay off.
      disableLocationUpdates();
      enableLocationUpdates();
    } else return;

    log.debugFormat("{0} handled by {1}", key, FusedLocationListener.class.getSimpleName());
  }

  @Override
  public void onLocationResult(final LocationResult locationResult) {
    // A null result leaves the baseline unchanged.
    if (locationResult == null) return;

    // Pick the most recent location
    Location newLocation = null;
    // Keeps the fix with the largest time; on equal times the first one seen is kept.
    for (final Location location : locationResult.getLocations()) {
      if (newLocation == null || newLocation.getTime() < location.getTime()) {
        newLocation = location;
      }
    }

    log.infoFormat("FLP update: {0}", newLocation);
    if (newLocation != null) {
      // The first fix after enabling only sets the baseline.
      if (lastLocation == null) {
        log.debugFormat("New FLP location: {0}", newLocation);
      } else {
        final int updateMinDistance = (Integer) service.lookup("KEY_LOCATION_UPDATES_DISTANCE");
        final int distance = distanceTo(newLocation);
        // Example: min distance 100, distance 150, speed 5.0 m/s becomes 18 km/h; with a minimum
        // speed of 10, Bluetooth is enabled. Without a speed, distance alone triggers it.
        if (distance >= updateMinDistance) {
          if (newLocation.hasSpeed()) {
            final int updateMinSpeed = (Integer) service.lookup("KEY_LOCATION_UPDATES_SPEED");
            final int speed = (int) (newLocation.getSpeed() * 3.6f);
            log.debugFormat("FLP location changed: {0}, speed: {1} km/h.", distance, speed);
            if (speed >= updateMinSpeed) {
              service.bluetooth.enableWithTimeoutSetting();
            }
          } else {
            log.debugFormat("FLP location changed: {0} meters.", distance);
            service.bluetooth.enableWithTimeoutSetting();
          }
        }
      }
      // The baseline moves on every fix, so distance is measured from the previous fix, not from
      // where Bluetooth was last enabled.
      lastLocation = newLocation;
    }
  }

  /** Register for periodic location updates if allowed. */
  void enableLocationUpdates() {
    log.verboseMessage("enableLocationUpdates()");

    // Already active or vetoed: nothing to do.
    if (isUpdatesEnabled() || isUpdatesVetoed()) return;

    // Location mode off: posts an action-required notice that leads to the location settings and
    // returns with updatesEnabled still false.
    if (!LocationUtils.isLocationModeEnabled(service)) {
      final String message = service.getString(R.string.MESSAGE_LOCATION_SERVICES_DISABLED);
      final Intent intent = new Intent(service, MainActivity.class);
      intent.putExtra("action", Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      service.showActionRequiredNotification(intent, message);
      log.warn(message);
      return;
    }

    final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
    final int availability = api.isGooglePlayServicesAvailable(service);
    // Play services unavailable: the library posts its own error notification.
    if (availability != ConnectionResult.SUCCESS) {
      api.showErrorNotification(service, availability);
      return;
    }

    // Resets the baseline so the first fix of this run is not compared with an old position.
    lastLocation = null;

    final String permission = service.getLocationPermission();
    // Without the permission, falls through to the permission notice and updatesEnabled stays
    // false.
    if (PermissionUtils.hasPermission(service, permission)) {
      NotificationHelper.takePendingNotification();

      final long updateTimeout = (Long) service.lookup("KEY_LOCATION_UPDATES_TIMEOUT");
      final int updateDistance = (Integer) service.lookup("KEY_LOCATION_UPDATES_DISTANCE");
      final int priority = getFusedPriority();
      log.debugFormat("timeout: {0} sec, distance: {1} meters", updateTimeout / 1000,
          updateDistance);

      // Interval is the timeout in milliseconds (60000 is logged as 60 sec), fastest interval one
      // second, smallest displacement the distance setting in meters.
      final LocationRequest request = LocationRequest.create();
      request.setInterval(updateTimeout);
      request.setFastestInterval(1000L);
      request.setSmallestDisplacement((float) updateDistance);
      request.setPriority(priority);

      // Set before the asynchronous check, so a repeat call returns early and a disable in between
      // makes onSuccess skip the request.
      updatesEnabled = true;

      final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
      builder.addLocationRequest(request);

      final Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(service)
          .checkLocationSettings(builder.build());
      task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {

        @Override
        public void onSuccess(final LocationSettingsResponse result) {
          // Updates are requested only after the settings check succeeds, and only while they
          // were not disabled in the meantime.
          if (!updatesEnabled) {
            return;
          }
          LocationServices.getFusedLocationProviderClient(service).requestLocationUpdates(request,
              FusedLocationListener.this, null);
          // The notice names the priority read from the controller's preference store.
          final String message = service.getString(R.string.NOTIFICATION_FUSED_LOCATION_CHANGES_ENABLED,
              FusedLocationListener.getPriorityName(service, service.getController()));
          service.notifyMessage(message);
          log.info(message);
        }
      });
      task.addOnFailureListener(new OnFailureListener() {

        @Override
        public void onFailure(final Exception exception) {
          log.errorThrowable(exception);
          // Clearing the flag lets a later enable retry.
          updatesEnabled = false;
          final String message = service.getString(R.string.NOTIFICATION_FUSED_LOCATION_CHANGES_FAILURE,
              getPriorityName(service, service.getController()), exception.getMessage());
          // A resolvable failure hands its resolution PendingIntent to MainActivity, both in the
          // notice and by starting the activity at once; NEW_TASK is needed to start an activity
          // from a service context.
          if (exception instanceof ResolvableApiException) {
            final PendingIntent pendingIntent = ((ResolvableApiException) exception).getResolution();
            final Intent intent = new Intent(service.getApplicationContext(), MainActivity.class);
            intent.putExtra("pendingIntent", pendingIntent)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            service.notifyMessageWithIntent(message, intent);
            service.startActivity(intent);
          } else {
            service.notifyMessage(message);
          }
        }
      });
    } else {
      final String message = service.getString(R.string.MESSAGE_LOCATION_SERVICES_PERMISSION_REQUIRED);
      final Intent intent = new Intent(service, MainActivity.class);
      intent.putExtra("permission", permission);
      service.showActionRequiredNotification(intent, message);
      log.warn(message);
    }
  }

  public void release() {
    log.debug("Finalizing " + FusedLocationListener.class.getSimpleName());
    // Stops updates before the receiver entry is removed.
    disableLocationUpdates();
    service.removeReceiverEntry(locationReceiver);

    locationReceiver = null;
    service.removeListener(this);
  }

  public void register() {
    // Repeated register() calls keep the first receiver.
    if (!hasReceiver()) {
      log.debug("Initializing " + FusedLocationListener.class.getSimpleName());
      locationReceiver = new LocationReceiver(this);
      service.addReceiverEntry(locationReceiver);
      service.addListener(this);
    }
  }

  boolean isUpdatesEnabled() {
    return updatesEnabled;
  }

  // --------------------------- LocationProviderListener interface ---------------------------

  @Override
  public void onProviderDisabled(final String provider) {
    log.verboseFormat("onProviderDisabled({0})", provider);
    // Stops this source, then asks the service to enable location updates again.
    disableLocationUpdates();
    service.enableLocationUpdates();
  }

  @Override
  public void onProviderEnabled(final String provider) {
    log.verboseFormat("onProviderEnabled({0})", provider);
    // Enabling restarts through a service-wide disable followed by this listener's enable.
    if (!isUpdatesVetoed()) {
      service.disableLocationUpdates();
      enableLocationUpdates();
    }
  }

}
