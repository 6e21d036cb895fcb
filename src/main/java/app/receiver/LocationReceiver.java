/*
 * On each change of location providers, reports to a LocationProviderListener which provider is
 * now available, preferring GPS over network.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import app.callback.LocationProviderListener;
import de.rennovan.android.app.BaseReceiver;
import de.rennovan.android.app.ReceiverAction;

public class LocationReceiver extends BaseReceiver {
	public LocationReceiver(final LocationProviderListener listener) {
		register(new ReceiverAction(LocationManager.PROVIDERS_CHANGED_ACTION) {
			@Override
			protected void handle(Context context, Intent intent) {
				String provider = LocationReceiver.this.getProviderName(context);
				
				// When neither provider is enabled, onProviderDisabled is called with null, so the
				// listener is not told which provider went away.
				if (provider == null) {
					listener.onProviderDisabled(provider);
				} else {
					listener.onProviderEnabled(provider);
				}
			}
		});
	}

	public String getProviderName(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return LocationManager.GPS_PROVIDER;
		}

		if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return LocationManager.NETWORK_PROVIDER;
		}

		// Null means neither GPS nor network location is enabled; other providers are not checked.
		return null;
	}
}
