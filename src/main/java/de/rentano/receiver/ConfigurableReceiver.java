/*
 * Passes the context and alarm callback unchanged to AlarmReceiver and adds nothing of its own.
 */
package de.rentano.receiver;

import android.content.Context;

import app.callback.AlarmCallback;
import app.receiver.AlarmReceiver;

public class ConfigurableReceiver extends AlarmReceiver {

	public ConfigurableReceiver(final Context context,
							final AlarmCallback callback) {

		super(context, callback);
	}

}
