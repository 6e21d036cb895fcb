package de.rentano.service;

import app.callback.BluetoothStateListener;
import common.android.toolkit.callback.CellGroupListener;
import common.android.toolkit.callback.CellLocationListener;
import common.android.toolkit.callback.DockListener;
import app.callback.HeadsetListener;
import app.callback.PhoneListener;
import common.android.toolkit.callback.PowerConnectionListener;
import common.android.toolkit.callback.ShutdownListener;
import common.android.toolkit.callback.WifiListener;

/**
 * Combines all listener interfaces of the service.
 *
 * @see ListenerBroadcaster
 */
public interface ServiceListener extends BluetoothStateListener, CellLocationListener, CellGroupListener, DockListener,
		HeadsetListener, PowerConnectionListener, PhoneListener, WifiListener, ShutdownListener {
}
