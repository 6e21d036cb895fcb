/*
 * Checks NotifyingService's lifecycle: foreground start, stopping on its broadcast, registering
 * receivers on start and releasing them on destroy, and boot start in both settings. It also
 * covers history trimming, the notification icon setting and the home screen widget. Widget
 * updates pass through the WidgetHost shadow, which @Config installs for every test in the class.
 */
package de.rentano.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RemoteViews;

import de.rentano.Host;
import de.rentano.R;
import de.rentano.receiver.WidgetProvider;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceTest.WidgetHost.class)
public class ServiceTest {

    /** Robolectric's widget host lacks the update by provider that the app uses; this adds it. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Looks up the provider's widget ids and passes the views to the per-id overload, so each
         * widget of that provider gets them.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.phone("0");
    }

    @Test
    public void startsInForegroundAndStopsOnItsBroadcast() {
        NotifyingService service = Host.startService(null).get();
        assertEquals("Service started.", shadowOf(service).getLastForegroundNotification().tickerText.toString());

        Host.broadcast(new Intent(NotifyingService.STOP_SERVICE_ACTION));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void monitorsRegisterOnStartAndAreReleasedOnStop() {
        // Counts receivers before start: start adds at least 12, and destroy must bring the count
        // back exactly, so each receiver registered on start is released.
        int before = shadowOf(app).getRegisteredReceivers().size();
        ServiceController<NotifyingService> service = Host.startService(null);
        assertTrue(shadowOf(app).getRegisteredReceivers().size() >= before + 12);
        service.destroy();
        assertEquals(before, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void bootStartStopsAgainWhenBootStartIsOff() {
        // With boot start off, a start marked as coming from the boot receiver ends with the
        // service stopping itself.
        Host.setting("KEY_START_SERVICE_AT_BOOT_TIME", false);
        Intent boot = new Intent(app, NotifyingService.class).putExtra("PARAM_STARTED_FROM_BOOT_RECEIVER", true);
        assertTrue(shadowOf(Host.startService(boot).get()).isStoppedBySelf());
    }

    @Test
    public void bootReceiverStartsServiceWhenBootStartIsOn() {
        // Default settings: the boot broadcast starts the service with the boot flag set, and no
        // service is created here.
        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotifyingService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("PARAM_STARTED_FROM_BOOT_RECEIVER", false));
    }

    @Test
    public void historyKeepsNewestEntriesUpToItsSize() {
        // Size 2 with three events (desk dock, undock, power) keeps only the last two, newest
        // first: onPowerOn, then onDockOff.
        Host.setting("KEY_MAX_NOTIFICATION_HISTORY_SIZE", 2);
        NotifyingService service = Host.startService(null).get();
        Host.broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK));
        Host.broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
        Host.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));

        List<String> names = service.getNames();
        assertEquals(2, names.size());
        assertTrue(names.get(0).endsWith("onPowerOn()"));
        assertTrue(names.get(1).endsWith("onDockOff()"));
    }

    @Test
    public void notificationIconFollowsTheSetting() {
        NotifyingService service = Host.startService(null).get();
        // The setting is read on each call: the default is the battery icon, and "1" switches to
        // the red traffic light without a restart.
        assertEquals(R.drawable.ic_stat_notify_battery_weiss, service.getNotificationIcon());
        Host.setting("KEY_NOTIFICATION_ICON", "1");
        assertEquals(R.drawable.ic_stat_notify_traffic_light_red_weiss, service.getNotificationIcon());
    }

    @Test
    public void widgetStartsTheServiceAndThenStopsIt() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        // With no service running, the widget shows the black light.
        assertEquals(R.drawable.traffic_light_black, light(widgets, id));
        // The launcher sends the widget's click intent: without a service it starts one.
        PendingIntent.getForegroundService(app, 0, new Intent(app, NotifyingService.class), PendingIntent.FLAG_NO_CREATE).send();
        assertEquals(NotifyingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A running service pushes the red light to the widget through WidgetHost.
        NotifyingService service = Host.startService(null).get();
        assertEquals(R.drawable.traffic_light_red, light(widgets, id));
        // Again finds the existing stop intent; the main looper is idled so the broadcast is
        // delivered before the check.
        PendingIntent.getBroadcast(app, 0, new Intent(NotifyingService.STOP_SERVICE_ACTION), PendingIntent.FLAG_NO_CREATE).send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Returns the resource id the widget's traffic light drawable was created from, for comparison
     * with R.drawable values.
     */
    private static int light(ShadowAppWidgetManager widgets, int id) {
        ImageView light = widgets.getViewFor(id).findViewById(R.id.trafficLightWidget);
        return shadowOf(light.getDrawable()).getCreatedFromResId();
    }
}
