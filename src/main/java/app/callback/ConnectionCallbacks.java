/*
 * Eight activity types each get three handlers: one that receives the DetectedActivity and two
 * no-argument handlers for entering and exiting that type. They are declared in mixed order rather
 * than grouped by type.
 */
package app.callback;

import com.google.android.gms.location.DetectedActivity;

/**
 * Activity recognition events: each detected activity by its type, and the entering and exiting
 * of each activity type.
 */
public interface ConnectionCallbacks {
	void onEnterUnknown();
	/**
	 * The argument is a Google Play services DetectedActivity, which carries the detected type and
	 * its confidence.
	 */
	void onWalking(DetectedActivity activity);
	void onEnterWalking();
	void onRunning(DetectedActivity activity);
	
	void onExitWalking();
	void onStill(DetectedActivity activity);
	
	void onEnterOnFoot();
	void onOnFoot(DetectedActivity activity);
	
	void onEnterOnBicycle();
	void onOnBicycle(DetectedActivity activity);
	
	void onExitOnFoot();
	void onInVehicle(DetectedActivity activity);

	void onEnterStill();
	void onTilting(DetectedActivity activity);
	
	void onEnterInVehicle();
	void onUnknown(DetectedActivity activity);
	
	void onExitOnBicycle();
	
	void onExitInVehicle();
	
	void onExitRunning();
	
	void onEnterTilting();
	
	void onExitTilting();
	
	void onExitStill();
	
	void onEnterRunning();
	
	void onExitUnknown();
}
