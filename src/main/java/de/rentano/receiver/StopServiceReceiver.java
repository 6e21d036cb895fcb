/*
 * Stops NotifyingService whenever a broadcast reaches it; the intent's contents are never read.
 * ACTION is the class name followed by ".ACTION".
 */
package de.rentano.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.rentano.service.NotifyingService;

/**
 * Stops the service.
 */
public class StopServiceReceiver extends BroadcastReceiver {

    /**
     * The intent-filter action.
     */
    public static final String ACTION = StopServiceReceiver.class.getName()
            + ".ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only stopService is called here; any teardown is left to the service's own shutdown
        // path.
        context.stopService(new Intent(context, NotifyingService.class));
    }
}
