/*
 * Static queries for the device's power state: doze and battery-optimization status from
 * PowerManager, and charging state from the battery broadcast.
 */
package app.ipc;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import app.logging.LogFactory;

public class PowerState {
	static {
		LogFactory.getClassLogger(PowerState.class);
	}

	public static boolean isDeviceIdle(Context context) {
		return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isDeviceIdleMode();
	}

	public static boolean isIgnoringBatteryOptimizations(Context context, String packageName) {
		return ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
				.isIgnoringBatteryOptimizations(packageName);
	}

	public static boolean isCharging(Context context) {
		final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver only returns the current sticky battery intent without registering
		// anything.
		final Intent batteryStatus = context.registerReceiver(null, ifilter);

		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		// Only USB or AC power counts; any other plug value, or -1 when the extra is absent,
		// yields false.
		final boolean isCharging = (status == BatteryManager.BATTERY_PLUGGED_USB || status == BatteryManager.BATTERY_PLUGGED_AC);
		return isCharging;
	}

	public static boolean isPowerSaveMode(Context context) {
		return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
	}
}
