package de.rentano.service;

import android.bluetooth.BluetoothDevice;
import android.widget.Toast;

import bluetooth.util.BluetoothDeviceUtils;

import de.rentano.R;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Disconnect all devices that are handled by the headset profile.
 *
 * @see BluetoothListener.ProfileConnector
 */
class HeadsetDisconnector extends BluetoothListener.ProfileConnector {

    /**
     * Gives access to the adapter and service of the owning listener.
     */
    final de.rentano.service.BluetoothListener listener;

    @Override
    protected Iterator<BluetoothDevice> createDeviceIterator() {
        // Only bonded headset devices are collected; set order is unspecified.
        Collection<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
        for (BluetoothDevice device : listener.adapter.getBondedDevices()) {
            // Add device to devices list, if it is handled by the headset service
            if (BluetoothDeviceUtils.isHeadsetDevice(device)) {
                devices.add(device);
            }
        }
        return devices.iterator();
    }

    HeadsetDisconnector(de.rentano.service.BluetoothListener bluetoothListener) {
        // ProfileConnector is an inner class, so its constructor needs the enclosing
        // BluetoothListener instance.
        bluetoothListener.super();
        this.listener = bluetoothListener;
    }

    /**
     * Disconnect all devices that are handled by the headset service.
     *
     * @return always false, so that every device is processed
     */
    protected boolean tryConnect(BluetoothDevice device) {
        // Disconnect device
        if (disconnectDevice(device)) {
            Toast.makeText(listener.service, listener.service.getString(R.string.NOTIFICATION_BLUETOOTH_DISCONNECTED,
                    BluetoothDeviceUtils.getDisplayName(device)), Toast.LENGTH_LONG).show();
        }
        // Returning false lets connectNextDevice go through every device, then close the proxy and
        // request the next profile.
        return false;
    }
}
