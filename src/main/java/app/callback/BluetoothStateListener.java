package app.callback;

import android.bluetooth.BluetoothDevice;

/**
 * The overload with a profile also names which profile connected.
 */
public interface BluetoothStateListener {
	void onDeviceConnected(BluetoothDevice device);
	void onDeviceConnected(BluetoothDevice device, String profile);
	void onDeviceDisconnected(BluetoothDevice device);
	void onDeviceBonded(BluetoothDevice device);
	void onBluetoothOn();
	void onBluetoothOff();
}
