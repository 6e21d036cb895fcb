package de.rentano.service;

import android.bluetooth.BluetoothDevice;

import app.cell.CellGroup;
import app.cell.CellInfo;

/**
 * Minimizes the implementation effort for {@link ServiceListener}s.
 */
public abstract class NoOpServiceListener implements ServiceListener {

	/**
	 * Every callback here is empty, so subclasses override only the events they handle. onStartup
	 * and onShutdown, which the service calls on add and remove, are not overridden here.
	 */
	@Override
	public void onDeviceConnected(final BluetoothDevice device) {
		// empty, subclasses override this
	}

	@Override
	public void onDeviceDisconnected(final BluetoothDevice device) {
		// empty, subclasses override this
	}

	@Override
	public void onCellLocationChanged(final CellInfo cell) {
		// empty, subclasses override this
	}

	@Override
	public void onAddRadioCell(final CellGroup group, final CellInfo cell) {
		// empty, subclasses override this
	}

	@Override
	public void onNewRadioCellList(final CellGroup group, final CellInfo cell) {
		// empty, subclasses override this
	}

	@Override
	public void onLeave(final CellGroup group, final CellInfo cell) {
		// empty, subclasses override this
	}

	@Override
	public void onConnecting(final BluetoothDevice device, final String name) {
		// empty, subclasses override this
	}

	@Override
	public void onAbortConnecting(final BluetoothDevice device) {
		// empty, subclasses override this
	}

	@Override
	public void onCarDockOn() {
		// empty, subclasses override this
	}

	@Override
	public void onDeskDockOn() {
		// empty, subclasses override this
	}

	@Override
	public void onDockOff() {
		// empty, subclasses override this
	}

	@Override
	public void onBluetoothEnabled() {
		// empty, subclasses override this
	}

	@Override
	public void onHeadsetPlugged(final String name, final boolean value) {
		// empty, subclasses override this
	}

	@Override
	public void onHeadsetUnplugged(final String name, final boolean value) {
		// empty, subclasses override this
	}

	@Override
	public void onHeadsetButtonPressed() {
		// empty, subclasses override this
	}

	@Override
	public void onHeadsetButtonLongPressed() {
		// empty, subclasses override this
	}

	@Override
	public void onPowerOn() {
		// empty, subclasses override this
	}

	@Override
	public void onPowerOff() {
		// empty, subclasses override this
	}

	@Override
	public void onPhoneIdle() {
		// empty, subclasses override this
	}

	@Override
	public void onPhoneOffHook() {
		// empty, subclasses override this
	}

	@Override
	public void onPhoneRinging() {
		// empty, subclasses override this
	}

	@Override
	public void onPhoneInService() {
		// empty, subclasses override this
	}

	@Override
	public void onPhoneOutOfService() {
		// empty, subclasses override this
	}

	@Override
	public void onPhoneEmergencyOnly() {
		// empty, subclasses override this
	}

	@Override
	public void onPhonePowerOff() {
		// empty, subclasses override this
	}

	@Override
	public void onWifiEnabled() {
		// empty, subclasses override this
	}

	@Override
	public void onWifiDisabled() {
		// empty, subclasses override this
	}

	@Override
	public void onWifiConnected() {
		// empty, subclasses override this
	}

	@Override
	public void onWifiDisconnected() {
		// empty, subclasses override this
	}

	@Override
	public void onBluetoothDisabled() {
		// empty, subclasses override this
	}
}
