/*
 * Turns Bluetooth adapter broadcasts into BluetoothStateListener calls. One handler maps the
 * adapter's power state to enable and disable callbacks. The other uses both the previous and the
 * new per-device connection state to choose among the connected, connecting, disconnected and
 * aborted callbacks. Each event is logged with readable state names before it is dispatched.
 */
package app.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import app.callback.BluetoothStateListener;
import bluetooth.util.BluetoothDeviceUtils;
import de.rennovan.android.app.BaseReceiver;
import de.rennovan.android.app.ReceiverAction;

public class BluetoothReceiver extends BaseReceiver {
	public BluetoothReceiver(final BluetoothStateListener listener) {
		register(new ReceiverAction(BluetoothAdapter.ACTION_STATE_CHANGED) {
			// Used for logging only; a missing extra reads as -1 and shows as "unknown state: -1".
			private String stateName(int state) {
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					return "STATE_OFF";
				case BluetoothAdapter.STATE_TURNING_ON:
					return "STATE_TURNING_ON";
				case BluetoothAdapter.STATE_ON:
					return "STATE_ON";
				case BluetoothAdapter.STATE_TURNING_OFF:
					return "STATE_TURNING_OFF";
				}

				return "unknown state: " + state;
			}

			@Override
			protected void handle(Context context, Intent intent) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

				// BluetoothReceiver.this selects the outer receiver's logger rather than any
				// member of the anonymous ReceiverAction.
				BluetoothReceiver.this.logger.info("ACTION_STATE_CHANGED: {0}", stateName(state));

				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					listener.onBluetoothDisabled();
					break;
				case BluetoothAdapter.STATE_ON:
					listener.onBluetoothEnabled();
					break;
				// Transitional states produce no callback; only the settled on and off states are
				// reported.
				case BluetoothAdapter.STATE_TURNING_ON:
				case BluetoothAdapter.STATE_TURNING_OFF:
					// ignore
					break;
				// This case is also reached when the extra is missing, since the default read is
				// -1.
				default:
					BluetoothReceiver.this.logger.warning("Unexpected bluetooth state: {0}", state);
					break;
				}
			}
		});

		register(new ReceiverAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED) {
			private String connectionStateName(int state) {
				switch (state) {
				case BluetoothProfile.STATE_DISCONNECTED:
					return "STATE_DISCONNECTED";
				case BluetoothProfile.STATE_CONNECTING:
					return "STATE_CONNECTING";
				case BluetoothProfile.STATE_CONNECTED:
					return "STATE_CONNECTED";
				case BluetoothProfile.STATE_DISCONNECTING:
					return "STATE_DISCONNECTING";
				default:
					return "unknown state: " + state;
				}
			}

			@Override
			protected void handle(Context context, Intent intent) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, -1);
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);

				BluetoothReceiver.this.logger.info("ACTION_CONNECTION_STATE_CHANGED, device: {0}, {1} -> {2}",
						BluetoothDeviceUtils.getDisplayName(device), connectionStateName(previousState), connectionStateName(state));

				// The new state is checked first, so entering connected or connecting is reported
				// whatever the previous state was. A drop to disconnecting or disconnected counts
				// as a disconnection only after connected, and as an aborted attempt only after
				// connecting. Any other transition, such as disconnecting to disconnected,
				// triggers no callback.
				if (state == BluetoothProfile.STATE_CONNECTED) {
					listener.onDeviceConnected(device);
				} else if (state == BluetoothProfile.STATE_CONNECTING) {
					// The second argument is always null from this receiver.
					listener.onConnecting(device, null);
				} else if (previousState == BluetoothProfile.STATE_CONNECTED
						&& (state == BluetoothProfile.STATE_DISCONNECTING || state == BluetoothProfile.STATE_DISCONNECTED)) {
					listener.onDeviceDisconnected(device);
				} else if (previousState == BluetoothProfile.STATE_CONNECTING
						&& (state == BluetoothProfile.STATE_DISCONNECTING || state == BluetoothProfile.STATE_DISCONNECTED)) {
					listener.onAbortConnecting(device);
				}
			}
		});
	}
}
