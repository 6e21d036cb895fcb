/*
 * Broadcast receiver that passes each received intent to every registered ReceiverAction whose
 * name equals the intent's action, in registration order. register appends without checking for
 * duplicates, so an action registered twice runs twice per matching broadcast. getActions returns
 * the live list.
 */
package de.rennovan.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.logging.LogFactory;
import app.logging.TaggedLogger;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseReceiver extends BroadcastReceiver {

	protected final TaggedLogger logger	= LogFactory.getObjectLogger(this);

	private final List<ReceiverAction> actions =	new ArrayList<ReceiverAction>();
	
	public List<ReceiverAction> getActions() {
		return actions;
	}
 
	public void register(final ReceiverAction action) {
		logger.debugFormat("Registered for broadcast {0}.", action.getName());
		actions.add(action);
	}
 
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String intentAction = intent.getAction();
		logger.verboseFormat("onReceive({0})", intentAction);
		
		for (ReceiverAction action : actions) {
			if (action.getName().equals(intentAction)) {
				action.handle(context, intent);
			} 
		}
	}

}
