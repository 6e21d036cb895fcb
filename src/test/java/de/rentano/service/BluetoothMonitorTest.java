/*
 * Tests the Bluetooth monitoring inside NotifyingService. Each test starts the service, feeds it
 * system broadcasts through Host.broadcast (adapter state, connection state with a shadowed
 * device, dock events) and checks the shadow adapter, the AlarmManager shadow and the posted
 * notifications. A trigger turns Bluetooth on and schedules an alarm that turns it off if nothing
 * connects; a connection posts a notice and cancels that alarm; a disconnect either turns
 * Bluetooth off or re-arms the alarm, depending on the device class and on whether another device
 * is still connected.
 */
package de.rentano.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import de.rentano.Host;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothMonitorTest {
    private Application app;
    private BluetoothAdapter adapter;
    /**
     * Kept so tests can read the service's current device and its enabled time.
     */
    private NotifyingService service;

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // No location trigger, so no location notice stands in front of the Bluetooth ones.
        Host.phone("0");
        service = Host.startService(null).get();
    }

    private void adapterState(int state) {
        // Tests pair each setEnabled on the shadow with this broadcast so the service sees the new
        // state.
        Host.broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    private BluetoothDevice device(String name, int deviceClass) {
        // Fixed address; name and device class are set on its shadow.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        // BluetoothClass has no public constructor taking the class bits, so it is built
        // reflectively.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, deviceClass)));
        return device;
    }

    private void connection(BluetoothDevice device, int previous, int state) {
        // Broadcasts a change for device from previous to state.
        Host.broadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, previous)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, state));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private String lastNotification() {
        // Messages that follow another within a second are posted three seconds later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the ticker text of the first posted notification; fails if none was posted.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        return notification.tickerText.toString();
    }

    @Test
    public void triggerEnablesAndAlarmDisablesWhenNothingConnects() throws Exception {
        // A car-dock event is a trigger, so the adapter must be on right after it.
        Host.broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
        assertTrue(adapter.isEnabled());
        // Reports the adapter as on with nothing connected, which must schedule the turn-off
        // alarm.
        adapterState(BluetoothAdapter.STATE_ON);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // Set on elapsed realtime 120,000 ms ahead, the default two-minute timeout.
        assertEquals(SystemClock.elapsedRealtime() + 120000L, alarm.getTriggerAtMs());
        // Firing the alarm with no device connected turns Bluetooth off.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void connectNotifiesAndCancelsAlarmAndHandsFreeDisconnectDisables() {
        shadowOf(adapter).setEnabled(true);
        adapterState(BluetoothAdapter.STATE_ON);
        BluetoothDevice device = device("Car kit", BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE);

        // A hands-free device connects: the notice names it, the turn-off alarm is cancelled and
        // it becomes the current device.
        connection(device, BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_CONNECTED);
        assertEquals("Connected to Car kit.", lastNotification());
        assertNull(alarms().getNextScheduledAlarm());
        assertEquals(device, service.getBluetoothDevice());

        connection(device, BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTED);
        // Losing the hands-free device turns Bluetooth off at once, with no alarm in between.
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void handsFreeDisconnectKeepsBluetoothOnWhileAnotherDeviceIsConnected() {
        shadowOf(adapter).setEnabled(true);
        adapterState(BluetoothAdapter.STATE_ON);
        BluetoothDevice carKit = device("Car kit", BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE);
        // A second address, left without a device class.
        BluetoothDevice speaker = adapter.getRemoteDevice("00:11:22:33:44:66");
        connection(carKit, BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_CONNECTED);
        connection(speaker, BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_CONNECTED);

        // The car kit leaves but the speaker stays, so Bluetooth stays on and the speaker becomes
        // the current device.
        connection(carKit, BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(adapter.isEnabled());
        assertEquals(speaker, service.getBluetoothDevice());
    }

    @Test
    public void stoppingTheServiceTurnsBluetoothOffAndLetsTheWakeLockGo() {
        shadowOf(adapter).setEnabled(true);
        adapterState(BluetoothAdapter.STATE_ON);
        // Called directly instead of through the service controller.
        service.onDestroy();
        assertFalse(adapter.isEnabled());
        // The latest wake lock must no longer be held once the service is destroyed.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void otherDeviceDisconnectRestartsAlarmInsteadOfDisabling() {
        shadowOf(adapter).setEnabled(true);
        adapterState(BluetoothAdapter.STATE_ON);
        // A loudspeaker, not a hands-free device.
        BluetoothDevice device = device("Speaker", BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER);
        connection(device, BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_CONNECTED);

        // A disconnect of a device that is not hands-free keeps Bluetooth on and re-arms the
        // turn-off alarm.
        connection(device, BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(adapter.isEnabled());
        assertTrue(alarms().getNextScheduledAlarm() != null);
    }

    @Test
    public void enabledTimeAddsUp() throws InterruptedException {
        // Taken before enabling, so the upper bound covers all the time Bluetooth was on.
        long start = System.currentTimeMillis();
        shadowOf(adapter).setEnabled(true);
        adapterState(BluetoothAdapter.STATE_ON);
        // The monitor counts wall-clock time.
        Thread.sleep(1100);
        shadowOf(adapter).setEnabled(false);
        adapterState(BluetoothAdapter.STATE_OFF);
        long seconds = service.getInterval();
        // Whole seconds: at least 1 after the 1.1 s sleep, and no more than the seconds since
        // start.
        assertTrue(seconds >= 1 && seconds <= (System.currentTimeMillis() - start) / 1000);
    }

    @Test
    public void forceConnectTriesBondedHandsFreeDevicesThroughTheProfileProxy() {
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // The shadow adapter hands this headset to the service when it asks for the HEADSET
        // profile.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        BluetoothDevice device = device("Car kit", BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE);
        // Only bonded devices are tried for a connection.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        shadowOf(adapter).setEnabled(true);
        adapterState(BluetoothAdapter.STATE_ON);
        // Turning the adapter on must connect the bonded hands-free device through the headset
        // proxy.
        assertEquals(BluetoothProfile.STATE_CONNECTED, headset.getConnectionState(device));
    }
}
