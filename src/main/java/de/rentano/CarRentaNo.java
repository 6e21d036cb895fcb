/*
 * Application setup that creates notification channels at start. From stored settings read through
 * lookup, it decides which location and phone-state permissions and which location provider the
 * Bluetooth automation needs. KEY_ENABLE_BLUETOOTH_ON_LOCATION acts as a string mode. "3" always
 * means fine location and "1" means coarse. "2" picks between GPS and network depending on a
 * setting and on which providers are enabled.
 */
package de.rentano;

import android.Manifest;
import android.app.NotificationManager;
import android.location.LocationManager;
import android.net.Uri;

import de.rentano.control.BluetoothSettings;
import de.rennovan.android.app.BaseApplication;
import de.rennovan.android.app.NotificationHelper;
import location.util.LocationUtils;

public class CarRentaNo extends BaseApplication {
	@Override
	protected void initialize() {
		// super.initialize runs first. Then one channel is deleted and five are created, each with
		// its own importance. The connect and disconnect channels also get a sound URI read from
		// settings.
		super.initialize();

		NotificationHelper.deleteChannel(this, "NOTIFICATION_CHANNEL_ID_DEFAULT");

		NotificationHelper.createChannel(this, "NOTIFICATION_CHANNEL_ID_MISCELLANEOUS",
				                                 R.string.NOTIFICATION_CHANNEL_NAME_MISCELLANEOUS, R.string.NOTIFICATION_CHANNEL_DESCRIPTION_MISCELLANEOUS,
				                                 NotificationManager.IMPORTANCE_LOW, null);

		NotificationHelper.createChannel(this, "NOTIFICATION_CHANNEL_ID_BLUETOOTH_ON",
		                                 R.string.NOTIFICATION_CHANNEL_NAME_BLUETOOTH_ON, R.string.NOTIFICATION_CHANNEL_DESCRIPTION_BLUETOOTH_ON,
				                                 NotificationManager.IMPORTANCE_LOW, null);

		NotificationHelper.createChannel(this, "NOTIFICATION_CHANNEL_ID_BLUETOOTH_CONNECT",
				                                 R.string.NOTIFICATION_CHANNEL_NAME_BLUETOOTH_CONNECT, R.string.NOTIFICATION_CHANNEL_DESCRIPTION_BLUETOOTH_CONNECT,
				                                 NotificationManager.IMPORTANCE_HIGH, (Uri) lookup("KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_CONNECT"));

		NotificationHelper.createChannel(this, "NOTIFICATION_CHANNEL_ID_BLUETOOTH_DISCONNECT",
		                                 R.string.NOTIFICATION_CHANNEL_NAME_BLUETOOTH_DISCONNECT, R.string.NOTIFICATION_CHANNEL_DESCRIPTION_BLUETOOTH_DISCONNECT,
				                                 NotificationManager.IMPORTANCE_HIGH, (Uri) lookup("KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_DISCONNECT"));

		NotificationHelper.createChannel(this, "NOTIFICATION_CHANNEL_ID_ACTION_REQUIRED",
				                                 R.string.NOTIFICATION_CHANNEL_NAME_ACTION_REQUIRED, R.string.NOTIFICATION_CHANNEL_DESCRIPTION_ACTION_REQUIRED,
				                                 NotificationManager.IMPORTANCE_HIGH, null);
	}

	@Override
	protected void onInit() {
		super.onInit();
		// This model is what restoreDefaultSounds later casts getModel back to.
		model = new BluetoothSettings(this);
	}

	public String getLocationPermission() {
		// Mode "2" with GPS updates on and GPS enabled gives fine location. With GPS off but
		// network enabled it gives coarse. With neither it falls through to null, as does any
		// other mode value.
		if ("3".equals(lookup("KEY_ENABLE_BLUETOOTH_ON_LOCATION"))) {
			return Manifest.permission.ACCESS_FINE_LOCATION;
		} else if ("2".equals(lookup("KEY_ENABLE_BLUETOOTH_ON_LOCATION"))) {
			if ((boolean) lookup("KEY_LOCATION_UPDATES_GPS") && LocationUtils.isGpsEnabled(this)) {
				return Manifest.permission.ACCESS_FINE_LOCATION;
			} else if (LocationUtils.isNetworkEnabled(this)) {
				return Manifest.permission.ACCESS_COARSE_LOCATION;
			}
		} else if ("1".equals(lookup("KEY_ENABLE_BLUETOOTH_ON_LOCATION"))) {
			return Manifest.permission.ACCESS_COARSE_LOCATION;
		}

		return null;
	}

	public String getLocationProvider() {
		// Follows the mode "2" branch of getLocationPermission, so the provider matches the
		// permission asked: GPS first, network second, otherwise null. Other modes get null here.
		if ("2".equals(lookup("KEY_ENABLE_BLUETOOTH_ON_LOCATION"))) {
			if ((boolean) lookup("KEY_LOCATION_UPDATES_GPS") && LocationUtils.isGpsEnabled(this)) {
				return LocationManager.GPS_PROVIDER;
			}
			if (LocationUtils.isNetworkEnabled(this)) {
				return LocationManager.NETWORK_PROVIDER;
			}
		}

		return null;
	}

	public String getPhoneStatePermission() {
		// Any one of these boolean settings is enough to ask for READ_PHONE_STATE. The casts
		// expect lookup to return a Boolean for each key.
		if ((boolean) lookup("KEY_ENABLE_BLUETOOTH_ON_PHONE_CALL") ||
				    (boolean) lookup("KEY_ENABLE_BLUETOOTH_ON_OUTGOING_CALL") ||
				    (boolean) lookup("KEY_DISCONNECT_BLUETOOTH_FROM_ALL_HEADSET_DEVICES_ON_PHONE_HANGING_UP") ||
				    (boolean) lookup("KEY_DISABLE_BLUETOOTH_FORCE_ON_PHONE_HANGING_UP") ||
				    (boolean) lookup("KEY_DISABLE_BLUETOOTH_ON_PHONE_HANGING_UP") ||
				    (boolean) lookup("KEY_DISCONNECT_BLUETOOTH_FROM_ALL_HEADSET_DEVICES_ON_PHONE_HANGING_UP")) {
			return Manifest.permission.READ_PHONE_STATE;
		}

		return null;
	}

	/**
	 * Delegates to the BluetoothSettings model set in onInit, passing this application; it relies
	 * on onInit having run.
	 */
	public void restoreDefaultSounds() {
		((BluetoothSettings) getModel()).restoreDefaultSounds(this);
	}
}
