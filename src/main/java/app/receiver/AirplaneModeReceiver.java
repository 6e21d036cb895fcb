/*
 * Forwards airplane mode broadcasts to an AirplaneListener as on or off calls.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;

import app.callback.AirplaneListener;

import de.rennovan.android.app.BaseReceiver;
import de.rennovan.android.app.ReceiverAction;

public class AirplaneModeReceiver extends BaseReceiver {
	public AirplaneModeReceiver(final AirplaneListener listener) {
		register( new ReceiverAction( Intent.ACTION_AIRPLANE_MODE_CHANGED) {
			@Override
			protected void handle(Context context, Intent intent) {
				// The broadcast's boolean state extra is true when airplane mode turned on; a
				// missing extra counts as off.
				if( intent.getBooleanExtra("state", false)) {
					listener.onAirplaneModeOn();
				} else {
					listener.onAirplaneModeOff();
				}
			}
			
		});
	}
	
}
