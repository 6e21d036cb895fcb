/*
 * Tests the location triggers of NotifyingService, chosen by KEY_ENABLE_BLUETOOTH_ON_LOCATION:
 * mode "2" uses the platform LocationManager, "3" fused location and "4" activity recognition.
 * setUp grants the location permissions through Host and enables location with the network
 * provider; fix builds network fixes at a given latitude and speed while moving the main looper
 * past the update interval. Without Google Play services the fused and recognition requests fail,
 * so those tests pass results straight to the service's handler or broadcast them to
 * ActivityRecognitionReceiver, then check that the adapter was turned on.
 */
package de.rentano.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import app.receiver.ActivityRecognitionReceiver;
import de.rentano.Host;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationResult;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationTriggersTest {
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        Host.phone("0", Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location on and the network provider enabled, the provider that fix uses.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private static Location fix(double latitude, float speed) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        // Fixed longitude, so fixes differ only in latitude, about 1.1 km for each 0.01°.
        location.setLongitude(13.4);
        // Speed in m/s: 20 is 72 km/h, 2 is 7.2 km/h.
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        // Fixes come no faster than the update interval asks for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        // Set after idling so the fix's age is measured against the advanced clock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Starts in mode "4" and waits for the request to fail, as it does without Google Play services. */
    private static void startWithRecognitionFailed() throws InterruptedException {
        Host.setting("KEY_ENABLE_BLUETOOTH_ON_LOCATION", "4");
        NotifyingService service = Host.startService(null).get();
        // Polls at most 1000 times with 10 ms sleeps, about 10 s, idling the main looper each time
        // so posted work can run.
        for (int i = 0; i < 1000 && service.activityRecognition.isRegistered(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(service.activityRecognition.isRegistered());
    }

    @Test
    public void platformLocationEnablesOnAMoveAtSpeed() {
        Host.setting("KEY_ENABLE_BLUETOOTH_ON_LOCATION", "2");
        Host.startService(null);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // After a fast fix and a slow one the adapter is still off; a further fast fix turns it
        // on.
        shadowOf(locations).simulateLocation(fix(52.50, 20f));
        shadowOf(locations).simulateLocation(fix(52.51, 2f));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("too slow", adapter.isEnabled());
        shadowOf(locations).simulateLocation(fix(52.52, 20f));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void fusedLocationReportsMissingPlayServicesAndHandlesResults() {
        Host.setting("KEY_ENABLE_BLUETOOTH_ON_LOCATION", "3");
        NotifyingService service = Host.startService(null).get();
        // Without Google Play services the availability check stops the request.
        assertFalse(service.fusedLocation.isUpdatesEnabled());

        // Results go straight to the handler: a single fast fix, then a batch of two fast fixes,
        // after which the adapter must be on.
        service.fusedLocation.onLocationResult(LocationResult.create(Collections.singletonList(fix(52.50, 20f))));
        service.fusedLocation.onLocationResult(LocationResult.create(Arrays.asList(fix(52.49, 20f), fix(52.51, 20f))));
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void activityRecognitionEnablesInAVehicle() throws InterruptedException {
        startWithRecognitionFailed();

        Intent weak = new Intent(ActivityRecognitionReceiver.action);
        // Confidence 49 must not enable while 50 does, so the threshold is 50, inclusive.
        weak.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", new ActivityRecognitionResult(
                new DetectedActivity(DetectedActivity.IN_VEHICLE, 49), 1000L, 1000L));
        Host.broadcast(weak);
        assertFalse(adapter.isEnabled());

        Intent sure = new Intent(ActivityRecognitionReceiver.action);
        sure.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", new ActivityRecognitionResult(
                new DetectedActivity(DetectedActivity.IN_VEHICLE, 50), 1000L, 1000L));
        Host.broadcast(sure);
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void activityTransitionIntoAVehicleEnables() throws InterruptedException {
        startWithRecognitionFailed();
        Intent intent = new Intent(ActivityRecognitionReceiver.action);
        // Transition results travel as a SafeParcelable serialized into the extra that the Play
        // services library reads.
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(Collections.singletonList(
                new ActivityTransitionEvent(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 1000L))),
                intent, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        Host.broadcast(intent);
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void recognitionSwitchedOffWhileItsRequestIsPendingStaysOff() throws InterruptedException {
        // Started first and switched to "4" afterwards, so the request begins from the settings
        // change.
        NotifyingService service = Host.startService(null).get();
        Host.setting("KEY_ENABLE_BLUETOOTH_ON_LOCATION", "4");
        assertTrue(service.activityRecognition.isRegistered());
        // Switching back to "0" while the request is pending must unregister at once.
        Host.setting("KEY_ENABLE_BLUETOOTH_ON_LOCATION", "0");
        assertFalse(service.activityRecognition.isRegistered());

        // The request fails later, as it does without Google Play services.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean failed = false;
        for (int i = 0; i < 1000 && !failed; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                // tickerText may be null; String.valueOf turns it into "null" so startsWith does
                // not throw.
                failed |= String.valueOf(notification.tickerText).startsWith("Activity recognition failed");
            }
        }
        assertTrue(failed);
        // The late failure leaves recognition unregistered.
        assertFalse(service.activityRecognition.isRegistered());
    }
}
