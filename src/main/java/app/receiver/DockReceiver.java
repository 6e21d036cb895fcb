/*
 * Forwards dock broadcasts to a DockListener, reporting undocking, car docking and desk docking.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;

import app.callback.DockListener;
import de.rennovan.android.app.BaseReceiver;
import de.rennovan.android.app.ReceiverAction;

public class DockReceiver extends BaseReceiver {
	public DockReceiver(final DockListener listener) {
		super();

		register(new ReceiverAction(Intent.ACTION_DOCK_EVENT) {
			@Override
			protected void handle(Context context, Intent intent) {
				// A missing extra reads as -1. Like any other unlisted dock state, it matches no
				// case and produces no call.
				int state = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);

				switch (state) {
				case Intent.EXTRA_DOCK_STATE_UNDOCKED:
					listener.onDockOff();
					break;
				case Intent.EXTRA_DOCK_STATE_CAR:
					listener.onCarDockOn();
					break;
				// Every desk dock variant is reported the same way, as onDeskDockOn.
				case Intent.EXTRA_DOCK_STATE_DESK:
					// no break
				case Intent.EXTRA_DOCK_STATE_LE_DESK:
					// no break
				case Intent.EXTRA_DOCK_STATE_HE_DESK:
					listener.onDeskDockOn();
					break;
				}
			}
		});
	}
}
