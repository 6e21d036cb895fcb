/*
 * Binds to NotifyingService as a remote client and checks the messages that come back to a reply
 * Messenger. Replies are handled on the main looper, so the looper is idled before anything is
 * asserted. The test registers a listener and then sends a dock broadcast, and expects state,
 * startup, dock and name replies in that order, all gathered in the replies list.
 */
package de.rentano.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import app.ipc.BundleCodec;
import de.rentano.Host;
import de.rentano.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessengerApiTest {
    /**
     * Filled by the reply handler in order of arrival; the assertions read it by index.
     */
    private final List<Message> replies = new ArrayList<>();

    @Test
    public void remoteClientGetsRepliesAndEvents() {
        Application app = RuntimeEnvironment.getApplication();
        Host.phone("0");
        Host.setting("KEY_MAX_NOTIFICATION_HISTORY_SIZE", 5);
        NotifyingService service = Host.startService(null).get();

        // The extra marks this bind as a remote client, and onBind is called directly so its
        // binder can be wrapped in a Messenger.
        Intent bind = new Intent(app, NotifyingService.class).putExtra("PARAM_REMOTE_CLIENT", true);
        NotifyingServiceClient client = new NotifyingServiceClient(new Messenger(service.onBind(bind)));
        client.setReplyTo(new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a Message after handleMessage returns, so a copy is kept
                // rather than the message itself.
                replies.add(Message.obtain(msg));
            }
        }));

        // Its reply is expected first: what 4, with arg1 holding the red traffic light drawable.
        client.getState();
        // The callbacks do nothing, because the service's events are checked as messages on the
        // reply Messenger.
        client.addListener(new NoOpServiceListener() {
            @Override
            public void onStartup() {
            }

            @Override
            public void onShutdown() {
            }
        });
        // Delivers the state and startup replies before the dock broadcast, so they sit ahead of
        // the dock event in replies.
        shadowOf(Looper.getMainLooper()).idle();
        Host.broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
        client.getNames();
        shadowOf(Looper.getMainLooper()).idle();

        // Expected order: state (4), startup (100), car dock (131), then the names reply (10).
        assertEquals(4, replies.get(0).what);
        assertEquals(R.drawable.traffic_light_red, replies.get(0).arg1);
        assertEquals("onStartup", 100, replies.get(1).what);
        assertEquals("onCarDockOn", 131, replies.get(2).what);
        assertEquals(10, replies.get(3).what);
        // The names reply carries its array in the message's data Bundle, decoded by BundleCodec;
        // its first entry is the car dock event.
        String[] names = (String[]) BundleCodec.fromBundle(replies.get(3).getData());
        assertTrue(names[0].endsWith("onCarDockOn()"));
    }
}
