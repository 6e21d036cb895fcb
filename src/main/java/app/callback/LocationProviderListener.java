/*
 * Callbacks that receive a location provider's name when it is disabled or enabled.
 */
package app.callback;

public interface LocationProviderListener {

	public void onProviderDisabled(String provider);
	
	public void onProviderEnabled(String provider);
	
}
