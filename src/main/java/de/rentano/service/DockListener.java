/*
 * Reacts to car-dock, desk-dock and undock events, and to dock-related preference changes, by
 * turning Bluetooth and location updates on or off through the owning NotifyingService. register()
 * creates a DockReceiver that delivers the dock callbacks and adds this object as a preference
 * listener; release() undoes both. The carDocked and deskDocked flags record the current dock, so
 * a preference change acts only while the matching dock is present. isBluetoothVetoed reports
 * whether a dock setting currently forbids Bluetooth. Each dock event is passed on to
 * service.listeners after local handling.
 */
package de.rentano.service;

import app.logging.LogFactory;
import app.logging.TaggedLogger;
import app.prefs.PreferenceStore;
import app.prefs.ProfileListener;
import app.receiver.DockReceiver;
import de.rentano.R;

public class DockListener implements app.callback.DockListener, ProfileListener {

  //****************************** Instance ********************************

  private final TaggedLogger    log     = LogFactory.getObjectLogger(this);

  /**
   * Set by onCarDockOn and cleared by onDockOff; gates car-dock preference handling and the
   * car-dock veto.
   */
  boolean                       carDocked;

  /**
   * Set by onDeskDockOn and cleared by onDockOff; the desk counterpart of carDocked.
   */
  boolean                       deskDocked;

  private final NotifyingService service;

  private DockReceiver          receiver;

  public DockListener(final NotifyingService service) {
    this.service = service;
  }

  /**
   * True only while car-docked with the disable preference on; the lookup result must be a Boolean
   * for the cast and unboxing to succeed.
   */
  private boolean isDisableOnCarDock() {
    return carDocked && (Boolean) service.lookup("KEY_DISABLE_BLUETOOTH_ON_CAR_DOCK");
  }

  private boolean isDisableOnDeskDock() {
    return deskDocked && (Boolean) service.lookup("KEY_DISABLE_BLUETOOTH_ON_DESK_DOCK");
  }

  /**
   * Posts the dock notice only when hasConnectedDevices() is false.
   */
  private void notifyCarDockConnected() {
    if (!service.bluetooth.hasConnectedDevices()) {
      service.notifyMessage(service.getString(R.string.NOTIFICATION_CAR_DOCK_CONNECTED));
    }
  }

  private void notifyDeskDockConnected() {
    if (!service.bluetooth.hasConnectedDevices()) {
      service.notifyMessage(service.getString(R.string.NOTIFICATION_DESK_DOCK_CONNECTED));
    }
  }

  // --------------------------- methods ---------------------------

  public void release() {
    // Removes the receiver before clearing the field, so the entry added in register() is the one
    // removed.
    log.debug("Finalizing DockListener.");
    service.removeReceiverEntry(receiver);
    this.receiver = null;
    service.removeListener(this);
  }

  @Override
  public void onPreferenceChanged(final PreferenceStore prefs, final String key,
      final Object oldValue, final Object newValue) {
    // Only the three dock keys are handled; every other key returns through the final else without
    // logging.
    if ("KEY_ENABLE_BLUETOOTH_ON_CAR_DOCK".equals(key)) {
      // Outside the car dock this key has no effect; inside it, switching on enables Bluetooth and
      // switching off re-enables location updates.
      if (!carDocked) return;
      if ((Boolean) service.lookup("KEY_ENABLE_BLUETOOTH_ON_CAR_DOCK")) {
        service.bluetooth.enableWithTimeoutSetting();
      } else {
        service.enableLocationUpdates();
      }
    } else if ("KEY_DISABLE_BLUETOOTH_ON_CAR_DOCK".equals(key)) {
      // The current value is read from service.lookup rather than newValue; nothing happens unless
      // car-docked with the option now on.
      if (!carDocked || !(Boolean) service.lookup("KEY_DISABLE_BLUETOOTH_ON_CAR_DOCK")) {
        return;
      }

      service.bluetooth.disableIfNoDevicesConnected();
      service.disableLocationUpdates();
      notifyCarDockConnected();
    } else if ("KEY_DISABLE_BLUETOOTH_ON_DESK_DOCK".equals(key)) {
      // Same gate as the car-dock case, using the desk flag.
      if (!deskDocked || !(Boolean) service.lookup("KEY_DISABLE_BLUETOOTH_ON_DESK_DOCK")) {
        return;
      }

      service.bluetooth.disableIfNoDevicesConnected();
      service.disableLocationUpdates();
      notifyDeskDockConnected();
    } else return;

    log.debugFormat("{0} handled by {1}", key, DockListener.class.getSimpleName());
  }

  public void register() {
    log.debug("Initializing DockListener.");
    receiver = new DockReceiver(this);
    service.addReceiverEntry(receiver);
    service.addListener(this);
  }

  /**
   * Checks the car dock before the desk dock, so if both flags are set only the car notice is
   * posted before returning true.
   */
  public boolean isBluetoothVetoed() {
    log.verboseMessage("isBluetoothVetoed()");

    if (isDisableOnCarDock()) {
      notifyCarDockConnected();
      return true;
    }
    if (isDisableOnDeskDock()) {
      notifyDeskDockConnected();
      return true;
    }
    return false;
  }

  // --------------------------- DockListener interface ---------------------------

  @Override
  public void onCarDockOn() {
    log.debug("Car dock on.");

    carDocked = true;
    // Enabling wins over disabling: if both car-dock options are on, Bluetooth is enabled and the
    // disable branch is skipped.
    if ((Boolean) service.lookup("KEY_ENABLE_BLUETOOTH_ON_CAR_DOCK")) {
      service.bluetooth.enableWithTimeoutSetting();
    } else if ((Boolean) service.lookup("KEY_DISABLE_BLUETOOTH_ON_CAR_DOCK")) {
      service.bluetooth.disableIfNoDevicesConnected();
      service.disableLocationUpdates();
      notifyCarDockConnected();
    }

    // Forwarded after local handling, whatever the preferences say.
    service.listeners.onCarDockOn();
  }

  @Override
  public void onDeskDockOn() {
    log.debug("Desk dock on.");

    deskDocked = true;
    // The desk dock has only a disable option; with it off, docking changes nothing here.
    if ((Boolean) service.lookup("KEY_DISABLE_BLUETOOTH_ON_DESK_DOCK")) {
      service.bluetooth.disableIfNoDevicesConnected();
      service.disableLocationUpdates();
      notifyDeskDockConnected();
    }

    service.listeners.onDeskDockOn();
  }

  @Override
  public void onDockOff() {
    log.debug("Dock off.");

    // Both flags are cleared before the service calls, so any veto check made during them sees the
    // undocked state. After an enable-on-car-dock undock, Bluetooth is disabled; in every other
    // case location updates are re-enabled.
    if (carDocked && (Boolean) service.lookup("KEY_ENABLE_BLUETOOTH_ON_CAR_DOCK")) {
      carDocked = false;
      deskDocked = false;
      service.bluetooth.disableIfNoDevicesConnected();
    } else {
      carDocked = false;
      deskDocked = false;
      service.enableLocationUpdates();
    }

    service.listeners.onDockOff();
  }

}
