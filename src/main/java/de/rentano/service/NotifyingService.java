/*
 * Foreground service that owns a set of monitors (Bluetooth, dock, headset, location, power, radio
 * cells, telephony, Wi-Fi, alarms), starts them in onStartWork and releases them in onStopWork.
 * Monitor events reach registered ServiceListeners through ListenerBroadcaster. Every notify
 * method ends in showNotification, which reuses one notification id and delays updates that follow
 * too closely. The service also keeps a bounded, timestamped message history and keeps the
 * widget's traffic light and tap action in step with its state. Changes to the icon and
 * history-size settings are applied while it runs via onPreferenceChanged.
 */
package de.rentano.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;

import de.rentano.CarRentaNo;
import de.rentano.R;
import de.rentano.activity.MainActivity;
import de.rentano.control.BluetoothSettings;
import de.rentano.receiver.WidgetProvider;
import de.rennovan.android.app.BaseReceiver;
import de.rennovan.android.app.BaseService;
import de.rennovan.android.app.NotificationHelper;
import de.rennovan.android.app.NotificationSpec;
import de.rennovan.android.app.ReceiverAction;
import de.rennovan.android.app.binding.Ignored;
import de.rennovan.android.app.binding.ViewField;
import app.cell.CellGroup;
import app.cell.CellInfo;
import app.prefs.PreferenceStore;
import app.prefs.ProfileListener;
import app.util.DialogUtils;
import app.widget.WidgetClickUpdater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Foreground service implementing {@link BluetoothStatus}.
 */
public class NotifyingService extends BaseService implements
        BluetoothStatus<ServiceListener>, ProfileListener {

    /**
     * The action of the broadcast that stops the service.
     */
    public static final String STOP_SERVICE_ACTION = NotifyingService.class
            .getName() + ".STOP_SERVICE";

    /**
     * Reference to the {@link CarRentaNo} instance.
     */
    @ViewField
    CarRentaNo application;

    /**
     * Reference to the {@link AlarmManager}.
     */
    @Ignored
    AlarmManager alarmManager;

    /**
     * Reference to the {@link ConnectivityManager}.
     */
    @Ignored
    ConnectivityManager connectivityManager;

    /**
     * Reference to the {@link PowerManager}.
     */
    @Ignored
    PowerManager powerManager;

    /**
     * Reference to the {@link TelephonyManager}.
     */
    @Ignored
    TelephonyManager telephonyManager;

    /**
     * Reference to the {@link WifiManager}.
     */
    @Ignored
    WifiManager wifiManager;

    @Ignored
    LocationManager locationManager;

    /**
     * Broadcasts events to the registered listeners.
     */
    final ListenerBroadcaster listeners = new ListenerBroadcaster(this);

    /**
     * Recent notification messages, newest first.
     */
    private final List<String> notificationHistory = new ArrayList<String>();

    /**
     * Used to post delayed notifications.
     */
    protected final Handler handler = new Handler();

    /**
     * Delayed notifications that have not been posted yet.
     */
    private final Collection<Runnable> pendingRunnables = Collections.synchronizedCollection(new ArrayList<Runnable>());

    /**
     * Each monitor is given this service and follows its lifecycle: initialised or registered in
     * onStartWork and destroyed or released in onStopWork.
     */
    final AlarmListener shutdownAlarm = new AlarmListener(this);

    final BluetoothListener bluetooth = new BluetoothListener(this);

    final DockListener dock = new DockListener(this);

    final FullHourAlarmListener fullHourAlarm = new FullHourAlarmListener(this);

    final HeadsetListener headset = new HeadsetListener(this);

    final PlatformLocationListener platformLocation = new PlatformLocationListener(this);

    final FusedLocationListener fusedLocation = new FusedLocationListener(this);

    final ActivityRecognitionListener activityRecognition = new ActivityRecognitionListener(this);

    final PowerListener power = new PowerListener(this);

    final RadioCellListener radioCells = new RadioCellListener(this);

    final StandByAlarmListener standByAlarm = new StandByAlarmListener(this);

    final TelephonyListener telephony = new TelephonyListener(this);

    final WifiListener wifi = new WifiListener(this);

    @Override
    public void addListener(ServiceListener listener) {
        log.verboseFormat("registerListener({0})", listener);

        listeners.addListener(listener);
        // onStartup is called right after registration, and removeListener calls onShutdown right
        // after removal, so each listener sees a matching pair.
        listener.onStartup();
    }

    /**
     * Restarts the shutdown alarm.
     */
    @Override
    public void disconnect() {
        // Cancels and then starts the shutdown alarm, the same pair of calls TimerListActivity
        // makes after saving a schedule.
        final BluetoothSettings settings = getController();

        settings.cancelShutdownAlarm(this);
        settings.startShutdownAlarm(this);
    }

    /**
     * Disables the location related monitors.
     */
    public void disableLocationUpdates() {
        log.verboseMessage("disableLocationUpdates()");
        // These four calls mirror enableLocationUpdates one for one.
        activityRecognition.disableRecognition();
        fusedLocation.disableLocationUpdates();
        platformLocation.disableLocationUpdates();
        radioCells.disableCellUpdates();
    }

    /**
     * Enables the location related monitors.
     */
    public void enableLocationUpdates() {
        log.verboseMessage("enableLocationUpdates()");
        activityRecognition.enableRecognition();
        fusedLocation.enableLocationUpdates();
        platformLocation.enableLocationUpdates();
        radioCells.enableCellUpdates();
    }

    /**
     * Creates a broadcast intent for the given receiver class.
     */
    protected PendingIntent createBroadcastIntent(
            final Class<? extends BroadcastReceiver> receiver, final int flags) {

        // The request code is always 0 and the action is the receiver's class name. By
        // PendingIntent matching, repeated calls for the same receiver therefore refer to one
        // PendingIntent, and the flags decide how an existing one is treated.
        return PendingIntent.getBroadcast(this, 0, new Intent(
                receiver.getName()), flags);
    }

    protected void showActionRequiredNotification(final Intent notificationIntent,
            final CharSequence message) {

        // Falls back to the application icon when the resolved icon id is 0; such notifications
        // use maximum priority.
        final int icon = getNotificationIcon();
        final NotificationSpec notification = createNotification("NOTIFICATION_CHANNEL_ID_ACTION_REQUIRED",
                R.string.service_name, notificationIntent,
                R.string.app_name, icon == 0 ? R.drawable.icon : icon, message, null,
                Notification.PRIORITY_MAX, 0);

        NotificationHelper.sendNotification(this, notificationId, notification, true);
    }

    private void showNotification(final String notificationChannelId, final CharSequence tickerText, final Uri notificationSound,
            final Intent notificationIntent) {

        log.debug(tickerText.toString());

        // Without an explicit intent, tapping the notification opens MainActivity.
        final Intent contentIntent = notificationIntent == null
                ? new Intent(this, MainActivity.class) : notificationIntent;

        final int priority;
        // Only the Bluetooth connect and disconnect channels get high priority; every other
        // channel gets low priority.
        if ("NOTIFICATION_CHANNEL_ID_BLUETOOTH_CONNECT".equals(notificationChannelId) ||
                "NOTIFICATION_CHANNEL_ID_BLUETOOTH_DISCONNECT".equals(notificationChannelId)) {
            priority = Notification.PRIORITY_HIGH;
        } else {
            priority = Notification.PRIORITY_LOW;
        }

        final NotificationSpec existingNotification = getNotification();

        // a notification posted less than a second ago is replaced with a delay
        if (existingNotification != null && existingNotification.notification != null &&
                System.currentTimeMillis() - existingNotification.notification.when < 1000) {

            final Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    // The runnable removes itself from pendingRunnables, so onStopWork only
                    // cancels runnables that have not yet run. The icon is resolved when the
                    // runnable runs, not when it was queued.
                    pendingRunnables.remove(this);
                    final NotificationSpec notification = createNotification(notificationChannelId, R.string.service_name,
                            contentIntent,
                            R.string.app_name, getNotificationIcon(), tickerText, notificationSound, priority, 0);

                    NotificationHelper.sendNotification(NotifyingService.this, notificationId, notification, false);
                }

            };
            pendingRunnables.add(runnable);
            handler.postDelayed(runnable, 3000L);

        } else {
            final NotificationSpec notification = createNotification(notificationChannelId, R.string.service_name,
                    contentIntent,
                    R.string.app_name, getNotificationIcon(), tickerText, notificationSound, priority, 0);

            NotificationHelper.sendNotification(this, notificationId, notification, false);
        }
    }

    public String getPhoneStatePermission() {
        return application.getPhoneStatePermission();
    }

    @Override
    public List<CellGroup> getDeviceHistory() {
        return radioCells.getCurrentLocations();
    }

    @Override
    public List<String> getNames() {
        return notificationHistory;
    }

    public boolean checkBluetoothVeto() {
        return isBluetoothVetoed(true);
    }

    public String getLocationPermission() {
        return application.getLocationPermission();
    }

    public String getLocationProvider() {
        return application.getLocationProvider();
    }

    protected int getNotificationIcon() {
        // Setting value 1 selects the traffic-light icons; any other value gives the battery icon.
        int notificationIcon = (Integer) lookup("KEY_NOTIFICATION_ICON");

        if (notificationIcon == 1) {
            notificationIcon = getTrafficLightNotificationIcon();
        } else {
            notificationIcon = R.drawable.ic_stat_notify_battery_weiss;
        }
        return notificationIcon;
    }

    protected int getTrafficLightNotificationIcon() {
        int notificationIcon;
        // Connected devices win even before the adapter check: green, then yellow/black if the
        // adapter is on, else red.
        if (bluetooth.hasConnectedDevices()) {
            notificationIcon = R.drawable.ic_stat_notify_traffic_light_green_weiss;
        } else if (bluetooth.adapter.isEnabled()) {
            notificationIcon = R.drawable.ic_stat_notify_traffic_light_black_yellow_weiss;
        } else {
            notificationIcon = R.drawable.ic_stat_notify_traffic_light_red_weiss;
        }
        return notificationIcon;
    }

    /**
     * Returns the traffic light drawable for the current Bluetooth state.
     */
    @Override
    public int getState() {
        // Unlike the notification icon, the adapter check comes first here: a disabled adapter
        // gives red even with devices listed as connected.
        return bluetooth.adapter.isEnabled() ? (bluetooth
                .hasConnectedDevices() ? R.drawable.traffic_light_green
                : R.drawable.traffic_light_yellow)
                : R.drawable.traffic_light_red;
    }

    @Override
    public long getInterval() {
        return bluetooth.getTotalEnabledSeconds();
    }

    public boolean isBluetoothVetoed(final boolean requireEnabled) {
        log.verboseMessage("isBluetoothVetoed(" + requireEnabled + ")");
        // && binds tighter than ||, so this is (requireEnabled and adapter on) or dock veto or
        // power veto or Wi-Fi veto.
        final boolean result = requireEnabled && bluetooth.adapter.isEnabled()
                || dock.isBluetoothVetoed()
                || power.isBluetoothVetoed()
                || wifi.isVetoedByWifi();

        // A veto only stands while the adapter is off or Bluetooth was not switched on by the
        // user. For example, with the adapter on and the user having enabled it, the result is
        // false even if dock, power or Wi-Fi vetoes.
        return result && (!bluetooth.adapter.isEnabled() || !bluetooth.isBluetoothEnabledByUser());
    }

    @Override
    public void removeListener(ServiceListener listener) {
        log.verboseFormat("unregisterListener({0})", listener);
        listeners.removeListener(listener);
        listener.onShutdown();
    }

    /**
     * Adds a message to the history. The maximum number of entries is retrieved
     * from the settings.
     *
     * @param message
     *            the new message.
     */
    void addNotificationHistory(String message) {
        // A maximum of 0 or less adds nothing and leaves the existing entries in place.
        final int maxNotificationHistorySize = (Integer) lookup("KEY_MAX_NOTIFICATION_HISTORY_SIZE");

        if (maxNotificationHistorySize > 0) {

            if (notificationHistory.size() >= maxNotificationHistorySize) {
                // The oldest entry sits at the end, so a full history drops it before the new one
                // goes in at index 0. With a maximum of 3 and [c, b, a], adding d gives [d, c, b].
                notificationHistory.remove(notificationHistory.size() - 1);
            }

            // Prefixed with hour:minute:second and day.month.two-digit year; the format's trailing
            // space plus the added one leave two spaces before the message.
            final String currentTime = DateFormat.format("kk:mm:ss, dd.MM.yy ",
                            System.currentTimeMillis()).toString();

            message = currentTime + " " + message;
            notificationHistory.add(0, message);
        }
    }

    /**
     * Updates the widget with the current state.
     */
    @Override
    public void reset() {
        // While the service runs, a tap on the widget broadcasts STOP_SERVICE_ACTION, which the
        // StopServiceAction registered in onPrepare turns into stopSelf.
        updateWidget(PendingIntent.getBroadcast(getApplicationContext(), 0,
                new Intent(STOP_SERVICE_ACTION), 0), getState());
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return bluetooth.getFirstConnectedDevice();
    }

    @Override
    public List<CellInfo> getDevices() {
        return radioCells.getCellHistory();
    }

    public void notifyMessage(final CharSequence message) {
        notifyMessageWithIntent(message, null);
    }

    public void notifyMessageWithIntent(CharSequence message, Intent intent) {
        // Messages without a channel go to the miscellaneous channel; every notify method ends in
        // showNotification.
        notifyMessageWithIntentOn("NOTIFICATION_CHANNEL_ID_MISCELLANEOUS", message, intent);
    }

    public void notifyMessageOn(String notificationChannelId, final CharSequence message) {
        notifyMessageWithIntentOn(notificationChannelId, message, (Intent) null);
    }

    public void notifyMessageWithIntentOn(String notificationChannelId,
            final CharSequence message, final Intent notificationIntent) {

        showNotification(notificationChannelId, message, null, notificationIntent);
    }

    public boolean isSoundEnabled() {
        return (Boolean) lookup("KEY_NOTIFICATION_SOUND");
    }

    public void notifyMessageWithSound(String notificationChannelId, CharSequence message, Uri notificationSound) {
        // The sound is dropped when the notification-sound setting is off, and the message is
        // still shown.
        if (! (Boolean) lookup("KEY_NOTIFICATION_SOUND")) {
            notificationSound = null;
        }

        showNotification(notificationChannelId, message, notificationSound, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.verboseMessage("onStartCommand()");

        // The base class handles the start first. The intent may be null, so it is checked before
        // the boot flag is read.
        final int result = super.onStartCommand(intent, flags, startId);

        // stop again if started at boot time while this is disabled
        if (intent != null && intent.getBooleanExtra("PARAM_STARTED_FROM_BOOT_RECEIVER", false)
                && !(Boolean) lookup("KEY_START_SERVICE_AT_BOOT_TIME")) {
            stopSelf();
        }

        return result;
    }

    @Override
    protected void onPrepare() {
        // Registers the handler for the stop broadcast that the widget's click intent from reset()
        // sends.
        addReceiverEntry(new StopServiceAction());
    }

    @Override
    protected void onStartWork() {
        log.info(getString(R.string.SERVICE_STARTED));

        setMessengerHandler(new ServiceHandler(this));

        final NotificationSpec notification = createNotification("NOTIFICATION_CHANNEL_ID_MISCELLANEOUS",
                R.string.service_name,
                new Intent(this, MainActivity.class), R.string.app_name,
                getNotificationIcon(), getString(R.string.NOTIFICATION_SERVICE_STARTED),
                null, Notification.PRIORITY_LOW,
                Notification.FLAG_FOREGROUND_SERVICE);

        // The service is put in the foreground with its first notification before any monitor is
        // started.
        startForeground(R.string.service_name, notification.build(this));

        notifyMessage(getString(R.string.NOTIFICATION_SERVICE_STARTED));

        standByAlarm.initialize();
        shutdownAlarm.start();
        bluetooth.initialize();
        dock.register();
        fullHourAlarm.register();
        headset.register();

        platformLocation.register();
        fusedLocation.register();
        activityRecognition.initialize();

        power.initialize();
        radioCells.initialize();
        telephony.initialize();
        wifi.initialize();

        // Registers for preference changes, which are handled in onPreferenceChanged.
        application.registerListener(this);

        // Only when the adapter is off at startup: Bluetooth is switched on if the setting asks
        // for it, and location updates are enabled otherwise. An adapter that is already on
        // triggers neither.
        if (!bluetooth.adapter.isEnabled()) {
            if (((Boolean) lookup("KEY_BLUETOOTH_ON_AT_SERVICE_STARTUP"))) {
                bluetooth.enableWithTimeoutSetting();
            } else {
                enableLocationUpdates();
            }
        }

        // Paints the widget with the current state and the tap-to-stop intent.
        reset();
    }

    @Override
    protected void onStopWork() {
        log.info(getString(R.string.SERVICE_STOPPED));

        // Preference callbacks are removed first, so none run while the monitors are torn down.
        application.unregisterListener(this);

        shutdownAlarm.stop();

        bluetooth.destroy();
        dock.release();

        fullHourAlarm.release();
        headset.release();

        platformLocation.release();
        fusedLocation.release();
        activityRecognition.destroy();

        power.dispose();
        radioCells.destroy();
        telephony.destroy();
        wifi.destroy();
        standByAlarm.destroy();

        // false keeps the notification when leaving the foreground; cancelNotification below then
        // removes it explicitly.
        stopForeground(false);

        // Back to a black light, and a tap now starts the service again.
        updateWidget(DialogUtils.createServicePendingIntent(getApplicationContext(), 0,
                new Intent(getApplicationContext(), NotifyingService.class),
                0), R.drawable.traffic_light_black);

        cancelNotification();

        // Drops delayed notifications that have not been posted yet, so none appears after the
        // service stops.
        for (Runnable runnable : pendingRunnables) {
            handler.removeCallbacks(runnable);
        }
    }

    @Override
    public void onPreferenceChanged(PreferenceStore store, String key, Object oldStoredValue, Object newValue) {
        if ("KEY_NOTIFICATION_ICON".equals(key)) {
            final NotificationSpec notification = getNotification();

            if (notification != null && notification.notification != null) {
                // Reposts the current ticker text so the new icon setting takes effect at once.
                notifyMessage(notification.notification.tickerText);
            }

            log.debugFormat("{0} handled by {1}", key,
                    NotifyingService.class.getSimpleName());
        } else if ("KEY_MAX_NOTIFICATION_HISTORY_SIZE"
                .equals(key) && notificationHistory.size() > 0) {

            final int maxSize = (Integer) lookup("KEY_MAX_NOTIFICATION_HISTORY_SIZE");
            int oldValue = notificationHistory.size();
            // Trims from the end, where the oldest entries are. For example, size 5 and a new
            // maximum of 2 removes indices 4, 3 and 2. A maximum of 0 empties the history.
            while (maxSize < oldValue) {
                notificationHistory.remove(--oldValue);
            }
        }
    }

    private void updateWidget(final PendingIntent clickIntent, final int trafficLightResourceId) {
        WidgetClickUpdater.setClickIntent(getApplicationContext(),
               WidgetProvider.class, R.layout.widget,
                R.id.trafficLightWidget,
                trafficLightResourceId,
                clickIntent);
    }

    /**
     * Receiver bound to this service instance; STOP_SERVICE_ACTION makes the enclosing service
     * call stopSelf.
     */
    private class StopServiceAction extends BaseReceiver {

        private StopServiceAction() {
            register(new ReceiverAction(STOP_SERVICE_ACTION) {

                @Override
                protected void handle(Context context, Intent intent) {
                    stopSelf();
                }
            });
        }
    }
}
