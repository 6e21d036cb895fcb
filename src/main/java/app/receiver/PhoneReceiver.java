/*
 * Translates call-state and service-state broadcasts into PhoneListener callbacks. Each recognised
 * state maps to exactly one callback, and anything else is dropped.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import app.callback.PhoneListener;
import de.rennovan.android.app.BaseReceiver;
import de.rennovan.android.app.ReceiverAction;

public class PhoneReceiver extends BaseReceiver {
	public PhoneReceiver(final PhoneListener listener) {
		register(new ReceiverAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED) {
			@Override
			protected void handle(Context context, Intent intent) {
				String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);

				// Calling equals on the constant keeps a missing state string from throwing.
				// Unrecognised values fall through with no callback.
				if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
					listener.onPhoneIdle();
				} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
					listener.onPhoneOffHook();
				} else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
					listener.onPhoneRinging();
				}
			}
		});

		// This action is registered by its raw string and its state is read from the "state" int
		// extra. A missing extra reads -1 and, like any value not listed, matches no case.
		register(new ReceiverAction("android.intent.action.SERVICE_STATE") {
			@Override
			protected void handle(Context context, Intent intent) {
				int state = intent.getIntExtra("state", -1);

				switch (state) {
				case ServiceState.STATE_IN_SERVICE:
					listener.onPhoneInService();
					break;
				case ServiceState.STATE_EMERGENCY_ONLY:
					listener.onPhoneEmergencyOnly();
					break;
				case ServiceState.STATE_OUT_OF_SERVICE:
					listener.onPhoneOutOfService();
					break;
				case ServiceState.STATE_POWER_OFF:
					listener.onPhonePowerOff();
					break;
				}
			}
		});
	}
}
