package de.rentano.service;

import android.bluetooth.BluetoothDevice;
import android.os.RemoteException;

import bluetooth.util.BluetoothDeviceUtils;
import app.cell.CellGroup;
import app.cell.CellInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Dispatches the {@link ServiceListener} events to all registered listeners.
 *
 * @see ServiceListener
 */
public class ListenerBroadcaster implements ServiceListener {

	/**
	 * A plain, unsynchronized list that allows duplicates. A listener that is added twice gets
	 * every event twice. Adding or removing listeners from inside a callback makes the running
	 * iterator throw ConcurrentModificationException on its next step.
	 */
	private final List<ServiceListener> listeners = new ArrayList<ServiceListener>();
	private final NotifyingService service;

	/**
	 * Constructor.
	 *
	 * @param service
	 *            Reference to the {@link NotifyingService}.
	 */
	public ListenerBroadcaster(final NotifyingService service) {
		super();
		this.service = service;
	}

	@Override
	public void onPhonePowerOff2() {
		// The event goes into the service history before any listener is called. It is recorded
		// even when no listener is registered, and even when a listener later fails.
		service.addNotificationHistory("onPhonePowerOff()");
		// Listeners are called in registration order.
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onPhonePowerOff2();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					// A call that failed with a RemoteException as its cause means the remote side
					// is gone, so that listener is dropped. Removing through the iterator is the
					// only way to shrink the list during this loop without a
					// ConcurrentModificationException.
					iterator.remove();
				}
				// Every RuntimeException is rethrown, dropped listener or not. The listeners after
				// the failing one therefore miss this event.
				throw e;
			}
		}
	}

	@Override
	public void onWifiConnected2() {
		service.addNotificationHistory("onWifiConnected()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onWifiConnected2();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onPhoneRinging2() {
		service.addNotificationHistory("onPhoneRinging()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onPhoneRinging2();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onWifiDisabled2() {
		service.addNotificationHistory("onWifiDisabled()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onWifiDisabled2();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onDeviceDisconnected3(final BluetoothDevice device) {
		service.addNotificationHistory("onDeviceDisconnected(" + BluetoothDeviceUtils.getDisplayName(device) + ")");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onDeviceDisconnected3(device);
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onConnecting3(final BluetoothDevice device, final String name) {
		// A null name is written into the history as the text "null".
		service.addNotificationHistory("onConnecting(" + BluetoothDeviceUtils.getDisplayName(device) + ", " + name + ")");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onConnecting3(device, name);
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onCellLocationChanged2(final CellInfo cell) {
		// The cell must not be null. Reading its location happens before dispatch, so a null cell
		// throws and no listener is notified.
		service.addNotificationHistory("onCellLocationChanged(" + cell.getLocation() + ")");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onCellLocationChanged2(cell);
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onLeave2(final CellGroup group, final CellInfo cell) {
		// Only the cell location goes into the history. The group is passed to the listeners but
		// is not recorded.
		service.addNotificationHistory("onLeave(" + cell.getLocation() + ")");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onLeave2(group, cell);
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	/**
	 * Adds the specified listener to the list of listeners.
	 *
	 * @param listener
	 *            Listener to add.
	 */
	public void addListener(final ServiceListener listener) {
		// No check for duplicates is made here.
		listeners.add(listener);
	}

	@Override
	public void onHeadsetPlugged2(final String name, final boolean value) {
		service.addNotificationHistory("onHeadsetPlugged(" + name + "," + value + ")");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onHeadsetPlugged2(name, value);
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onPhoneEmergencyOnly2() {
		service.addNotificationHistory("onPhoneEmergencyOnly()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onPhoneEmergencyOnly2();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onAbortConnecting3(final BluetoothDevice device) {
		service.addNotificationHistory("onAbortConnecting(" + BluetoothDeviceUtils.getDisplayName(device) + ")");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onAbortConnecting3(device);
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onAddRadioCell2(final CellGroup group, final CellInfo cell) {
		service.addNotificationHistory("onAddRadioCell(" + cell.getLocation() + ")");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onAddRadioCell2(group, cell);
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	/**
	 * Removes the specified listener from the list of listeners.
	 *
	 * @param listener
	 *            Listener to remove.
	 */
	public void removeListener(final ServiceListener listener) {
		// List.remove drops only the first element that is equal to the argument. For
		// MessengerServiceListener, equality means the same name.
		listeners.remove(listener);
	}

	@Override
	public void onHeadsetUnplugged2(final String name, final boolean value) {
		service.addNotificationHistory("onHeadsetUnplugged(" + name + "," + value + ")");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onHeadsetUnplugged2(name, value);
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onDeviceConnected3(final BluetoothDevice device) {
		service.addNotificationHistory("onDeviceConnected(" + BluetoothDeviceUtils.getDisplayName(device) + ")");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onDeviceConnected3(device);
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onNewRadioCellList2(final CellGroup group, final CellInfo cell) {
		service.addNotificationHistory("onNewRadioCellList(" + cell.getLocation() + ")");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onNewRadioCellList2(group, cell);
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onHeadsetButtonPressed2() {
		service.addNotificationHistory("onHeadsetButtonPressed()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onHeadsetButtonPressed2();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onStartup() {
		// Startup is not broadcast through this class, so callers must not route it here.
		throw new UnsupportedOperationException();
	}

	@Override
	public void onPhoneIdle2() {
		service.addNotificationHistory("onPhoneIdle()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onPhoneIdle2();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onPhoneOutOfService2() {
		service.addNotificationHistory("onPhoneOutOfService()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onPhoneOutOfService2();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onShutdown() {
		// Shutdown is not broadcast through this class either.
		throw new UnsupportedOperationException();
	}

	@Override
	public void onBluetoothEnabled4() {
		// The history records the service interval, not anything carried by the event. The same
		// applies to onBluetoothDisabled3.
		service.addNotificationHistory("onBluetoothEnabled(" + service.getInterval() + ")");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onBluetoothEnabled4();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onWifiDisconnected2() {
		service.addNotificationHistory("onWifiDisconnected()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onWifiDisconnected2();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onHeadsetButtonLongPressed2() {
		service.addNotificationHistory("onHeadsetButtonLongPressed()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onHeadsetButtonLongPressed2();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onCarDockOn2() {
		service.addNotificationHistory("onCarDockOn()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onCarDockOn2();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onBluetoothDisabled3() {
		service.addNotificationHistory("onBluetoothDisabled(" + service.getInterval() + ")");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onBluetoothDisabled3();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onPhoneOffHook2() {
		service.addNotificationHistory("onPhoneOffHook()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onPhoneOffHook2();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onDeskDockOn2() {
		service.addNotificationHistory("onDeskDockOn()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onDeskDockOn2();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onDockOff2() {
		service.addNotificationHistory("onDockOff()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onDockOff2();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onPowerOn2() {
		service.addNotificationHistory("onPowerOn()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onPowerOn2();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onWifiEnabled2() {
		service.addNotificationHistory("onWifiEnabled()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onWifiEnabled2();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onPowerOff2() {
		service.addNotificationHistory("onPowerOff()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onPowerOff2();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onPhoneInService2() {
		service.addNotificationHistory("onPhoneInService()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onPhoneInService2();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}
}
