/*
 * Follows Wi-Fi on/off and connection state. When KEY_CELL_UPDATES_DISABLED_ON_WIFI_CONNECTED is
 * set, it turns Bluetooth (when no device is connected) and location updates off while connected,
 * and brings Bluetooth or location updates back after a disconnect. The wifiEnabled and
 * wifiConnected flags make each callback act only on a real transition. With the aggressive check
 * option, the listener joins the standby alarm while Wi-Fi is on and compares the live connection
 * with the cached flag to catch missed events. Every callback does nothing unless initialize has
 * set the receiver.
 */
package de.rentano.service;

import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;

import app.logging.LogFactory;
import app.logging.TaggedLogger;
import app.prefs.PreferenceStore;
import app.prefs.ProfileListener;
import app.receiver.WifiReceiver;
import app.callback.StandByListener;
import app.url.RawResourceUri;

import de.rentano.R;

public class WifiListener implements app.callback.WifiListener, StandByListener, ProfileListener {
	private final TaggedLogger logger = LogFactory.getObjectLogger(this);
	private final NotifyingService service;
	private WifiReceiver wifiReceiver;
	/**
	 * Starts false and is not seeded by initialize, so the first enable event after initialize
	 * always runs.
	 */
	private boolean wifiEnabled;
	private boolean wifiConnected;

	public WifiListener(NotifyingService service) {
		this.service = service;
	}

	@Override
	public void onWifiDisabled() {
		if (isInitialized() && wifiEnabled) {
			wifiEnabled = false;

			// A disconnect is reported before the disable, keeping the events in order.
			if (isWifiConnected()) {
				onWifiDisconnected();
			}

			logger.debug("Wifi disabled.");
			// Stops the aggressive polling, which is useful only while Wi-Fi is on.
			service.standByAlarm.removeListener(this);
			service.listeners.onWifiDisabled();
		}
	}

	@Override
	public void onWifiEnabled() {
		if (isInitialized() && !wifiEnabled) {
			wifiEnabled = true;
			logger.debug("Wifi enabled.");

			// Polling is enabled only if the option is on at the moment Wi-Fi turns on;
			// onPreferenceChanged handles later changes.
			if ((Boolean) service.lookup("KEY_AGGRESSIVE_WIFI_CONNECTED_CHECK")) {
				service.standByAlarm.addListener(this);
			}

			service.listeners.onWifiEnabled();

			// Covers being already connected when the enable event arrives.
			if (isWifiConnected()) {
				onWifiConnected();
			}
		}
	}

	private void notifyWifiConnected() {
		// Nothing is shown while a Bluetooth device is connected.
		if (!service.bluetooth.hasConnectedDevices()) {
			final WifiInfo connectionInfo = service.wifiManager.getConnectionInfo();
			final String ssid = connectionInfo.getSSID();

			if (service.isSoundEnabled()) {
				service.notifyMessageWithSound("NOTIFICATION_CHANNEL_ID_BLUETOOTH_ON",
						service.getString(R.string.NOTIFICATION_WIFI_CONNECTED, ssid), RawResourceUri.build(service, R.raw.wifi_connect));
			} else {
				service.notifyMessage(service.getString(R.string.NOTIFICATION_WIFI_CONNECTED, ssid));
			}
		}
	}

	private boolean isWifiConnected() {
		// While Wifi is on, the system is queried. Otherwise the cached flag is returned.
		return service.wifiManager.isWifiEnabled() ? service.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.isConnected() : wifiConnected;
	}

	private void notifyWifiDisconnected() {
		// The message is shown only when the option is on and no Bluetooth device is connected.
		if ((Boolean) service.lookup("KEY_CELL_UPDATES_DISABLED_ON_WIFI_CONNECTED") && !service.bluetooth.hasConnectedDevices()) {
			if (service.isSoundEnabled()) {
				service.notifyMessageWithSound("NOTIFICATION_CHANNEL_ID_BLUETOOTH_ON",
						service.getString(R.string.NOTIFICATION_WIFI_DISCONNECTED), RawResourceUri.build(service, R.raw.wifi_disconnect));
			} else {
				service.notifyMessage(service.getString(R.string.NOTIFICATION_WIFI_DISCONNECTED));
			}
		}
	}

	@Override
	public void onWifiConnected() {
		if (isInitialized() && !wifiConnected) {
			wifiConnected = true;

			// The flag is already set, so the onWifiConnected call inside onWifiEnabled returns
			// early instead of recursing.
			if (!wifiEnabled) {
				onWifiEnabled();
			}

			final WifiInfo connectionInfo = service.wifiManager.getConnectionInfo();
			final String ssid = connectionInfo.getSSID();

			logger.debugFormat("Wifi connected to {0}", ssid);

			// With the option off, a connection only updates the flag and notifies the listeners.
			if ((Boolean) service.lookup("KEY_CELL_UPDATES_DISABLED_ON_WIFI_CONNECTED")) {
				service.bluetooth.disableIfNoDevicesConnected();
				service.disableLocationUpdates();
				notifyWifiConnected();
			}

			service.listeners.onWifiConnected();
		}
	}

	@Override
	public void onWifiDisconnected() {
		if (isInitialized() && wifiConnected) {
			wifiConnected = false;
			logger.debug("Wifi disconnected.");
			notifyWifiDisconnected();

			if ((Boolean) service.lookup("KEY_ENABLE_BLUETOOTH_ON_WIFI_DISCONNECTED")) {
				// Either Bluetooth is enabled for the configured timeout or location updates are
				// resumed, never both.
				service.bluetooth.enableBluetooth((Long) service.lookup("KEY_BLUETOOTH_ON_TIMEOUT_WHEN_WIFI_DISCONNECTED"));
			} else {
				service.enableLocationUpdates();
			}

			service.listeners.onWifiDisconnected();
		}
	}

	public void destroy() {
		if (isInitialized()) {
			logger.debug("Finalizing WifiListener.");
			service.standByAlarm.removeListener(this);
			service.removeReceiverEntry(wifiReceiver);
			wifiReceiver = null;
			service.removeListener(this);
		}
	}

	public void initialize() {
		if (!isInitialized()) {
			logger.debug("Initializing WifiListener.");
			wifiReceiver = new WifiReceiver(this);
			service.addReceiverEntry(wifiReceiver);
			service.addListener(this);
			// Seeds the cached flag without firing callbacks; only the notification is shown
			// below.
			wifiConnected = isWifiConnected();

			if (isWifiConnected() && (Boolean) service.lookup("KEY_CELL_UPDATES_DISABLED_ON_WIFI_CONNECTED")) {
				notifyWifiConnected();
			}
		}
	}

	public boolean isVetoedByWifi() {
		logger.verboseMessage("isBluetoothVetoed()");

		// Uses the cached flag and shows the connected notification each time it vetoes.
		if (isInitialized() && (Boolean) service.lookup("KEY_CELL_UPDATES_DISABLED_ON_WIFI_CONNECTED") && wifiConnected) {
			notifyWifiConnected();
			return true;
		}

		return false;
	}

	public boolean isInitialized() {
		return wifiReceiver != null;
	}

	@Override
	public void onPreferenceChanged(PreferenceStore preferences, String key, Object value, Object newValue) {
		if (isInitialized()) {
			if ("KEY_CELL_UPDATES_DISABLED_ON_WIFI_CONNECTED".equals(key)) {
				if (isWifiConnected()) {
					// Uses newValue instead of a lookup, so the value is the one being applied.
					if ((Boolean) newValue) {
						service.bluetooth.disableIfNoDevicesConnected();
						service.disableLocationUpdates();
						notifyWifiConnected();
					} else {
						service.enableLocationUpdates();
					}

					logger.debugFormat("{0} handled by {1}", key, WifiListener.class.getSimpleName());
				}
			} else if ("KEY_AGGRESSIVE_WIFI_CONNECTED_CHECK".equals(key) && wifiEnabled) {
				if ((Boolean) newValue) {
					service.standByAlarm.addListener(this);
				} else {
					service.standByAlarm.removeListener(this);
				}
			}
		}
	}

	@Override
	public void onStandByAlarm() {
		if (isInitialized()) {
			logger.debug("Standby alarm Wifi listener.");

			// A mismatch between the live state and the cached flag fires the missed connect or
			// disconnect callback.
			if (isWifiConnected()) {
				if (!wifiConnected) {
					onWifiConnected();
				}
			} else if (wifiConnected) {
				onWifiDisconnected();
			}
		}
	}
}
