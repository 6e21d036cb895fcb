package app.callback;

/**
 * Notified when the action of a {@link app.receiver.DefaultActionReceiver} is received.
 */
public interface ActionCallback {
	void onAction();
}
