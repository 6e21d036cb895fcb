/*
 * Turns Bluetooth on with a timeout, tracks connected devices, and turns Bluetooth off again when
 * an alarm fires or a device disconnects while no other device is connected. enableBluetooth
 * records the timeout and holds a partial wake lock until onBluetoothEnabled. That callback arms
 * an elapsed-time alarm, whose broadcast comes back as onAction, and starts a
 * BondedProfileConnector that walks the headset and A2DP profiles trying to connect bonded
 * devices. connectedDevices is the shared state: a connection cancels the alarm, and
 * disableIfNoDevicesConnected turns the adapter off only when the set is empty.
 * onBluetoothDisabled then adds up the time spent enabled, clears the set and restarts location
 * updates.
 */
package de.rentano.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.format.DateUtils;

import bluetooth.util.BluetoothDeviceUtils;
import app.callback.ActionCallback;
import app.callback.BluetoothStateListener;
import app.logging.LogFactory;
import app.logging.TaggedLogger;
import app.receiver.BluetoothReceiver;
import app.receiver.DefaultActionReceiver;
import app.url.RawResourceUri;
import lib.core.ReflectionUtils;

import de.rentano.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BluetoothListener implements BluetoothStateListener, ActionCallback {

    /**
     * Package-private so that HeadsetDisconnector can show its toasts with the service.
     */
    final NotifyingService service;
    private DefaultActionReceiver alarmReceiver;
    public final BluetoothAdapter adapter;
    private BluetoothReceiver bluetoothReceiver;
    /**
     * Non-null exactly while an alarm is armed; startAlarm arms only when it is null, and
     * cancelAlarm clears it.
     */
    private PendingIntent alarmIntent;
    /**
     * Devices reported connected; onDeviceDisconnected empties it one device at a time, and
     * onBluetoothDisabled clears it all at once.
     */
    private final Set<BluetoothDevice> connectedDevices = new HashSet<BluetoothDevice>();
    private final BondedProfileConnector bondedConnector = new BondedProfileConnector();
    /**
     * Milliseconds, set only by a successful enableBluetooth and reset to 0 in
     * onBluetoothDisabled; 0 marks Bluetooth as turned on by someone else.
     */
    private long timeout;
    private PowerManager.WakeLock wakeLock;
    /**
     * Wall-clock time of the last enabled callback; 0 means no enable has been seen, so
     * onBluetoothDisabled adds nothing.
     */
    private long enabledSince;
    private long totalEnabledMillis;
    private final TaggedLogger logger = LogFactory.getObjectLogger(this);

    /**
     * The connectors walk this array in order through profileIndex, headset first and then A2DP.
     */
    private static final int[] profileTypes = new int[]{BluetoothProfile.HEADSET, BluetoothProfile.A2DP};

    public BluetoothListener(NotifyingService service) {
        this.service = service;
        adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Handle bluetooth on alarm.
     */
    @Override
    public void onAction() {
        logger.verboseMessage("onBluetoothOnAlarm()");
        // The alarm may fire after the adapter has already been turned off; in that case nothing
        // is done.
        if (adapter.isEnabled()) {
            // Disable, if no devices are connected
            disableIfNoDevicesConnected();
        }
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        logger.infoFormat("Disconnected from device {0}", BluetoothDeviceUtils.getDisplayName(device));
        releaseWakeLock();
        // Only this device is forgotten, so disableIfNoDevicesConnected below keeps Bluetooth on
        // while another device is still connected.
        connectedDevices.remove(device);
        // Should disable Bluetooth right away?
        if ((Boolean) service.lookup("KEY_DISABLE_BLUETOOTH_ON_HFP_DEVICE_DISCONNECTED") && BluetoothDeviceUtils.isHandsFreeDevice(device) ||
                (Boolean) service.lookup("KEY_DISABLE_BLUETOOTH_ON_HEADSET_DEVICE_DISCONNECTED") && BluetoothDeviceUtils.isHeadsetDevice(device) ||
                (Boolean) service.lookup("KEY_DISABLE_BLUETOOTH_ON_OTHER_DEVICES_DISCONNECTED") && !BluetoothDeviceUtils.isHandsFreeDevice(device) && !BluetoothDeviceUtils.isHeadsetDevice(device)) {
            // Reached when the preference for this device's kind is set; for example, a hands-free
            // device with the HFP preference on. A device that is neither hands-free nor headset
            // falls under the third preference.
            disableIfNoDevicesConnected();
        } else {
            // Otherwise the normal timeout alarm is armed; startAlarm does nothing while an alarm
            // is already armed.
            startAlarm();
        }
        service.notifyMessageWithSound("NOTIFICATION_CHANNEL_ID_BLUETOOTH_DISCONNECT", service.getString(R.string.NOTIFICATION_BLUETOOTH_DISCONNECTED,
                BluetoothDeviceUtils.getDisplayName(device)), (Uri) service.lookup("KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_DISCONNECT"));
        service.reset();
        service.listeners.onDeviceDisconnected(device);
    }

    /**
     * Handle bluetooth device connecting event.
     *
     * @param device      connecting device
     * @param profileName profile
     */
    @Override
    public void onConnecting(BluetoothDevice device, String profileName) {
        logger.verboseFormat("onConnecting({0})", BluetoothDeviceUtils.getDisplayName(device));
        // The profile name passed on comes from the bonded connector's current profile, not from
        // the profileName argument.
        service.listeners.onConnecting(device, BluetoothDeviceUtils.profileName(bondedConnector.profile));
    }

    /**
     * Enable bluetooth with the specified timeout.
     *
     * @param timeout Time the bluetooth adapter is enabled.
     * @return Was successful.
     */
    public boolean enableBluetooth(long timeout) {
        // Counts as success, without changing timeout, when the adapter is already on or Bluetooth
        // is vetoed; so an adapter the user turned on keeps timeout 0 and gets the preference
        // timeout later.
        boolean success = adapter.isEnabled() || service.checkBluetoothVeto();
        if (!success) {
            // The enable is asynchronous, so the true result only means it started; the adapter is
            // really on once onBluetoothEnabled runs.
            success = adapter.enable();
            if (success) {
                this.timeout = timeout;
                service.disableLocationUpdates();
                // Holds the device awake until onBluetoothEnabled releases the lock.
                acquireWakeLock();
                logger.debugFormat("Enabling bluetooth..., timeout: {0}", timeout / DateUtils.SECOND_IN_MILLIS);
            } else {
                logger.errorMessage("Error enabling bluetooth.");
            }
        }
        return success;
    }

    /**
     * Cancel alarm.
     */
    public void cancelAlarm() {
        if (alarmIntent != null) {
            // Rebuilds the broadcast intent with the same flags, so the intent passed to cancel
            // matches the armed one.
            createAlarmIntent();
            service.alarmManager.cancel(alarmIntent);
            alarmIntent = null;
            logger.debug("Bluetooth-on alarm off.");
        }
    }

    /**
     * Stop connecting to device.
     *
     * @param device Connecting device.
     */
    @Override
    public void onAbortConnecting(BluetoothDevice device) {
        logger.verboseFormat("onAbortConnecting({0})", BluetoothDeviceUtils.getDisplayName(device));
        service.listeners.onAbortConnecting(device);
        // An aborted attempt moves the bonded connector on to its next candidate device.
        bondedConnector.connectNextDevice();
    }

    /**
     * Handle connected device.
     *
     * @param device Connected device.
     */
    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        // Connection events that arrive while the adapter is off are ignored.
        if (adapter.isEnabled()) {
            logger.infoFormat("Connected to device {0}", BluetoothDeviceUtils.getDisplayName(device));
            connectedDevices.add(device);
            // A connected device ends the bonded connector's pass: its proxy is closed and the
            // wake lock is released.
            bondedConnector.disconnectProfile();
            // Cancel alarm
            cancelAlarm();
            // Disable location updates
            service.disableLocationUpdates();
            service.notifyMessageWithSound("NOTIFICATION_CHANNEL_ID_BLUETOOTH_CONNECT", service.getString(R.string.NOTIFICATION_BLUETOOTH_CONNECTED,
                    BluetoothDeviceUtils.getDisplayName(device)), (Uri) service.lookup("KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_CONNECT"));
            service.reset();
            service.listeners.onDeviceConnected(device);
        }
    }

    /**
     * Disable bluetooth if no devices are connected.
     */
    public boolean disableIfNoDevicesConnected() {
        // Returns true without turning anything off while any device is connected; for example,
        // with one device still in the set, Bluetooth stays on.
        return connectedDevices.isEmpty() ? forceDisableBluetooth() : true;
    }

    /**
     * Disconnect all profiles that are handled by the headset service.
     */
    public void disconnectAllHeadsetDevices() {
        logger.verboseMessage("disconnectAllHeadsetDevices()");
        ProfileConnector connector = new HeadsetDisconnector(this);
        // start only requests the first profile proxy; the devices are disconnected later, when
        // onServiceConnected calls tryConnect for each bonded headset device.
        connector.start();
        connector.disconnectProfile();
    }

    /**
     * Enable bluetooth using preferences timeout.
     *
     * @return Was successful.
     */
    public boolean enableWithTimeoutSetting() {
        // The preference value is in milliseconds and goes through the same veto and already-on
        // checks as any other enable.
        return enableBluetooth((Long) service.lookup("KEY_BLUETOOTH_ON_TIMEOUT"));
    }

    public void destroy() {
        logger.debug("Finalizing BluetoothListener.");
        releaseWakeLock();
        cancelAlarm();
        service.removeReceiverEntry(bluetoothReceiver);
        // The receivers are removed first, so the disable started below no longer reaches
        // onBluetoothDisabled.
        service.removeReceiverEntry(alarmReceiver);
        bluetoothReceiver = null;
        alarmReceiver = null;
        disableIfNoDevicesConnected();
        // No disabled callback arrives any more to release the wake lock that disabling takes.
        releaseWakeLock();
    }

    /**
     * Disable bluetooth.
     *
     * @return Was successful.
     */
    public boolean forceDisableBluetooth() {
        logger.verboseMessage("forceDisableBluetooth()");
        boolean success = true;
        if (adapter.isEnabled()) {
            // Disabling is asynchronous as well; the wake lock is kept until onBluetoothDisabled
            // or destroy releases it.
            success = adapter.disable();
            if (success) {
                acquireWakeLock();
            } else {
                logger.errorMessage("Error disabling bluetooth.");
            }
        }
        return success;
    }

    /**
     * Get total of enabled seconds.
     *
     * @return Total seconds enabled
     */
    public long getTotalEnabledSeconds() {
        // Integer division drops partial seconds; for example, 1999 ms gives 1.
        return totalEnabledMillis / DateUtils.SECOND_IN_MILLIS;
    }

    /**
     * Handle bluetooth enabled.
     */
    @Override
    public void onBluetoothEnabled() {
        logger.info("Bluetooth enabled.");
        enabledSince = System.currentTimeMillis();
        releaseWakeLock();
        service.disableLocationUpdates();
        // When timeout is still 0 here, the adapter was turned on elsewhere, and startAlarm uses
        // the preference timeout instead.
        startAlarm();
        service.reset();
        if (service.isSoundEnabled()) {
            service.notifyMessageWithSound("NOTIFICATION_CHANNEL_ID_BLUETOOTH_ON", service.getString(R.string.NOTIFICATION_BLUETOOTH_ENABLED),
                    RawResourceUri.build(service, R.raw.bluetooth_enabled));
        } else {
            service.notifyMessageOn("NOTIFICATION_CHANNEL_ID_BLUETOOTH_ON", service.getString(R.string.NOTIFICATION_BLUETOOTH_ENABLED));
        }
        // Begins the pass that connects bonded devices; it stops as soon as any device connects.
        bondedConnector.start();
        service.listeners.onBluetoothEnabled();
    }

    /**
     * @return First connected device.
     */
    public BluetoothDevice getFirstConnectedDevice() {
        // HashSet order is unspecified, so which device counts as first is arbitrary when several
        // are connected.
        return connectedDevices.isEmpty() ? null : connectedDevices.iterator().next();
    }

    /**
     * Initialize bluetooth listener.
     */
    public void initialize() {
        logger.debug("Initializing BluetoothListener.");
        createAlarmIntent();
        // Creating the intent and then cancelling it clears any alarm left from an earlier run and
        // leaves alarmIntent null, so startAlarm can arm a new one.
        cancelAlarm();
        bluetoothReceiver = new BluetoothReceiver(this);
        alarmReceiver = new DefaultActionReceiver(this);
        service.addReceiverEntry(bluetoothReceiver);
        service.addReceiverEntry(alarmReceiver);
        // Reports devices that are already connected through onDeviceConnected, so
        // connectedDevices starts out correct.
        new ConnectedProfileConnector().start();
    }

    /**
     * @return Has connected devices.
     */
    public boolean hasConnectedDevices() {
        return !connectedDevices.isEmpty();
    }

    /**
     * @return User or another app enabled Bluetooth.
     */
    public boolean isBluetoothEnabledByUser() {
        logger.verboseMessage("isBluetoothEnabledByUser()");
        // True whenever no enableBluetooth is in effect, including while the adapter is off.
        return timeout == 0;
    }

    /**
     * Release wake lock used for disabling/enabling bluetooth.
     */
    public void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
            logger.debug("Wake lock bluetooth released.");
        }
    }

    /**
     * Handle bluetooth disabled.
     */
    @Override
    public void onBluetoothDisabled() {
        if (enabledSince != 0) {
            // For example, enabled at 1000 ms and disabled at 61000 ms adds 60000 ms to the total.
            totalEnabledMillis += System.currentTimeMillis() - enabledSince;
        }
        logger.info("Bluetooth disabled.");
        bondedConnector.disconnectProfile();
        // Clearing the timeout makes the next enable by anyone else count as enabled by the user.
        timeout = 0;
        releaseWakeLock();
        cancelAlarm();
        service.radioCells.addPendingLocations();
        if (!connectedDevices.isEmpty()) {
            // Only one device is named in the notification, even when several were connected.
            BluetoothDevice device = connectedDevices.iterator().next();
            connectedDevices.clear();
            service.notifyMessageWithSound("NOTIFICATION_CHANNEL_ID_BLUETOOTH_DISCONNECT", service.getString(R.string.NOTIFICATION_BLUETOOTH_DISCONNECTED,
                    BluetoothDeviceUtils.getDisplayName(device)), (Uri) service.lookup("KEY_NOTIFICATION_SOUND_URI_BLUETOOTH_DISCONNECT"));
        }
        service.reset();
        service.notifyMessageOn("NOTIFICATION_CHANNEL_ID_BLUETOOTH_ON", service.getString(R.string.NOTIFICATION_BLUETOOTH_DISABLED));
        service.enableLocationUpdates();
        service.listeners.onBluetoothDisabled();
    }

    /**
     * Create alarm intent.
     */
    private void createAlarmIntent() {
        // ONE_SHOT makes the intent usable once; UPDATE_CURRENT keeps it matching the armed alarm
        // for cancelAlarm.
        alarmIntent = service.createBroadcastIntent(DefaultActionReceiver.class, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Acquire wake lock.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            wakeLock = service.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logger.getTag());
            wakeLock.acquire();
            logger.debug("Wake lock bluetooth acquired.");
        }
    }

    /**
     * Start alarm.
     */
    private void startAlarm() {
        if (alarmIntent == null) {
            // For example, after enableBluetooth(60000) the alarm fires 60 s from now; with
            // timeout 0 the preference value is used instead.
            long alarmTimeout = timeout;
            if (isBluetoothEnabledByUser()) {
                // Adjust timeout
                alarmTimeout = (Long) service.lookup("KEY_BLUETOOTH_ON_TIMEOUT");
                logger.debugFormat("Bluetooth was enabled by user or another app. Timer is set to {0} seconds.", alarmTimeout / DateUtils.SECOND_IN_MILLIS);
            }
            createAlarmIntent();
            // Elapsed realtime is not affected by wall-clock changes, and WAKEUP fires the alarm
            // even while the device sleeps.
            service.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + alarmTimeout, alarmIntent);
            logger.debugFormat("Bluetooth-on alarm on: {0}", (alarmTimeout / DateUtils.SECOND_IN_MILLIS));
        }
    }

    /**
     * Listener for bluetooth regarding the bonded devices.
     *
     * @see ConnectedProfileConnector
     */
    private class BondedProfileConnector extends ProfileConnector {

        protected boolean tryConnect(BluetoothDevice device) {
            // A successful connect returns true, which stops the device loop, so at most one
            // bonded device is connected per pass.
            return connectDevice(device);
        }

        /**
         * Create device iterator for the currently processed profile.
         *
         * @return Device iterator
         * @see HeadsetDisconnector
         */
        protected Iterator<BluetoothDevice> createDeviceIterator() {
            // Copied so that iterator.remove can drop the devices that do not support the current
            // profile.
            Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
            // Get devices that are supported by the current profile
            for (Iterator<BluetoothDevice> iterator = devices.iterator(); iterator.hasNext(); ) {
                BluetoothDevice device = iterator.next();
                if (!BluetoothDeviceUtils.isProfileDevice(device, profile)) {
                    iterator.remove();
                    logger.debugFormat("{0}, {1} unsupported by {2}", BluetoothDeviceUtils.getDisplayName(device), BluetoothDeviceUtils.deviceClassName(device),
                            BluetoothDeviceUtils.profileName(profile));
                }
            }
            return devices.iterator();
        }

        /**
         * Connect next bonded device.
         */
        @Override
        public void connectNextDevice() {
            // While any device of this profile is still connecting, nothing is done;
            // onDeviceConnected or onAbortConnecting resumes the pass.
            List<BluetoothDevice> devices = profileProxy == null ? null : profileProxy.getDevicesMatchingConnectionStates(new int[]{(android.bluetooth.BluetoothProfile.STATE_CONNECTING)});
            if (devices == null || devices.isEmpty()) {
                // The loop also stops once any device is connected, even one that was not
                // connected by this pass.
                while (profileProxy != null && !hasConnectedDevices() && deviceIterator.hasNext()) {
                    if (tryConnect(deviceIterator.next())) {
                        return;
                    }
                }
                // With no device left to try, the proxy is closed and the pass moves on to the
                // next profile.
                disconnectProfile();
                connectNextProfile();
            }
        }

        /**
         * Connect to the next profile that is supported by the Bluetooth adapter
         * and enabled for forced connecting.
         */
        @Override
        protected void connectNextProfile() {
            // For example, with profileIndex -1 the headset profile (index 0) is tried and then
            // A2DP (index 1); a profile whose force-connect preference is off is skipped.
            while (adapter.isEnabled() && !hasConnectedDevices() && profileIndex < profileTypes.length - 1) {
                int profile = profileTypes[++profileIndex];
                if (profile == android.bluetooth.BluetoothProfile.HEADSET && (Boolean) service.lookup("KEY_FORCE_CONNECT_BLUETOOTH_TO_HFP_DEVICES") ||
                        profile == BluetoothProfile.A2DP && (Boolean) service.lookup("KEY_FORCE_CONNECT_BLUETOOTH_TO_HEADSET_DEVICES")) {
                    acquireWakeLock();
                    // A true result only means the proxy was requested; processing continues in
                    // onServiceConnected, so the loop returns.
                    if (adapter.getProfileProxy(service, this, profile)) {
                        return;
                    }
                }
            }
        }

        /**
         * Prepare profile and connect first bonded device.
         *
         * @param profile      Currently processed profile
         * @param profileProxy Profile proxy
         */
        @Override
        public void onServiceConnected(int profile, BluetoothProfile profileProxy) {
            logger.debugFormat("Processing profile {0}", BluetoothDeviceUtils.profileName(profile));
            this.profile = profile;
            this.profileProxy = profileProxy;
            // Once a device is connected, the profile is closed without trying any bonded devices.
            if (hasConnectedDevices()) {
                disconnectProfile();
            } else {
                deviceIterator = createDeviceIterator();
                connectNextDevice();
            }
        }
    }

    /**
     * ConnectionListener for connected devices.
     */
    private class ConnectedProfileConnector extends ProfileConnector {

        protected boolean tryConnect(BluetoothDevice device) {
            // Each device already connected is reported as a connection. Returning false goes on
            // with the next device, and then with the next profile.
            onDeviceConnected(device);
            return false;
        }

        /**
         * Get connected devices for the currently processed profile.
         *
         * @return Device iterator
         */
        protected Iterator<BluetoothDevice> createDeviceIterator() {
            // Lists the devices the proxy already reports as connected for the current profile.
            return profileProxy.getConnectedDevices().iterator();
        }

        @Override
        protected void resetProfileIndex() {
            super.resetProfileIndex();
            // Should we disable Bluetooth right away?
            if (service.isBluetoothVetoed(false)) {
                disableIfNoDevicesConnected();
            }
        }

        @Override
        public void connectNextDevice() {
            List<BluetoothDevice> devices = profileProxy == null ? null : profileProxy.getDevicesMatchingConnectionStates(new int[]{(android.bluetooth.BluetoothProfile.STATE_CONNECTING)});
            if (devices == null || devices.isEmpty()) {
                // Unlike the bonded connector, this pass does not stop at the first connected
                // device, because each one must be reported.
                while (profileProxy != null && deviceIterator.hasNext()) {
                    if (tryConnect(deviceIterator.next())) {
                        return;
                    }
                }
                disconnectProfile();
                connectNextProfile();
            }
        }
    }

    /**
     * Superclass for processing profiles and their connected/bonded devices.
     */
    abstract class ProfileConnector implements BluetoothProfile.ServiceListener {

        /**
         * The proxy of the profile now being processed; null between profiles, which stops the
         * device loops.
         */
        protected BluetoothProfile profileProxy;
        protected int profile;
        protected Iterator<BluetoothDevice> deviceIterator;
        /**
         * MAX_VALUE means idle: connectNextProfile does nothing until start sets the index to -1.
         */
        protected int profileIndex = Integer.MAX_VALUE;

        /**
         * Disconnect profile.
         */
        public void disconnectProfile() {
            if (profileProxy != null) {
                adapter.closeProfileProxy(profile, profileProxy);
                // Called directly so that the proxy state is cleared and the profile index checked
                // right away.
                onServiceDisconnected(profile);
            }
            // Released even when no proxy was open, which also ends the wake lock taken when the
            // proxy was requested.
            releaseWakeLock();
        }

        /**
         * Connect device to the currently processed profile.
         *
         * @param device Device to connect
         * @return Was successful
         */
        protected boolean connectDevice(BluetoothDevice device) {
            boolean success = false;
            if (profileProxy != null) {
                // The connect method is found by name on the proxy's class and called through
                // reflection; its result is taken as a Boolean.
                success = (Boolean) ReflectionUtils.invokeMethod(ReflectionUtils.findMethod(profileProxy.getClass(), "connect"), profileProxy, device);
                if (success) {
                    logger.infoFormat("Device {0} connected to profile {1}", BluetoothDeviceUtils.getDisplayName(device), BluetoothDeviceUtils.profileName(profile));
                }
            }
            return success;
        }

        /**
         * @return Device iterator
         */
        protected abstract Iterator<BluetoothDevice> createDeviceIterator();

        /**
         * Disconnect device to the currently processed profile.
         *
         * @param device Device to disconnect
         * @return Was successful
         */
        protected boolean disconnectDevice(BluetoothDevice device) {
            boolean success = false;
            if (profileProxy != null) {
                // The same lookup by reflection as connectDevice, with the method name
                // "disconnect".
                success = (Boolean) ReflectionUtils.invokeMethod(ReflectionUtils.findMethod(profileProxy.getClass(), "disconnect"), profileProxy, device);
                if (success) {
                    logger.infoFormat("Device {0} disonnected from profile {1}", BluetoothDeviceUtils.getDisplayName(device),
                            BluetoothDeviceUtils.profileName(profile));
                }
            }
            return success;
        }

        /**
         * Reset profile iterator.
         */
        protected void resetProfileIndex() {
            profileIndex = Integer.MAX_VALUE;
        }

        /**
         * @param device Device to connect
         * @return Should stop processing further devices
         */
        protected abstract boolean tryConnect(BluetoothDevice device);

        /**
         * Connect next device.
         */
        public void connectNextDevice() {
            while (profileProxy != null && deviceIterator.hasNext()) {
                // The loop stops when tryConnect returns true or when the proxy is cleared, for
                // example by disconnectProfile.
                if (tryConnect(deviceIterator.next())) {
                    return;
                }
            }
            disconnectProfile();
            connectNextProfile();
        }

        /**
         * Connect to the next profile that is supported by the Bluetooth adapter.
         */
        protected void connectNextProfile() {
            // Advances through profileTypes until a proxy request is accepted, the adapter turns
            // off, or the last profile has been tried.
            while (adapter.isEnabled() && profileIndex < profileTypes.length - 1) {
                int profile = profileTypes[++profileIndex];
                // The lock keeps the device awake until the proxy arrives; a later
                // disconnectProfile releases it.
                acquireWakeLock();
                if (adapter.getProfileProxy(service, this, profile)) {
                    return;
                }
            }
        }

        /**
         * Process available profiles one by one.
         */
        public void start() {
            // Setting the index to -1 makes the next profile index 0, so every pass starts with
            // the first profile.
            profileIndex = -1;
            connectNextProfile();
        }

        /**
         * Process connected devices for the currently processed profile.
         *
         * @param profile      Currently processed profile
         * @param profileProxy Profile proxy
         */
        @Override
        public void onServiceConnected(int profile, BluetoothProfile profileProxy) {
            logger.debugFormat("Processing profile {0}", BluetoothDeviceUtils.profileName(profile));
            this.profile = profile;
            this.profileProxy = profileProxy;
            // The iterator is rebuilt for each profile, because each profile supports different
            // devices.
            deviceIterator = createDeviceIterator();
            connectNextDevice();
        }

        /**
         * Process next profile.
         *
         * @param profile Currently processed profile
         */
        @Override
        public void onServiceDisconnected(int profile) {
            logger.debugFormat("Profile {0} processed.", BluetoothDeviceUtils.profileName(profile));
            this.profile = 0;
            profileProxy = null;
            deviceIterator = null;
            // After the last profile is processed, the index goes back to idle, so a later
            // connectNextProfile does nothing until start runs again.
            if (profileIndex >= profileTypes.length - 1) {
                resetProfileIndex();
            }
        }
    }
}
