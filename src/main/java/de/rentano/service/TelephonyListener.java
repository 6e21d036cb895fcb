/*
 * Switches Bluetooth according to call state and preferences. phoneRinging marks an incoming call
 * and outgoingCall marks an off-hook without a prior ring; idle clears both. Changing a
 * call-related preference during a matching call applies at once. Ringing, off-hook and idle are
 * forwarded to service.listeners, and the other phone-state callbacks only log.
 */
package de.rentano.service;

import android.content.Intent;
import android.telephony.TelephonyManager;

import app.callback.PhoneListener;
import app.logging.LogFactory;
import app.logging.TaggedLogger;
import app.prefs.PreferenceStore;
import app.prefs.ProfileListener;
import app.receiver.PhoneReceiver;
import app.util.PermissionUtils;

import de.rentano.R;
import de.rentano.activity.MainActivity;

public class TelephonyListener implements PhoneListener, ProfileListener {
	private final TaggedLogger logger = LogFactory.getObjectLogger(this);
	private final NotifyingService service;
	private PhoneReceiver telephonyReceiver;
	private boolean phoneRinging;
	private boolean outgoingCall;

	public TelephonyListener(NotifyingService service) {
		this.service = service;
	}

	@Override
	public void onPhonePowerOff() {
		logger.verboseMessage("onPhonePowerOff()");
	}

	@Override
	public void onPhoneInService() {
		logger.verboseMessage("onPhoneInService()");
	}

	@Override
	public void onPhoneOutOfService() {
		logger.verboseMessage("onPhoneOutOfService()");
	}

	@Override
	public void onPhoneEmergencyOnly() {
		logger.verboseMessage("onPhoneEmergencyOnly()");
	}

	@Override
	public void onPhoneRinging() {
		logger.debug("Phone ringing.");
		// Stays true through the following off-hook until idle, which is how onPhoneOffHook
		// recognises an incoming call.
		phoneRinging = true;

		if ((Boolean) service.lookup("KEY_ENABLE_BLUETOOTH_ON_PHONE_CALL")) {
			service.bluetooth.enableWithTimeoutSetting();
		}

		service.listeners.onPhoneRinging();
	}

	public void destroy() {
		logger.debug("Finalizing TelephonyListener.");
		service.removeReceiverEntry(telephonyReceiver);
		telephonyReceiver = null;
		service.removeListener(this);
	}

	@Override
	public void onPreferenceChanged(PreferenceStore preferences, String key, Object value, Object newValue) {
		if ("KEY_ENABLE_BLUETOOTH_ON_PHONE_CALL".equals(key)) {
			// The change matters only during an incoming call; otherwise the method returns
			// without the handled log.
			if (phoneRinging) {
				if (!(Boolean) service.lookup("KEY_ENABLE_BLUETOOTH_ON_PHONE_CALL")) {
					service.bluetooth.disableIfNoDevicesConnected();
				} else {
					service.bluetooth.enableWithTimeoutSetting();
				}
			} else {
				return;
			}
		} else if ("KEY_ENABLE_BLUETOOTH_ON_OUTGOING_CALL".equals(key)) {
			// Same rule for outgoing calls, keyed on outgoingCall.
			if (outgoingCall) {
				if (!(Boolean) service.lookup("KEY_ENABLE_BLUETOOTH_ON_OUTGOING_CALL")) {
					service.bluetooth.disableIfNoDevicesConnected();
				} else {
					service.bluetooth.enableWithTimeoutSetting();
				}
			} else {
				return;
			}
		} else {
			return;
		}

		logger.debugFormat("{0} handled by {1}", key, TelephonyListener.class.getSimpleName());
	}

	public void initialize() {
		logger.debug("Initializing TelephonyListener.");
		final String permission = service.getPhoneStatePermission();

		// A null permission skips the check.
		if (permission != null && !PermissionUtils.hasPermission(service, permission)) {
			final String message = service.getString(R.string.MESSAGE_TELEPHONY_PERMISSION_REQUIRED);
			final Intent intent = new Intent(service, MainActivity.class);
			intent.putExtra("permission", permission);
			service.showActionRequiredNotification(intent, message);
			logger.warn(message);
		}

		// Starts as true only while the phone rings, so that its off-hook counts as incoming and an
		// off-hook from idle as outgoing.
		phoneRinging = service.telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING;
		telephonyReceiver = new PhoneReceiver(this);
		service.addReceiverEntry(telephonyReceiver);
		service.addListener(this);
	}

	@Override
	public void onPhoneIdle() {
		logger.debug("Phone idle.");
		phoneRinging = false;
		outgoingCall = false;

		// The force option wins; only one of the three branches runs.
		if ((Boolean) service.lookup("KEY_DISABLE_BLUETOOTH_FORCE_ON_PHONE_HANGING_UP")) {
			service.bluetooth.forceDisableBluetooth();
		} else if ((Boolean) service.lookup("KEY_DISABLE_BLUETOOTH_ON_PHONE_HANGING_UP")) {
			service.bluetooth.disableIfNoDevicesConnected();

			if ((Boolean) service.lookup("KEY_DISCONNECT_BLUETOOTH_FROM_ALL_HEADSET_DEVICES_ON_PHONE_HANGING_UP")) {
				service.bluetooth.disconnectAllHeadsetDevices();
			}
		} else {
			// With neither disable option set, location updates are re-enabled instead of
			// Bluetooth being touched.
			service.enableLocationUpdates();

			if ((Boolean) service.lookup("KEY_DISCONNECT_BLUETOOTH_FROM_ALL_HEADSET_DEVICES_ON_PHONE_HANGING_UP")) {
				service.bluetooth.disconnectAllHeadsetDevices();
			}
		}

		service.listeners.onPhoneIdle();
	}

	@Override
	public void onPhoneOffHook() {
		logger.debug("Phone off hook.");

		// An off-hook with no ring before it marks an outgoing call; the flag stays set until
		// idle.
		if (!phoneRinging) {
			outgoingCall = true;
		}

		// && binds tighter than ||. Example: an incoming call with the phone-call option true
		// enables Bluetooth even if the outgoing option is false.
		if (phoneRinging && (Boolean) service.lookup("KEY_ENABLE_BLUETOOTH_ON_PHONE_CALL") || outgoingCall
				&& (Boolean) service.lookup("KEY_ENABLE_BLUETOOTH_ON_OUTGOING_CALL")) {
			service.bluetooth.enableWithTimeoutSetting();
		}

		service.listeners.onPhoneOffHook();
	}
}
