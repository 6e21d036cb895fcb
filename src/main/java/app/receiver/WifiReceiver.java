/*
 * Converts Wi-Fi network and Wi-Fi radio state broadcasts into WifiListener callbacks, and ignores
 * states that are not listed.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import app.callback.WifiListener;
import de.rennovan.android.app.BaseReceiver;
import de.rennovan.android.app.ReceiverAction;

public class WifiReceiver extends BaseReceiver {
	public WifiReceiver(final WifiListener listener) {
		register(new ReceiverAction(WifiManager.NETWORK_STATE_CHANGED_ACTION) {
			@Override
			protected void handle(Context context, Intent intent) {
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

				// Network info of any type other than Wi-Fi is logged and dropped.
				if (ConnectivityManager.TYPE_WIFI != info.getType()) {
					WifiReceiver.this.logger.warning("Unexpected wifi type: {0}", info.getType());
					return;
				}

				NetworkInfo.State state = info.getState();

				// A connection counts only when it is connected and not a failover connection. Any
				// other state outside disconnected and disconnecting, including a connected
				// failover, produces no call.
				if (!info.isFailover() && info.isConnected()) {
					listener.onWifiConnected();
				} else if (state == NetworkInfo.State.DISCONNECTED || state == NetworkInfo.State.DISCONNECTING) {
					listener.onWifiDisconnected();
				}
			}
		});

		register(new ReceiverAction(WifiManager.WIFI_STATE_CHANGED_ACTION) {
			@Override
			protected void handle(Context context, Intent intent) {
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);

				// Enabling, disabling, unknown and a missing extra (-1) are all ignored.
				if (state == WifiManager.WIFI_STATE_DISABLED) {
					listener.onWifiDisabled();
				} else if (state == WifiManager.WIFI_STATE_ENABLED) {
					listener.onWifiEnabled();
				}
			}
		});
	}
}
