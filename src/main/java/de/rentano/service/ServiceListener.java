package de.rentano.service;

import app.callback.BluetoothStateListener;
import app.callback.CellGroupListener;
import app.callback.CellInfoListener;
import app.callback.DockListener;
import app.callback.HeadsetListener;
import app.callback.PhoneListener;
import app.callback.PowerListener;
import app.callback.Lifecycle;
import app.callback.WifiListener;

/**
 * Combines all listener interfaces of the service.
 *
 * @see ListenerBroadcaster
 */
public interface ServiceListener extends BluetoothStateListener, CellInfoListener, CellGroupListener, DockListener,
		HeadsetListener, PowerListener, PhoneListener, WifiListener, Lifecycle {
}
