package de.rentano.service;

import app.cell.CellGroup;
import app.cell.CellInfo;

/**
 * Minimizes the implementation effort for {@link ServiceListener}s.
 */
public class NoOpServiceListener implements ServiceListener {

	/**
	 * Every callback here is empty, so subclasses override only the events they handle. onStartup
	 * and onShutdown, which the service calls on add and remove, are not overridden here.
	 */
	@Override
	public void onBluetoothConnected() {
		// empty, subclasses override this
	}

	@Override
	public void onBluetoothDisconnected() {
		// empty, subclasses override this
	}

	@Override
	public void onStatusEvent(CellInfo state) {
		// empty, subclasses override this
	}

	/**
	 * The location callbacks receive the current cell group and cell for the start, each update
	 * and the stop.
	 */
	@Override
	public void onLocationStart(CellGroup currentLocation,
			CellInfo currentPosition) {
		// empty, subclasses override this
	}

	@Override
	public void onLocationUpdate(CellGroup currentLocation,
			CellInfo currentPosition) {
		// empty, subclasses override this
	}

	@Override
	public void onLocationStop(CellGroup currentLocation,
			CellInfo currentPosition) {
		// empty, subclasses override this
	}

	@Override
	public void onPause() {
		// empty, subclasses override this
	}

	@Override
	public void onResume2() {
		// empty, subclasses override this
	}

	@Override
	public void onStart() {
		// empty, subclasses override this
	}

	@Override
	public void onStop() {
		// empty, subclasses override this
	}

	@Override
	public void onBluetoothEnabled2() {
		// empty, subclasses override this
	}

	/**
	 * onSettingChanged and onSettingSet both take a key and a boolean; overriding one does not
	 * receive calls to the other.
	 */
	@Override
	public void onSettingChanged(final String key, final boolean value) {
		// empty, subclasses override this
	}

	@Override
	public void onSettingSet(final String key, final boolean value) {
		// empty, subclasses override this
	}

	@Override
	public void onStateChange() {
		// empty, subclasses override this
	}

	@Override
	public void onDisconnect() {
		// empty, subclasses override this
	}

	@Override
	public void onConnectivityChange() {
		// empty, subclasses override this
	}

	@Override
	public void onLocationChange() {
		// empty, subclasses override this
	}

	@Override
	public void onMotionChange() {
		// empty, subclasses override this
	}

	@Override
	public void onScreenChange() {
		// empty, subclasses override this
	}

	@Override
	public void onTrafficLightChange() {
		// empty, subclasses override this
	}

	@Override
	public void onPowerChange() {
		// empty, subclasses override this
	}

	@Override
	public void onVeto() {
		// empty, subclasses override this
	}

	@Override
	public void onWifiChange() {
		// empty, subclasses override this
	}

	@Override
	public void onBluetoothDisabled() {
		// empty, subclasses override this
	}
}
