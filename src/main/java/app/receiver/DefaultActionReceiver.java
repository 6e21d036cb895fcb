/*
 * Runs a callback each time a broadcast with this receiver's fixed action arrives; the intent's
 * contents are never read.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;

import app.callback.ActionCallback;

import de.rennovan.android.app.BaseReceiver;
import de.rennovan.android.app.ReceiverAction;

/**
 * Receives the action named after this class and invokes {@link ActionCallback#onAction()}.
 */
public class DefaultActionReceiver extends BaseReceiver {
	public DefaultActionReceiver(final ActionCallback callback) {
		// Uses this class's name, not getClass(), so subclasses share the same action.
		register( new ReceiverAction( DefaultActionReceiver.class.getName()) {
			@Override
			protected void handle(Context context, Intent intent) {
				callback.onAction();
			}
		});
	}
}
