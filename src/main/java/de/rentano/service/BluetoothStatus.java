/*
 * Declares queries on a Bluetooth status source (device, state, device lists, history, names,
 * start time, interval) plus disconnect and reset, with listener registration inherited from
 * ListenerRegistry.
 */
package de.rentano.service;

import android.bluetooth.BluetoothDevice;

import app.callback.ListenerRegistry;
import app.cell.CellGroup;
import app.cell.CellInfo;

import java.util.List;

public interface BluetoothStatus<L extends ServiceListener> extends ListenerRegistry<L> {

  void disconnect();

  BluetoothDevice getBluetoothDevice();

  int getState();

  List<CellInfo> getDevices();

  long getStartTime();

  List<CellGroup> getDeviceHistory();

  List<String> getNames();

  long getInterval();

  void reset();

}
