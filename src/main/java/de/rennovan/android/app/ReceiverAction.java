/*
 * A named handler for BaseReceiver: its name is matched against an incoming intent's action, and
 * handle runs on a match.
 */
package de.rennovan.android.app;

import android.content.Context;
import android.content.Intent;

public abstract class ReceiverAction {

	protected abstract void handle(Context context, Intent intent);

	private final String name;


	protected ReceiverAction(final String name) {
		this.name = name;
	}


	public String getName() {
		return this.name;
	}

}
