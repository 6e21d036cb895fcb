/*
 * Turns Google Play services activity broadcasts into calls on a ConnectionCallbacks object. One
 * ReceiverAction, registered under this class's name, checks each intent separately for an
 * activity recognition result and for a transition result, so a single intent can drive both. Each
 * detected activity is passed on with its DetectedActivity, while transitions map to argument-free
 * enter or exit callbacks chosen by activity type and then transition type; unrecognized values
 * are only logged.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;

import app.callback.ConnectionCallbacks;

import de.rennovan.android.app.BaseReceiver;
import de.rennovan.android.app.ReceiverAction;

public class ActivityRecognitionReceiver extends BaseReceiver {
	/**
	 * The handler below runs only for intents whose action equals this value, this class's fully
	 * qualified name.
	 */
	public static String action= ActivityRecognitionReceiver.class.getName();
	
	public ActivityRecognitionReceiver( final ConnectionCallbacks callback ) {
		// The callback is captured by the anonymous action and used for every later broadcast.
		register( new ReceiverAction( action) {
			@Override
			protected void handle(Context content, Intent intent) {
				final List<DetectedActivity> list;
				final List<ActivityTransitionEvent> transitions;
				
				// Without a recognition result this block is skipped and only the transition check
				// below can fire.
				if( ActivityRecognitionResult.hasResult(intent)) {
					list= ActivityRecognitionResult.extractResult(intent).getProbableActivities();
					// Every probable activity is dispatched in list order, so one update can call
					// several callbacks, each receiving the DetectedActivity that carries its
					// confidence.
					for( DetectedActivity activity : list ) {
						switch( activity.getType() ) {
						case DetectedActivity.IN_VEHICLE:
							callback.onInVehicle(activity);
							break;
						
						case DetectedActivity.ON_BICYCLE:
							callback.onOnBicycle(activity);
							break;
						
						case DetectedActivity.ON_FOOT:
							callback.onOnFoot(activity);
							break;
						
						case DetectedActivity.STILL:
							callback.onStill(activity);
							break;
						
						case DetectedActivity.UNKNOWN:
							callback.onUnknown(activity);
							break;
						
						case DetectedActivity.TILTING:
							callback.onTilting(activity);
							break;
						
						case DetectedActivity.WALKING:
							callback.onWalking(activity);
							break;
						
						case DetectedActivity.RUNNING:
							callback.onRunning(activity);
							break;
						
						// Types without a case here are logged and otherwise ignored.
						default:
							logger.warn("Unknown activity type: "+activity.getType());
							break;
						}
					}
				}

				// Checked independently of the block above, not as an else.
				if( ActivityTransitionResult.hasResult(intent)) {
					transitions= ActivityTransitionResult.extractResult(intent).getTransitionEvents();
					
					for( ActivityTransitionEvent transition : transitions ) {
						// The outer switch selects by activity type, the inner one by enter or
						// exit; the enter and exit callbacks receive no event data such as elapsed
						// time.
						switch( transition.getActivityType() ) {
						case DetectedActivity.IN_VEHICLE:
							
							switch( transition.getTransitionType() ) {
							case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
								callback.onEnterInVehicle();
								break;
							
							case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
								callback.onExitInVehicle();
								break;
							
							// Transition types other than enter and exit are logged for each
							// activity type.
							default:
								logger.warn("Unknown activity transition type: "+transition.getTransitionType());
								break;
							}

							// This outer break is required: the inner break only leaves the inner
							// switch, so without it an IN_VEHICLE enter would fall into the
							// ON_BICYCLE case and also call onEnterOnBicycle.
							break;
						
						case DetectedActivity.ON_BICYCLE:
							switch( transition.getTransitionType() ) {
							case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
								callback.onEnterOnBicycle();
								break;
							
							case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
								callback.onExitOnBicycle();
								break;
							
							default:
								logger.warn("Unknown activity transition type: "+transition.getTransitionType());
								break;
							}
						
							break;
						
						case DetectedActivity.ON_FOOT:
							switch( transition.getTransitionType() ) {
							case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
								callback.onEnterOnFoot();
								break;
							
							case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
								callback.onExitOnFoot();
								break;
							
							default:
								logger.warn("Unknown activity transition type: "+transition.getTransitionType());
								break;
							}

							break;
						
						case DetectedActivity.STILL:
							switch( transition.getTransitionType() ) {
							case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
								callback.onEnterStill();
								break;
							
							case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
								callback.onExitStill();
								break;
							
							default:
								logger.warn("Unknown activity transition type: "+transition.getTransitionType());
								break;
							}
							
							break;
						
						case DetectedActivity.UNKNOWN:
							switch( transition.getTransitionType() ) {
							case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
								callback.onEnterUnknown();
								break;
							
							case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
								callback.onExitUnknown();
								break;
							
							default:
								logger.warn("Unknown activity transition type: "+transition.getTransitionType());
								break;
							}
								
							break;
						
						case DetectedActivity.TILTING:
							switch( transition.getTransitionType() ) {
							case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
								callback.onEnterTilting();
								break;
							
							case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
								callback.onExitTilting();
								break;
							
							default:
								logger.warn("Unknown activity transition type: "+transition.getTransitionType());
								break;
							}
							
							break;
						
						case DetectedActivity.WALKING:
							switch( transition.getTransitionType() ) {
							case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
								callback.onEnterWalking();
								break;
							
							case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
								callback.onExitWalking();
								break;
							
							default:
								logger.warn("Unknown activity transition type: "+transition.getTransitionType());
								break;
							}
							
							break;
							
						// Each case repeats the same enter and exit pattern, so adding a type
						// means adding a full nested switch and its outer break.
						case DetectedActivity.RUNNING:
							switch( transition.getTransitionType() ) {
							case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
								callback.onEnterRunning();
								break;
							
							case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
								callback.onExitRunning();
								break;
							
							default:
								logger.warn("Unknown activity transition type: "+transition.getTransitionType());
								break;
							}
							
							break;
							
						// Activity types without a transition case are logged with the raw type
						// number.
						default:
							logger.warn("Unknown activity type: "+transition.getActivityType());
							break;
						}
					}
					
				}
			}
			
		});
	}
}
