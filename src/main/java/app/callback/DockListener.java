package app.callback;

/**
 * Car and desk docks are told apart; any undock is onDockOff.
 */
public interface DockListener {
	void onCarDockOn();
	void onDeskDockOn();
	void onDockOff();
}
