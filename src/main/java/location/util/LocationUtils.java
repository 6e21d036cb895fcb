/*
 * Static checks of whether location is switched on, either by asking LocationManager about the GPS
 * and network providers or, in isLocationModeEnabled, by reading the secure location setting.
 * Loading the class registers its name as a logging tag with LogFactory.
 */
package location.util;

import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import app.logging.LogFactory;

public class LocationUtils {
	
	static {
		// registers the class's logging tag
		LogFactory.getClassLogger(LocationUtils.class);
	}
	
	public static boolean isAnyProviderEnabled(Context context) {
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// Short-circuits, so the network provider is queried only when GPS is off.
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public static boolean isGpsEnabled(Context context) {
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@SuppressWarnings("deprecation")
	public static boolean isLocationModeEnabled(Context context) {
		int currentApiVersion = Build.VERSION.SDK_INT;
		ContentResolver resolver = context.getContentResolver();
		boolean locationEnabled;
		// From API 19 the LOCATION_MODE setting is read; 0, which is also the default when unset,
		// means off, and any other mode counts as on.
		if(currentApiVersion >= 19) {
			locationEnabled = Settings.Secure.getInt(resolver, Settings.Secure.LOCATION_MODE, 0) != 0;
		}
		else {
			// Older releases store the enabled providers as a comma-separated list; null or empty
			// means none are enabled.
			String providers = Settings.Secure.getString(resolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			locationEnabled = !TextUtils.isEmpty(providers);
		}
		return locationEnabled;
	}

	public static boolean isNetworkEnabled(Context context) {
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
}
