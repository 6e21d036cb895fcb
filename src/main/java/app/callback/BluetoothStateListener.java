package app.callback;

import android.bluetooth.BluetoothDevice;

/**
 * Connecting carries the name of the device, which may be null.
 */
public interface BluetoothStateListener {
	void onDeviceConnected(BluetoothDevice device);
	void onConnecting(BluetoothDevice device, String name);
	void onDeviceDisconnected(BluetoothDevice device);
	void onAbortConnecting(BluetoothDevice device);
	void onBluetoothEnabled();
	void onBluetoothDisabled();
}
