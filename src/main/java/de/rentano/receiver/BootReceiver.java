/*
 * Starts NotifyingService when a broadcast arrives, unless the application's boot-start setting is
 * off. The service receives a boot flag, which its onStartCommand also checks against that
 * setting.
 */
package de.rentano.receiver;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.util.DialogUtils;

import de.rentano.CarRentaNo;
import de.rentano.service.NotifyingService;
import de.rennovan.android.app.BaseReceiver;

/**
 * Starts the service after boot if enabled.
 */
@TargetApi(Build.VERSION_CODES.O)
public class BootReceiver extends BaseReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final boolean startOnAlarm;
		// If the application context is not CarRentaNo, the setting can't be read, and the service
		// is started anyway.
		if (context.getApplicationContext() instanceof CarRentaNo) {
            final CarRentaNo application = (CarRentaNo) context
                    .getApplicationContext();
            startOnAlarm = (Boolean) application
                    .lookup("KEY_START_SERVICE_AT_BOOT_TIME");
        } else {
            startOnAlarm = true;
        }
		if (startOnAlarm) {
			final Intent service = new Intent(context, NotifyingService.class);
			// This flag makes NotifyingService stop itself if the boot-start setting was turned
			// off before it began.
			service.putExtra("PARAM_STARTED_FROM_BOOT_RECEIVER",
                    true);
            DialogUtils.startServiceCompat(context, service);
		}
	}
}
