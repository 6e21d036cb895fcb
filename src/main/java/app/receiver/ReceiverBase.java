/*
 * Adds nothing to AlarmReceiver; it only passes the context and callback through.
 */
package app.receiver;

import android.content.Context;

import app.callback.AlarmCallback;

public class ReceiverBase extends AlarmReceiver {
	public ReceiverBase(Context context, AlarmCallback callback) {
		super(context, callback);
	}
}
