/*
 * Turns each ServiceListener event into a message sent through the Messenger held by
 * MessengerClient, with one fixed integer code per event. Events without data use sendEmpty.
 * Single-object events use sendObject, and events carrying a group and a cell use sendParcelables.
 * Events that mix a string with another value pack a Bundle under the keys "arg1" and "arg2".
 * Identity rests only on the name: equals and hashCode ignore the messenger. This lets
 * ServiceHandler build a fresh instance to unregister an earlier one with the same name.
 */
package de.rentano.service;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Messenger;

import app.cell.CellGroup;
import app.cell.CellInfo;
import app.ipc.MessengerClient;

/**
 * Marshaller implementation of {@link ServiceListener} over an {@link Messenger}.
 *
 * @see ListenerBroadcaster
 */
public class MessengerServiceListener extends MessengerClient implements ServiceListener {

	/**
	 * The sole field used by equals, hashCode and toString. null is allowed and equals only
	 * another null.
	 */
	private String name;

	/**
	 * Constructor.
	 *
	 * @param messenger Messenger the events are sent to.
	 * @param name Initial value for {@link #name}.
	 */
	public MessengerServiceListener(final Messenger messenger, final String name) {
		super(messenger);
		setName(name);
	}

	@Override
	public void onPhonePowerOff() {
		sendEmpty(141);
	}

	@Override
	public void onWifiConnected() {
		sendEmpty(122);
	}

	@Override
	public void onPhoneRinging() {
		sendEmpty(117);
	}

	@Override
	public void onWifiDisabled() {
		sendEmpty(121);
	}

	@Override
	public void onDeviceDisconnected(final BluetoothDevice device) {
		sendObject(105, device);
	}

	@Override
	public void onConnecting(final BluetoothDevice device, final String name) {
		// The device is stored as a Parcelable under "arg1" and the name string under "arg2". A
		// receiver must read those keys with the same types.
		final Bundle arguments = new Bundle();
		arguments.putParcelable("arg1", device);
		arguments.putString("arg2", name);
		sendBundle(1055, arguments);
	}

	@Override
	public void onCellLocationChanged(final CellInfo cell) {
		sendObject(106, cell);
	}

	@Override
	public void onLeave(final CellGroup group, final CellInfo cell) {
		sendParcelables(110, group, cell);
	}

	/**
	 * Setter method for {@link #name}.
	 *
	 * @param name New value for {@link #name}.
	 */
	public void setName(final String name) {
		this.name = name;
	}

	@Override
	public void onHeadsetPlugged(final String name, final boolean value) {
		// Layout is "arg1" as a String and "arg2" as a boolean. onHeadsetUnplugged uses the
		// identical layout under a different code, so only the code tells the two events apart.
		final Bundle arguments = new Bundle();
		arguments.putString("arg1", name);
		arguments.putBoolean("arg2", value);
		sendBundle(134, arguments);
	}

	@Override
	public void onPhoneEmergencyOnly() {
		sendEmpty(140);
	}

	@Override
	public void onAbortConnecting(final BluetoothDevice device) {
		sendObject(1056, device);
	}

	@Override
	public void onHeadsetUnplugged(final String name, final boolean value) {
		final Bundle arguments = new Bundle();
		arguments.putString("arg1", name);
		arguments.putBoolean("arg2", value);
		sendBundle(135, arguments);
	}

	@Override
	public void onAddRadioCell(final CellGroup group, final CellInfo cell) {
		sendParcelables(108, group, cell);
	}

	@Override
	public void onDeviceConnected(final BluetoothDevice device) {
		sendObject(104, device);
	}

	@Override
	public void onNewRadioCellList(final CellGroup group, final CellInfo cell) {
		sendParcelables(107, group, cell);
	}

	@Override
	public void onHeadsetButtonPressed() {
		sendEmpty(136);
	}

	@Override
	public void onStartup() {
		// Here startup is sent to the client as a message, whereas ListenerBroadcaster.onStartup
		// throws.
		sendEmpty(100);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object object) {

		if (this == object) {
			return true;
		}
		if (object == null) {
			return false;
		}
		// An exact class comparison, so an instance of a subclass is never equal to an instance of
		// this class, even with the same name.
		if (MessengerServiceListener.class != object.getClass()) {
			return false;
		}

		final MessengerServiceListener that = (MessengerServiceListener) object;

		// Names are compared null-safely. Two null names count as equal, while a null name against
		// a non-null one does not.
		if (name == null) {
			if (that.name != null) {
				return false;
			}
		} else if (!name.equals(that.name)) {
			return false;
		}

		return true;
	}

	@Override
	public void onPhoneIdle() {
		sendEmpty(119);
	}

	@Override
	public void onPhoneOutOfService() {
		sendEmpty(139);
	}

	@Override
	public void onShutdown() {
		sendEmpty(101);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {

		final int prime = 31;
		int result = 1;
		// Built from name alone so it agrees with equals. A null name gives 31 * 1 + 0 = 31, and
		// any other name gives 31 + name.hashCode().
		result = (prime * result) + ((name == null) ? 0
				: name.hashCode());
		return result;
	}

	@Override
	public void onBluetoothEnabled() {
		sendEmpty(102);
	}

	@Override
	public void onWifiDisconnected() {
		sendEmpty(123);
	}

	@Override
	public void onHeadsetButtonLongPressed() {
		sendEmpty(137);
	}

	@Override
	public void onCarDockOn() {
		sendEmpty(131);
	}

	@Override
	public void onBluetoothDisabled() {
		sendEmpty(103);
	}

	@Override
	public void onPhoneOffHook() {
		sendEmpty(118);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "NotifyingServiceListenerImpl [name=" + name + "]";
	}

	@Override
	public void onDeskDockOn() {
		sendEmpty(132);
	}

	@Override
	public void onDockOff() {
		sendEmpty(133);
	}

	@Override
	public void onPowerOn() {
		sendEmpty(113);
	}

	@Override
	public void onWifiEnabled() {
		sendEmpty(120);
	}

	@Override
	public void onPowerOff() {
		sendEmpty(114);
	}

	@Override
	public void onPhoneInService() {
		sendEmpty(138);
	}
}
