/*
 * Keeps the home-screen widget in line with NotifyingService on each update, without starting the
 * service. If the service is not running, the widget shows a black traffic light and a tap starts
 * the service. If it is running, the widget is repainted by the service's own reset, which is
 * reached either directly or through a message.
 */
package de.rentano.receiver;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import app.logging.LogFactory;
import app.logging.TaggedLogger;
import app.ipc.MessengerClient;
import app.ipc.ObjectBinder;
import app.util.DialogUtils;
import app.widget.WidgetClickUpdater;

import de.rentano.R;
import de.rentano.service.BluetoothStatus;
import de.rentano.service.NotifyingService;

/**
 * A widget to display and update the current state of the
 * Bluetooth service.
 */
public class WidgetProvider extends AppWidgetProvider {

    private final TaggedLogger logger = LogFactory
            .getObjectLogger(this);

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        logger.verboseMessage("onDeleted()");
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        logger.verboseMessage("onDisabled()");
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        logger.verboseMessage("onEnabled()");
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        logger.verboseMessage("onUpdate()");

        final Intent intent = new Intent(context, NotifyingService.class);
        // peekService only returns a binder for a service that is already running and bound; it
        // never starts it, so null means not running.
        final IBinder serviceBinder = peekService(context, intent);
        if (serviceBinder == null) {
            // update widget if the service is not running
            WidgetClickUpdater.setClickIntent(context,
                    WidgetProvider.class,
                    R.layout.widget,
                    R.id.trafficLightWidget,
                    R.drawable.traffic_light_black,
                    DialogUtils.createServicePendingIntent(context, 0, intent, 0));

        } else  if (serviceBinder instanceof ObjectBinder) {
            // An ObjectBinder exposes the service object itself, so reset() runs directly and
            // repaints the widget with the current state and a tap-to-stop intent.
            final ObjectBinder binder = (ObjectBinder) serviceBinder;
            ((BluetoothStatus) binder.getValue()).reset();
        } else {
            // Otherwise the request goes through a Messenger. Code 3 is the same code
            // NotifyingServiceClient.reset sends.
            MessengerClient.sendCode(new Messenger(serviceBinder), 3);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
