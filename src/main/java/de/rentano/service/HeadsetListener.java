/*
 * Enables Bluetooth when a wired headset is plugged in and disables it on unplug, but only while
 * the enable-on-headset preference is on. Every headset event is then passed on to
 * service.listeners. register() creates a HeadsetReceiver that delivers these callbacks and adds
 * this object as a preference listener; release() removes both. headsetPlugged records the plug
 * state, so a change to the preference acts only while a headset is in.
 */
package de.rentano.service;

import app.logging.LogFactory;
import app.logging.TaggedLogger;
import app.prefs.PreferenceStore;
import app.prefs.ProfileListener;
import app.receiver.HeadsetReceiver;

public class HeadsetListener implements app.callback.HeadsetListener, ProfileListener {

  //****************************** Instance ********************************

  private final TaggedLogger     log = LogFactory.getObjectLogger(this);

  private final NotifyingService service;

  private HeadsetReceiver        receiver;

  /**
   * Set on plug and cleared on unplug; false before the first event.
   */
  private boolean                headsetPlugged;

  public HeadsetListener(final NotifyingService service) {
    this.service = service;
  }

  // --------------------------- methods ---------------------------

  public void release() {
    log.debug("Finalizing HeadsetListener.");
    service.removeReceiverEntry(receiver);
    this.receiver = null;
    service.removeListener(this);
  }

  // --------------------------- ProfileListener interface ---------------------------

  @Override
  public void onPreferenceChanged(final PreferenceStore prefs, final String key,
      final Object oldValue, final Object newValue) {
    // Switching the option on while plugged enables Bluetooth; switching it off calls
    // disableIfNoDevicesConnected. While unplugged the change is ignored.
    if ("KEY_ENABLE_BLUETOOTH_ON_HEADSET".equals(key) && headsetPlugged) {
      if ((Boolean) service.lookup("KEY_ENABLE_BLUETOOTH_ON_HEADSET")) {
        service.bluetooth.enableWithTimeoutSetting();
      } else {
        service.bluetooth.disableIfNoDevicesConnected();
      }
      log.debugFormat("{0} handled by {1}", key, HeadsetListener.class.getSimpleName());
    }
  }

  public void register() {
    log.debug("Initializing HeadsetListener.");
    receiver = new HeadsetReceiver(this);
    service.addReceiverEntry(receiver);
    service.addListener(this);
  }

  // --------------------------- HeadsetListener interface ---------------------------

  @Override
  public void onHeadsetButtonLongPressed() {
    // Only forwarded; a long press is not logged and does not touch Bluetooth.
    service.listeners.onHeadsetButtonLongPressed();
  }

  @Override
  public void onHeadsetButtonPressed() {
    log.debug("Headset button pressed.");
    service.listeners.onHeadsetButtonPressed();
  }

  @Override
  public void onHeadsetPlugged(final String name, final boolean hasMicrophone) {
    log.debugFormat("Headset plugged, type is {0}, {1} microphone.", name, (hasMicrophone ? "w"
        : "wo"));

    headsetPlugged = true;
    // With the option off, plugging in only records the state and forwards the event.
    if ((Boolean) service.lookup("KEY_ENABLE_BLUETOOTH_ON_HEADSET")) {
      service.bluetooth.enableWithTimeoutSetting();
    }

    service.listeners.onHeadsetPlugged(name, hasMicrophone);
  }

  @Override
  public void onHeadsetUnplugged(final String name, final boolean hasMicrophone) {
    log.debugFormat("Headset unplugged, type is {0}, {1} microphone.", name, (hasMicrophone ? "w"
        : "wo"));

    headsetPlugged = false;
    // Disables only when the option is on, so with it off, unplugging leaves Bluetooth as it is.
    if ((Boolean) service.lookup("KEY_ENABLE_BLUETOOTH_ON_HEADSET")) {
      service.bluetooth.disableIfNoDevicesConnected();
    }

    // Forwarded after local handling, whatever the preference says.
    service.listeners.onHeadsetUnplugged(name, hasMicrophone);
  }

}
