/*
 * Fans out each service event to the registered listeners in registration order, after first
 * adding a one-line description of the event to the service's notification history. Every
 * forwarding method follows the same steps: write the history entry, walk the list with an
 * explicit iterator, and call the same method on each listener on the calling thread. A listener
 * that throws a RuntimeException whose cause is a RemoteException is dropped from the list, and
 * the exception is rethrown either way, which ends delivery of that event. Listeners enter and
 * leave through addListener and removeListener. onStartup and onShutdown are not forwarded and
 * throw instead.
 */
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
	 * Listeners in registration order. As an ArrayList it accepts duplicates and nulls without
	 * complaint, and each copy of a duplicated listener receives every event. Entries are dropped
	 * by removeListener or by the iterator in a forwarding method when a call fails remotely.
	 */
	private final List<ServiceListener> listeners = new ArrayList<ServiceListener>();
	/**
	 * Target of every history entry written before a broadcast, and source of the interval shown
	 * in the Bluetooth enabled and disabled entries.
	 */
	private final NotifyingService service;

	/**
	 * Constructor.
	 *
	 * @param service
	 *            Reference to the {@link NotifyingService}.
	 */
	public ListenerBroadcaster(final NotifyingService service) {
		super();
		// If this is null, every forwarding method throws a NullPointerException at the history
		// call, before any listener is reached.
		this.service = service;
	}

	/**
	 * Worked trace of the shared pattern. With listeners [A, B, C], suppose B throws a
	 * RuntimeException that wraps a RemoteException. A receives the event, B is removed, and the
	 * exception propagates to the caller. C never sees this event, and the list is now [A, C].
	 */
	@Override
	public void onPhonePowerOff() {
		service.addNotificationHistory("onPhonePowerOff()");
		// An explicit Iterator is used instead of a for-each loop, because Iterator.remove is the
		// only way to take an element out of an ArrayList mid-walk without the next step throwing
		// ConcurrentModificationException.
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				// The call is synchronous, so a slow listener delays all listeners after it and
				// the return of this method.
				listener.onPhonePowerOff();
			} catch (final RuntimeException e) {
				// Only the direct cause is checked. A RemoteException nested two levels deep, or a
				// RuntimeException with any other cause, leaves the listener registered.
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				// The exception is rethrown whether or not the listener was removed, so the caller
				// always sees the failure.
				throw e;
			}
		}
	}

	@Override
	public void onWifiConnected() {
		service.addNotificationHistory("onWifiConnected()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onWifiConnected();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onPhoneRinging() {
		service.addNotificationHistory("onPhoneRinging()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onPhoneRinging();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onWifiDisabled() {
		service.addNotificationHistory("onWifiDisabled()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onWifiDisabled();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onDeviceDisconnected(final BluetoothDevice device) {
		// The history shows the device through BluetoothDeviceUtils.getDisplayName, while
		// listeners receive the BluetoothDevice object itself.
		service.addNotificationHistory("onDeviceDisconnected(" + BluetoothDeviceUtils.getDisplayName(device) + ")");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onDeviceDisconnected(device);
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onConnecting(final BluetoothDevice device, final String name) {
		// Both the device's display name and the separate name argument go into the entry. A null
		// name shows as "null" through string concatenation rather than failing.
		service.addNotificationHistory("onConnecting(" + BluetoothDeviceUtils.getDisplayName(device) + ", " + name + ")");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onConnecting(device, name);
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onCellLocationChanged(final CellInfo cell) {
		// cell.getLocation() runs before any listener is called. A null cell therefore throws a
		// NullPointerException here, and neither the history nor any listener is touched.
		service.addNotificationHistory("onCellLocationChanged(" + cell.getLocation() + ")");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onCellLocationChanged(cell);
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onLeave(final CellGroup group, final CellInfo cell) {
		// Only the cell location goes into the history. The group is forwarded to listeners but
		// not recorded. The same holds for onAddRadioCell and onNewRadioCellList.
		service.addNotificationHistory("onLeave(" + cell.getLocation() + ")");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onLeave(group, cell);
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
		// There is no duplicate check, so adding a listener twice makes it receive each event
		// twice. If a listener is added while a forwarding loop is iterating the list, that loop's
		// iterator throws ConcurrentModificationException on its next step.
		listeners.add(listener);
	}

	@Override
	public void onHeadsetPlugged(final String name, final boolean value) {
		// The boolean is appended as true or false after a comma with no space, for example
		// "onHeadsetPlugged(name,true)". onHeadsetUnplugged formats its entry the same way.
		service.addNotificationHistory("onHeadsetPlugged(" + name + "," + value + ")");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onHeadsetPlugged(name, value);
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onPhoneEmergencyOnly() {
		service.addNotificationHistory("onPhoneEmergencyOnly()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onPhoneEmergencyOnly();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onAbortConnecting(final BluetoothDevice device) {
		service.addNotificationHistory("onAbortConnecting(" + BluetoothDeviceUtils.getDisplayName(device) + ")");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onAbortConnecting(device);
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onAddRadioCell(final CellGroup group, final CellInfo cell) {
		service.addNotificationHistory("onAddRadioCell(" + cell.getLocation() + ")");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onAddRadioCell(group, cell);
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
		// List.remove(Object) removes only the first element that equals the argument, so a
		// listener added twice needs two calls. A listener that is not registered is silently
		// ignored. Matching is by the listener's equals, not by identity.
		listeners.remove(listener);
	}

	@Override
	public void onHeadsetUnplugged(final String name, final boolean value) {
		service.addNotificationHistory("onHeadsetUnplugged(" + name + "," + value + ")");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onHeadsetUnplugged(name, value);
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onDeviceConnected(final BluetoothDevice device) {
		service.addNotificationHistory("onDeviceConnected(" + BluetoothDeviceUtils.getDisplayName(device) + ")");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onDeviceConnected(device);
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onNewRadioCellList(final CellGroup group, final CellInfo cell) {
		service.addNotificationHistory("onNewRadioCellList(" + cell.getLocation() + ")");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onNewRadioCellList(group, cell);
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onHeadsetButtonPressed() {
		service.addNotificationHistory("onHeadsetButtonPressed()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onHeadsetButtonPressed();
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
		// Startup is not broadcast through this class. Any call throws, and no history entry is
		// written first.
		throw new UnsupportedOperationException();
	}

	@Override
	public void onPhoneIdle() {
		service.addNotificationHistory("onPhoneIdle()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onPhoneIdle();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onPhoneOutOfService() {
		service.addNotificationHistory("onPhoneOutOfService()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onPhoneOutOfService();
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
		// Shutdown is handled the same way as onStartup: it throws immediately and nothing is
		// recorded or forwarded.
		throw new UnsupportedOperationException();
	}

	@Override
	public void onBluetoothEnabled() {
		// The history records the service interval, not anything carried by the event. The same
		// applies to onBluetoothDisabled.
		service.addNotificationHistory("onBluetoothEnabled(" + service.getInterval() + ")");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onBluetoothEnabled();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onWifiDisconnected() {
		service.addNotificationHistory("onWifiDisconnected()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onWifiDisconnected();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onHeadsetButtonLongPressed() {
		service.addNotificationHistory("onHeadsetButtonLongPressed()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onHeadsetButtonLongPressed();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onCarDockOn() {
		service.addNotificationHistory("onCarDockOn()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onCarDockOn();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onBluetoothDisabled() {
		// The list is walked even when it is empty. In that case only the history entry is
		// produced.
		service.addNotificationHistory("onBluetoothDisabled(" + service.getInterval() + ")");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onBluetoothDisabled();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onPhoneOffHook() {
		service.addNotificationHistory("onPhoneOffHook()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onPhoneOffHook();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onDeskDockOn() {
		service.addNotificationHistory("onDeskDockOn()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onDeskDockOn();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onDockOff() {
		service.addNotificationHistory("onDockOff()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onDockOff();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onPowerOn() {
		service.addNotificationHistory("onPowerOn()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onPowerOn();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onWifiEnabled() {
		service.addNotificationHistory("onWifiEnabled()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onWifiEnabled();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onPowerOff() {
		service.addNotificationHistory("onPowerOff()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onPowerOff();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}

	@Override
	public void onPhoneInService() {
		service.addNotificationHistory("onPhoneInService()");
		for (final Iterator<ServiceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			final ServiceListener listener = iterator.next();
			try {
				listener.onPhoneInService();
			} catch (final RuntimeException e) {
				if (e.getCause() instanceof RemoteException) {
					iterator.remove();
				}
				throw e;
			}
		}
	}
}
