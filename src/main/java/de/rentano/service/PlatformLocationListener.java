/*
 * Watches the device position through the platform LocationManager and enables Bluetooth on
 * sufficient movement, using the same distance and speed rules as the fused listener. It is active
 * only while the location option equals "2", and it yields to fused updates, activity recognition
 * or a Bluetooth veto. register() installs a LocationReceiver for provider events and a preference
 * listener. enableLocationUpdates takes the provider from the service and checks permission before
 * requesting updates. activeProvider marks a live registration, lastLocation is the distance
 * baseline, and suppressed blocks re-registration during a reset.
 */
package de.rentano.service;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.provider.Settings;

import app.callback.LocationProviderListener;
import app.logging.LogFactory;
import app.logging.TaggedLogger;
import app.prefs.PreferenceStore;
import app.prefs.ProfileListener;
import app.receiver.LocationReceiver;
import app.util.PermissionUtils;
import de.rennovan.android.app.NotificationHelper;
import de.rentano.R;
import de.rentano.activity.MainActivity;

public class PlatformLocationListener implements LocationListener, LocationProviderListener,
    ProfileListener {

  //****************************** Instance ********************************

  private final TaggedLogger     log = LogFactory.getObjectLogger(this);

  private final NotifyingService service;

  private LocationReceiver       locationReceiver;

  /**
   * Cleared on each enable and disable, so the first fix of a run only sets the baseline.
   */
  private Location               lastLocation;

  /** Null value means no active location provider. */
  private String                 activeProvider;

  /**
   * Set while location updates are reset after the location option was changed.
   */
  private boolean                suppressed;

  public PlatformLocationListener(final NotifyingService service) {
    this.service = service;
  }

  // --------------------------- methods ---------------------------

  private int distanceTo(final Location location) {
    // Returns -1 without a baseline, else the distance in meters truncated to int.
    int distance = -1;
    if (lastLocation != null) {
      final float[] results = new float[1];
      Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(),
          location.getLatitude(), location.getLongitude(), results);
      distance = (int) results[0];
    }
    return distance;
  }

  private boolean isUpdatesVetoed() {
    // The fused-updates check means this listener never starts while fused updates are enabled.
    return suppressed
        || !"2".equals(service.lookup("KEY_ENABLE_BLUETOOTH_ON_LOCATION"))
        || service.fusedLocation.isUpdatesEnabled() || service.activityRecognition.isRegistered()
        || service.checkBluetoothVeto();
  }

  /** Unregister for location updates. */
  public void disableLocationUpdates() {
    log.verboseMessage("disableLocationUpdates()");

    // Does nothing unless a provider is active, so the disabled notice is posted once per run.
    if (!hasActiveProvider()) return;

    activeProvider = null;
    lastLocation = null;

    service.locationManager.removeUpdates(this);
    final String message = service.getString(R.string.NOTIFICATION_LOCATION_CHANGES_DISABLED);
    service.notifyMessage(message);
    log.info(message);
  }

  // --------------------------- ProfileListener interface ---------------------------

  @Override
  public void onPreferenceChanged(final PreferenceStore prefs, final String key,
      final Object oldValue, final Object newValue) {
    if ("KEY_ENABLE_BLUETOOTH_ON_LOCATION".equals(key)) {
      // Leaving "2": stop, then let the service pick another source while suppressed blocks this
      // listener; finally always clears the flag.
      if (!"2".equals(newValue)) {
        disableLocationUpdates();
        // "Reset" location updates without location receivers trying to re-register themselves
        suppressed = true;
        try {
          service.enableLocationUpdates();
        } finally {
          suppressed = false;
        }
      } else if (!isUpdatesVetoed()) {
        // Switching to "2": service-wide disable first, then this listener starts, unless vetoed.
        service.disableLocationUpdates();
        enableLocationUpdates();
      }
    } else if ("KEY_LOCATION_UPDATES_GPS".equals(key)
        || "KEY_LOCATION_UPDATES_DISTANCE".equals(key)
        || "KEY_LOCATION_UPDATES_TIMEOUT".equals(key)) {
      // Restarts so the new provider choice, distance or timeout are used; disable clears
      // activeProvider and the baseline first.
      disableLocationUpdates();
      enableLocationUpdates();
    } else return;

    log.debugFormat("{0} handled by {1}", key, PlatformLocationListener.class.getSimpleName());
  }

  /** Register for periodic location updates if allowed. */
  @SuppressLint("MissingPermission")
  public void enableLocationUpdates() {
    log.verboseMessage("enableLocationUpdates()");
    if (isUpdatesVetoed()) return;

    // A null provider leads to the location-settings notice and no registration.
    final String provider = service.getLocationProvider();
    if (provider != null) {
      lastLocation = null;

      final String permission = service.getLocationPermission();
      if (PermissionUtils.hasPermission(service, permission)) {
        NotificationHelper.takePendingNotification();

        final long updateTimeout = (Long) service.lookup("KEY_LOCATION_UPDATES_TIMEOUT");
        final int updateDistance = (Integer) service.lookup("KEY_LOCATION_UPDATES_DISTANCE");
        log.debugFormat("timeout: {0} sec, distance: {1} meters", updateTimeout / 1000,
            updateDistance);

        // The platform API takes the minimum time in milliseconds and the minimum distance in
        // meters; activeProvider is set only after the request.
        service.locationManager.requestLocationUpdates(provider, updateTimeout, updateDistance,
            this);

        activeProvider = provider;

        final String message = service.getString(R.string.NOTIFICATION_LOCATION_CHANGES_ENABLED,
            provider);
        service.notifyMessage(message);
        log.info(message);
      } else {
        final String message = service.getString(R.string.MESSAGE_LOCATION_SERVICES_PERMISSION_REQUIRED);
        final Intent intent = new Intent(service, MainActivity.class);
        intent.putExtra("permission", permission);
        service.showActionRequiredNotification(intent, message);
        log.warn(message);
      }
    } else {
      final String message = service.getString(R.string.MESSAGE_LOCATION_SERVICES_DISABLED);
      final Intent intent = new Intent(service, MainActivity.class);
      intent.putExtra("action", Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      service.showActionRequiredNotification(intent, message);
      log.warn(message);
    }
  }

  public void release() {
    log.debug("Finalizing " + PlatformLocationListener.class.getSimpleName());
    // Removes updates before the receiver entry is dropped.
    disableLocationUpdates();
    service.removeReceiverEntry(locationReceiver);
    locationReceiver = null;
    service.removeListener(this);
  }

  public void register() {
    // Guards against a second receiver on repeated register() calls.
    if (!hasReceiver()) {
      log.debug("Initializing " + PlatformLocationListener.class.getSimpleName());
      locationReceiver = new LocationReceiver(this);

      service.addReceiverEntry(locationReceiver);
      service.addListener(this);
    }
  }

  public boolean hasReceiver() {
    return locationReceiver != null;
  }

  public boolean hasActiveProvider() {
    return activeProvider != null;
  }

  // --------------------------- LocationListener interface ---------------------------

  @Override
  public void onLocationChanged(final Location location) {
    log.infoFormat("Location update: {0}", location);
    // A null location leaves the baseline unchanged.
    if (location != null) {
      if (lastLocation == null) {
        log.debugFormat("New location: {0}", location);
      } else {
        // Posts a notice for every fix after the first, whether or not it triggers Bluetooth.
        service.notifyMessage("Location update: " + location);

        final int updateMinDistance = (Integer) service.lookup("KEY_LOCATION_UPDATES_DISTANCE");
        final int distance = distanceTo(location);
        // Example: distance 150 with a minimum of 100 passes; a speed of 2.5 m/s gives 9 km/h,
        // which fails a 10 km/h minimum. Without a speed, distance alone triggers.
        if (distance >= updateMinDistance) {
          if (location.hasSpeed()) {
            final int updateMinSpeed = (Integer) service.lookup("KEY_LOCATION_UPDATES_SPEED");
            final int speed = (int) (location.getSpeed() * 3.6f);
            log.debugFormat("Location changed: {0}, speed: {1} km/h.", distance, speed);
            if (speed >= updateMinSpeed) {
              service.bluetooth.enableWithTimeoutSetting();
            }
          } else {
            log.debugFormat("Location changed: {0} meters.", distance);
            service.bluetooth.enableWithTimeoutSetting();
          }
        }
      }
      // The baseline moves on every fix, so each check compares consecutive fixes.
      lastLocation = location;
    }
  }

  @Override
  public void onProviderDisabled(final String provider) {
    log.verboseFormat("onProviderDisabled({0})", provider);
    // Stops this source, then lets the service choose a location source again.
    disableLocationUpdates();
    service.enableLocationUpdates();
  }

  @Override
  public void onProviderEnabled(final String provider) {
    log.verboseFormat("onProviderEnabled({0})", provider);
    // Restarts through the service-wide disable only when not vetoed.
    if (!isUpdatesVetoed()) {
      service.disableLocationUpdates();
      enableLocationUpdates();
    }
  }

  @Override
  public void onStatusChanged(final String provider, final int status, final Bundle extras) {
    // Status changes are only logged.
    log.verboseFormat("onStatusChanged({0}, {1}, {2})", provider, status, extras);
  }

}
