/*
 * Keeps a shutdown alarm and a receiver for the stop-service action while the service runs, both
 * through the controller returned by the service. start cancels any pending shutdown alarm before
 * registering the receiver and arming a new one. stop arms a wakeup alarm and unregisters the
 * receiver that start created, so it expects start to have run first.
 */
package de.rentano.service;

import android.content.IntentFilter;

import app.logging.LogFactory;
import app.logging.TaggedLogger;
import de.rentano.control.BluetoothSettings;
import de.rentano.receiver.StopServiceReceiver;

public class AlarmListener {

    private final NotifyingService service;
    private final TaggedLogger logger = LogFactory.getObjectLogger(this);
    private StopServiceReceiver receiver;

    public AlarmListener(NotifyingService service) {
        this.service = service;
    }

    public void stop() {
        logger.debug("Finalizing AlarmListener.");
        ((BluetoothSettings) service.getController()).startWakeupAlarm(service.getApplicationContext());
        service.unregisterReceiver(receiver);
        receiver = null;
    }

    public void start() {
        logger.debug("Initializing AlarmListener.");
        BluetoothSettings settings = service.getController();
        // Cancelling first means a restart never leaves two shutdown alarms armed.
        settings.cancelShutdownAlarm(service);
        receiver = new StopServiceReceiver();
        service.registerReceiver(receiver, new IntentFilter(StopServiceReceiver.ACTION));
        settings.startShutdownAlarm(service);
    }
}
