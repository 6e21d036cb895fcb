/*
 * Relays wired headset plug events and media button presses to a HeadsetListener.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import app.callback.HeadsetListener;
import de.rennovan.android.app.BaseReceiver;
import de.rennovan.android.app.ReceiverAction;

public class HeadsetReceiver extends BaseReceiver {
	public HeadsetReceiver(final HeadsetListener listener) {
		register(new ReceiverAction(Intent.ACTION_HEADSET_PLUG) {
			@Override
			protected void handle(Context context, Intent intent) {
				int state = intent.getIntExtra("state", -1);
				String name = intent.getStringExtra("name");
				// Only a value of exactly 1 is reported as a microphone; a missing extra reads -1
				// and becomes false.
				int microphone = intent.getIntExtra("microphone", -1);

				switch (state) {
				case 0:
					listener.onHeadsetUnplugged(name, microphone == 1);
					break;
				case 1:
					listener.onHeadsetPlugged(name, microphone == 1);
					break;
				// Any plug state other than 0 or 1, including -1 from a missing extra, throws
				// instead of being ignored.
				default:
					throw new IllegalStateException("state: " + state);
				}
			}
		});

		register(new ReceiverAction(Intent.ACTION_MEDIA_BUTTON) {
			@Override
			protected void handle(Context context, Intent intent) {
				KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

				if (keyEvent == null) {
					return;
				}

				// Acting only on key release gives one callback per press. The long-press flag on
				// that release chooses which callback fires.
				if (keyEvent.getAction() != KeyEvent.ACTION_UP) {
					return;
				}

				if ((keyEvent.getFlags() & KeyEvent.FLAG_LONG_PRESS) == KeyEvent.FLAG_LONG_PRESS) {
					listener.onHeadsetButtonLongPressed();
				} else {
					listener.onHeadsetButtonPressed();
				}
			}
		});
	}
}
