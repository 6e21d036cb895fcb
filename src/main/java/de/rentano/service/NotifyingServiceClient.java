/*
 * Implements BluetoothStatus over a Messenger by sending one numeric code per method, with code 3
 * for reset matching WidgetProvider. Getters send their request and return 0 or null at once, so
 * the method itself returns no service data. Listeners travel only as their class name.
 */
package de.rentano.service;

import android.bluetooth.BluetoothDevice;
import android.os.Messenger;

import java.util.List;

import app.cell.CellGroup;
import app.cell.CellInfo;
import app.ipc.MessengerClient;

public class NotifyingServiceClient extends MessengerClient implements BluetoothStatus<ServiceListener> {

	public NotifyingServiceClient(Messenger messenger) {
		super(messenger);
	}

	@Override
	public void disconnect() {
		sendEmpty(11);
	}

	@Override
	public long getStartTime() {
		sendEmpty(7);
		return 0L;
	}

	@Override
	public BluetoothDevice getBluetoothDevice() {
		sendEmpty(5);

		return null;
	}

	@Override
	public List<CellInfo> getDevices() {
		sendEmpty(9);

		return null;
	}

	@Override
	public List<CellGroup> getDeviceHistory() {
		sendEmpty(6);

		return null;
	}

	@Override
	public long getInterval() {
		sendEmpty(8);

		return 0L;
	}

	@Override
	public List<String> getNames() {
		sendEmpty(10);

		return null;
	}

	@Override
	public int getState() {
		sendEmpty(4);

		return 0;
	}

	@Override
	public void addListener(ServiceListener listener) {
		// Only the listener's class name is sent, never the object itself; removeListener does the
		// same with code 2.
		sendObject(1, listener.getClass().getName());
	}

	@Override
	public void removeListener(ServiceListener listener) {
		sendObject(2, listener.getClass().getName());
	}

	@Override
	public void reset() {
		sendEmpty(3);
	}

}
