/*
 * Reports charger connection and disconnection to a PowerListener as onPowerOn and onPowerOff,
 * without reading any extras from the intents.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;

import app.callback.PowerListener;
import de.rennovan.android.app.BaseReceiver;
import de.rennovan.android.app.ReceiverAction;

public class PowerReceiver extends BaseReceiver {
	public PowerReceiver(final PowerListener listener) {
		register(new ReceiverAction(Intent.ACTION_POWER_CONNECTED) {
			@Override
			protected void handle(Context context, Intent intent) {
				listener.onPowerOn();
			}
		});

		register(new ReceiverAction(Intent.ACTION_POWER_DISCONNECTED) {
			@Override
			protected void handle(Context context, Intent intent) {
				listener.onPowerOff();
			}
		});
	}
}
