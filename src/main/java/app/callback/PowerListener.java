/*
 * Two no-argument callbacks for power being switched on and off.
 */
package app.callback;

public interface PowerListener {

	void onPowerOn();
	void onPowerOff();
	
}
