/*
 * Checks that NotifyingService turns Bluetooth on when a cell location reported after a standby
 * alarm falls outside the current cell group, and that Bluetooth going off starts a fresh group.
 * It also checks that futures from LightweightScheduledExecutor return their own task's result.
 * Cell reports are set through the TelephonyManager shadow, alarms are fired by sending their
 * PendingIntent, and the main looper is idled after each step.
 */
package de.rentano.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import app.worker.LightweightScheduledExecutor;
import de.rentano.Host;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadioCellTest {
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Coarse location is granted so the service can be given cell locations.
        Host.phone("1", Manifest.permission.ACCESS_COARSE_LOCATION);
        // With aggressive updates off, the tests drive cell reports through the standby alarm, as
        // standByAlarmIn does.
        Host.setting("KEY_AGGRESSIVE_CELL_UPDATES", false);
        // A history of two entries, checked at the end of the first test.
        Host.setting("KEY_MAX_CELL_LOCATION_HISTORY_SIZE", 2);
    }

    /**
     * Null clears the location; any other id sets LAC 7 and that cell id, and then idles the main
     * looper so listeners run.
     */
    private void cell(Integer id) {
        GsmCellLocation location = null;
        if (id != null) {
            location = new GsmCellLocation();
            location.setLacAndCid(7, id);
        }
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone reports its cell after the standby alarm has started the listening. */
    private void standByAlarmIn(int id) throws Exception {
        // Clearing first lets cell(id) set a fresh location even when id equals the previous cell.
        cell(null);
        // Fires the pending standby alarm directly, then idles so the service handles it before
        // the cell is reported.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        cell(id);
    }

    @Test
    public void leavingTheCellGroupEnablesAndBluetoothOffStartsAFreshGroupFromTheCurrentCell() throws Exception {
        // Captured before the service starts, so the group's timestamp can be checked against it.
        long start = System.currentTimeMillis();
        NotifyingService service = Host.startService(null).get();
        // Cell 1 seen first and again after the alarm: still the same group, so Bluetooth stays
        // off.
        cell(1);
        standByAlarmIn(1);
        assertFalse(adapter.isEnabled());
        assertTrue("the group is stamped when it starts", service.getDeviceHistory().get(0).getTimestamp() >= start);
        // Cell 2 is outside the group that started in cell 1, so Bluetooth is enabled.
        standByAlarmIn(2);
        assertTrue(adapter.isEnabled());

        // The shadow state and the broadcast both report Bluetooth off; the service then starts a
        // new group from the current cell 2.
        shadowOf(adapter).setEnabled(false);
        Host.broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        standByAlarmIn(2);
        assertFalse("the fresh group starts from cell 2", adapter.isEnabled());

        // Cell 3 leaves the fresh group, so Bluetooth is enabled again.
        standByAlarmIn(3);
        assertTrue(adapter.isEnabled());
        // Three cells have been seen, but the list holds no more than the configured size of 2.
        assertEquals("history size kept", 2, service.getDevices().size());
    }

    @Test
    public void timeoutExecutorHandsBackResultsAndKeepsEachFutureToItsOwnTask() throws Exception {
        LightweightScheduledExecutor executor = new LightweightScheduledExecutor(1);
        // Submitted right after the pool starts; get waits for the run and returns its result.
        Future<String> first = executor.submit(() -> "done");
        assertEquals("done", first.get());

        // running shows that the second task has started; release holds it there while the first
        // future is checked, so the cancel happens while another task occupies the executor.
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Future<String> second = executor.submit(() -> {
            running.countDown();
            release.await();
            return "second";
        });
        running.await();
        // By the Future contract, cancel on a completed task returns false and has no effect.
        assertFalse("a finished future cancels nothing", first.cancel(true));
        assertTrue(first.isDone());
        release.countDown();
        // Released, the second task returns its own value, not the first one's.
        assertEquals("second", second.get());

        executor.shutdown();
        assertTrue(executor.isTerminated());
    }
}
