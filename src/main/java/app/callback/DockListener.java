package app.callback;

/**
 * onDockChanged is a separate notification from docked and undocked.
 */
public interface DockListener {
	void onDockUndocked();
	void onDockDocked();
	void onDockChanged();
}
