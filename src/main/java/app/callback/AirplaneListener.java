/*
 * Callback pair for airplane mode being switched on and off.
 */
package app.callback;

public interface AirplaneListener {
	void onAirplaneModeOn();
	void onAirplaneModeOff();
}
