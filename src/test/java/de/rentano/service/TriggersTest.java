/*
 * Checks which broadcasts make the running NotifyingService turn Bluetooth on or off, and which
 * states (power, desk dock, connected Wi-Fi) block the enabling triggers. It also checks the
 * full-hour alarm and a ConfigurableReceiver alarm that ends after a fixed count. Settings can
 * change after the service has started and are expected to apply at once. The helpers build dock,
 * call and Wi-Fi intents and keep the shadow Bluetooth adapter in step with the state broadcasts
 * the service receives.
 */
package de.rentano.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import app.callback.AlarmCallback;
import de.rentano.Host;
import de.rentano.receiver.ConfigurableReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class TriggersTest {
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        Host.phone("0");
    }

    private static Intent dock(int state) {
        return new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, state);
    }

    private static Intent call(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    /**
     * The shadow state is what the assertions read, and the broadcast is how the service learns of
     * the change, so both are set.
     */
    private void bluetoothOn() {
        shadowOf(adapter).setEnabled(true);
        Host.broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    }

    /**
     * Only broadcasts, since callers use it after asserting that the service has already switched
     * the adapter off.
     */
    private void bluetoothOff() {
        Host.broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    }

    /**
     * Builds a Wi-Fi NetworkInfo whose detailed state and state agree, connected or disconnected.
     */
    private static Intent wifi(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    @Test
    public void powerConnectedEnablesWhenSetAndVetoesOtherwise() {
        Host.startService(null);
        Host.setting("KEY_ENABLE_BLUETOOTH_ON_POWER", true);
        Host.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(adapter.isEnabled());

        // Bluetooth is switched on first, so the disable rule has something to turn off.
        bluetoothOn();
        // Switching the disable rule on switches the enable rule off.
        Host.setting("KEY_DISABLE_BLUETOOTH_ON_POWER", true);
        Host.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertFalse(adapter.isEnabled());
        bluetoothOff();
        // Power is still connected with the disable rule set, so ringing does not enable
        // Bluetooth.
        Host.broadcast(call(TelephonyManager.EXTRA_STATE_RINGING));
        assertFalse("power vetoes the call trigger", adapter.isEnabled());
    }

    @Test
    public void headsetPlugEnablesAndUnplugDisables() {
        Host.setting("KEY_ENABLE_BLUETOOTH_ON_HEADSET", true);
        // With a history of one, names.get(0) is the headset event.
        Host.setting("KEY_MAX_NOTIFICATION_HISTORY_SIZE", 1);
        NotifyingService service = Host.startService(null).get();
        // Plug state 1 with microphone 1 shows in the history as onHeadsetPlugged(Jack
        // Headset,true).
        Host.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("name", "Jack Headset").putExtra("microphone", 1));
        assertTrue(adapter.isEnabled());
        assertTrue(service.getNames().get(0).endsWith("onHeadsetPlugged(Jack Headset,true)"));
        bluetoothOn();
        // Plug state 0 counts as an unplug whatever the name, and Bluetooth is disabled.
        Host.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0).putExtra("name", "h").putExtra("microphone", 1));
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void ringingEnablesAndHangingUpDisables() {
        Host.startService(null);
        // Default settings: ringing enables Bluetooth, and going off-hook and then idle, the end
        // of the call, disables it.
        Host.broadcast(call(TelephonyManager.EXTRA_STATE_RINGING));
        assertTrue(adapter.isEnabled());
        bluetoothOn();
        Host.broadcast(call(TelephonyManager.EXTRA_STATE_OFFHOOK));
        Host.broadcast(call(TelephonyManager.EXTRA_STATE_IDLE));
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void outgoingCallFollowsItsOwnSetting() {
        Host.setting("KEY_ENABLE_BLUETOOTH_ON_OUTGOING_CALL", false);
        Host.startService(null);
        // Off-hook with no ringing first is an outgoing call, which is off here, while idle then
        // ringing, an incoming call, still enables.
        Host.broadcast(call(TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertFalse(adapter.isEnabled());
        Host.broadcast(call(TelephonyManager.EXTRA_STATE_IDLE));
        Host.broadcast(call(TelephonyManager.EXTRA_STATE_RINGING));
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void deskDockVetoesTriggers() {
        Host.startService(null);
        // A desk dock blocks the ringing trigger until an undock lifts it.
        Host.broadcast(dock(Intent.EXTRA_DOCK_STATE_DESK));
        Host.broadcast(call(TelephonyManager.EXTRA_STATE_RINGING));
        assertFalse(adapter.isEnabled());
        Host.broadcast(dock(Intent.EXTRA_DOCK_STATE_UNDOCKED));
        Host.broadcast(call(TelephonyManager.EXTRA_STATE_RINGING));
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void wifiConnectedDisablesAndVetoesAndDisconnectEnablesWithItsTimeout() {
        Host.startService(null);
        bluetoothOn();
        // A Wi-Fi connection disables Bluetooth, and while it lasts ringing is blocked.
        Host.broadcast(wifi(true));
        assertFalse(adapter.isEnabled());
        bluetoothOff();
        Host.broadcast(call(TelephonyManager.EXTRA_STATE_RINGING));
        assertFalse("a connected Wi-Fi vetoes", adapter.isEnabled());

        // The 30-second timeout gives an alarm at elapsedRealtime + 30000 ms; exact equality holds
        // because Robolectric's clock does not advance on its own between scheduling and the
        // check.
        Host.setting("KEY_BLUETOOTH_ON_TIMEOUT_WHEN_WIFI_DISCONNECTED", 30);
        Host.broadcast(wifi(false));
        assertTrue(adapter.isEnabled());
        bluetoothOn();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(android.os.SystemClock.elapsedRealtime() + 30000L, alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void standByPollCatchesALostWifiConnection() throws Exception {
        // The connectivity shadow is set to match the broadcast, so the standby poll first sees a
        // connected network.
        Host.setting("KEY_AGGRESSIVE_WIFI_CONNECTED_CHECK", true);
        Host.startService(null);
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        Intent connected = wifi(true);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO));
        Host.broadcast(connected);
        assertFalse(adapter.isEnabled());

        // The connection drops without a broadcast.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi(false).getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO));
        // Sending the standby alarm makes the service poll connectivity; it finds Wi-Fi
        // disconnected and enables Bluetooth.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the standby poll sees the lost connection", adapter.isEnabled());
    }

    @Test
    public void fullHourAlarmIsSetAtTheNextHourAndEnables() throws Exception {
        Host.setting("KEY_ENABLE_BLUETOOTH_ON_FULL_HOUR", true);
        Host.setting("KEY_FULL_HOUR_INTERVAL", 2);
        Host.startService(null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The first alarm is an RTC_WAKEUP on an epoch hour boundary, no more than one hour away.
        assertEquals(0, alarm.getTriggerAtMs() % AlarmManager.INTERVAL_HOUR);
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() <= AlarmManager.INTERVAL_HOUR);

        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isEnabled());
        // The next alarm keeps the interval of two hours.
        long next = alarms.getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
        // With interval 2, the next trigger is between 7,140,000 and 7,200,000 ms from now, just
        // under two hours.
        assertTrue(next > 2 * AlarmManager.INTERVAL_HOUR - 60000 && next <= 2 * AlarmManager.INTERVAL_HOUR);
    }

    @Test
    public void inexactAlarmEndsAfterItsCountAndReportsIt() throws Exception {
        // Records the order of callbacks; three alarms are expected, then one cancellation.
        List<String> calls = new ArrayList<>();
        ConfigurableReceiver receiver = new ConfigurableReceiver(app, new AlarmCallback() {
            @Override
            public void onAlarm(Context context, Intent intent) {
                calls.add("alarm");
            }

            @Override
            public void onAlarmCancelled(Context context, Intent intent) {
                calls.add("done");
            }
        });
        // Registered for the action named after the class, so the alarms sent below are delivered
        // to this receiver.
        app.registerReceiver(receiver, new IntentFilter(ConfigurableReceiver.class.getName()));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // First alarm at +1000 ms, repeating every 60000 ms, with a count of 3.
        receiver.scheduleAlarm(app, SystemClock.elapsedRealtime() + 1000L, 60000L, false, false, true, 3);
        for (int i = 0; i < 3; i++) {
            // Unlike getNextScheduledAlarm, peek leaves the alarm in place, so whether an alarm
            // remains depends only on the receiver's rescheduling or cancelling.
            alarms.peekNextScheduledAlarm().operation.send();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("alarm", "alarm", "alarm", "done"), calls);
        // After the third run the receiver reported done and left no alarm scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
