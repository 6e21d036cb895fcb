package de.rentano.service;

import app.logging.LogFactory;
import app.logging.TaggedLogger;
import app.prefs.PreferenceStore;
import app.prefs.ProfileListener;
import app.receiver.PowerReceiver;
import app.ipc.PowerState;

import de.rentano.R;

/**
 * @see R.string#NOTIFICATION_POWER_CONNECTED
 * @see R.string#NOTIFICATION_POWER_DISCONNECTED
 */
public class PowerListener implements app.callback.PowerListener, ProfileListener {

	private final NotifyingService service;
	/**
	 * This is true while the device is charging. It is read once in initialize and then tracked
	 * through onPowerOn and onPowerOff.
	 */
	private boolean powerOn;
	private PowerReceiver powerReceiver;
	private final TaggedLogger logger = LogFactory.getObjectLogger(this);

	/**
	 * Initializes this instance.
	 *
	 * @param service
	 *            Reference to the {@link NotifyingService}.
	 */
	public PowerListener(final NotifyingService service) {
		super();
		this.service = service;
	}

	/**
	 * Shows the power connected notification, unless a device is connected.
	 *
	 * @see R.string#NOTIFICATION_POWER_CONNECTED
	 */
	private void showPowerConnectedNotification() {
		// The notification is skipped while a device is connected, as Bluetooth stays on then anyway.
		if (!service.bluetooth.hasConnectedDevices()) {
			service.notifyMessage(service.getString(R.string.NOTIFICATION_POWER_CONNECTED));
		}
	}

	/**
	 * Shows the power disconnected notification, unless a device is connected.
	 *
	 * @see R.string#NOTIFICATION_POWER_DISCONNECTED
	 */
	private void showPowerDisconnectedNotification() {
		if (!service.bluetooth.hasConnectedDevices()) {
			service.notifyMessage(service.getString(R.string.NOTIFICATION_POWER_DISCONNECTED));
		}
	}

	/**
	 * Uninitializes this profile listener and unregister {@link #powerReceiver}.
	 */
	public void dispose() {
		logger.debug("Finalizing PowerListener.");
		service.removeReceiverEntry(powerReceiver);
		powerReceiver = null;
		service.removeListener(this);
	}

	@Override
	public void onPreferenceChanged(final PreferenceStore store, final String key, final Object oldValue, final Object newValue) {

		// The current stored value is looked up rather than newValue. Changes are ignored while
		// not on power.
		if ("KEY_ENABLE_BLUETOOTH_ON_POWER".equals(key)) {

			if (!powerOn) {
				return;
			} else if ((Boolean) service.lookup("KEY_ENABLE_BLUETOOTH_ON_POWER")) {
				service.bluetooth.enableWithTimeoutSetting();
			} else {
				service.enableLocationUpdates();
			}
		} else if ("KEY_DISABLE_BLUETOOTH_ON_POWER".equals(key)) {

			if (!powerOn) {
				return;
			} else if ((Boolean) service.lookup("KEY_DISABLE_BLUETOOTH_ON_POWER")) {
				service.bluetooth.disableIfNoDevicesConnected();
				service.disableLocationUpdates();
				showPowerConnectedNotification();
			} else {
				service.enableLocationUpdates();
			}
		} else {
			return;
		}

		logger.debug("{0} handled by {1}", key, PowerListener.class.getSimpleName());
	}

	/**
	 * Initializes this profile listener and registers the {@link #powerReceiver}.
	 */
	public void initialize() {

		logger.debug("Initializing PowerListener.");
		// The charging state is read before the receiver is registered, so the flag already holds
		// a value before any power callback arrives.
		powerOn = PowerState.isCharging(service);
		final PowerReceiver receiver = powerReceiver = new PowerReceiver(this);
		service.addReceiverEntry(receiver);
		service.addListener(this);

		if (powerOn && (Boolean) service.lookup("KEY_DISABLE_BLUETOOTH_ON_POWER")) {
			showPowerConnectedNotification();
		}
	}

	/**
	 * Checks whether bluetooth activation is vetoed in the current power state.
	 *
	 * @return <code>true</code> if power is connected and bluetooth is to be disabled on power.
	 */
	public boolean isBluetoothVetoed() {

		logger.verboseMessage("isBluetoothVetoed()");

		// Bluetooth stays off while power is connected and the preference disables it on power.
		if (powerOn && (Boolean) service.lookup("KEY_DISABLE_BLUETOOTH_ON_POWER")) {

			// Each call that returns true also shows the notification again.
			showPowerConnectedNotification();
			return true;
		}

		return false;
	}

	@Override
	public void onPowerOn() {

		logger.debug("Power on.");
		powerOn = true;

		// Enable bluetooth if the preferences allow it.
		if ((Boolean) service.lookup("KEY_ENABLE_BLUETOOTH_ON_POWER")) {

			service.bluetooth.enableWithTimeoutSetting();
			showPowerConnectedNotification();
		} else if ((Boolean) service.lookup("KEY_DISABLE_BLUETOOTH_ON_POWER")) {

			service.bluetooth.disableIfNoDevicesConnected();
			service.disableLocationUpdates();
			showPowerConnectedNotification();
		}

		// Remote listeners are told only after bluetooth and location updates have been adjusted.
		service.listeners.onPowerOn();
	}

	@Override
	public void onPowerOff() {

		logger.debug("Power off.");
		powerOn = false;

		if ((Boolean) service.lookup("KEY_ENABLE_BLUETOOTH_ON_POWER")) {
			service.bluetooth.disableIfNoDevicesConnected();
			showPowerDisconnectedNotification();
		}

		if ((Boolean) service.lookup("KEY_DISABLE_BLUETOOTH_ON_POWER")) {
			showPowerDisconnectedNotification();
		}

		// Location updates are always turned back on when power is removed, whatever the
		// preferences say.
		service.enableLocationUpdates();
		service.listeners.onPowerOff();
	}
}
