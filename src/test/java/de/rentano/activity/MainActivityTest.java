package de.rentano.activity;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import de.rentano.Host;
import de.rentano.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithItsViewsBound() {
        Host.startService(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button startStop = activity.findViewById(R.id.buttonStartStopService);
        Button bluetooth = activity.findViewById(R.id.buttonBluetooth);
        assertEquals("Stop service", startStop.getText().toString());
        assertEquals("Bluetooth on", bluetooth.getText().toString());
    }
}
