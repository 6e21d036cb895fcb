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

/**
 * Handles activity recognition results and activity transition results from the same broadcast;
 * when both are present, both are dispatched.
 */
public class ActivityRecognitionReceiver extends BaseReceiver {
	/**
	 * Not final; whatever value it has at construction is the action registered.
	 */
	public static String action= ActivityRecognitionReceiver.class.getName();
	
	public ActivityRecognitionReceiver( final ConnectionCallbacks callback ) {
		register( new ReceiverAction( action) {
			@Override
			protected void handle(Context content, Intent intent) {
				final List<DetectedActivity> list;
				final List<ActivityTransitionEvent> transitions;
				
				// Checked first, because extractResult yields nothing for an intent without a
				// result.
				if( ActivityRecognitionResult.hasResult(intent)) {
					// Every probable activity is dispatched in list order, whatever its
					// confidence, so a single intent can trigger several callbacks.
					list= ActivityRecognitionResult.extractResult(intent).getProbableActivities();
					for( DetectedActivity activity : list ) {
						switch( activity.getType() ) {
						case DetectedActivity.IN_VEHICLE:
							callback.onRefreshListenerAdded(activity);
							break;
						
						case DetectedActivity.ON_BICYCLE:
							callback.onResetListenerAdded(activity);
							break;
						
						case DetectedActivity.ON_FOOT:
							callback.onResumeListenerAdded(activity);
							break;
						
						case DetectedActivity.STILL:
							callback.onPauseListenerAdded(activity);
							break;
						
						case DetectedActivity.UNKNOWN:
							callback.onFinishListenerAdded(activity);
							break;
						
						case DetectedActivity.TILTING:
							callback.onUpdateListenerAdded(activity);
							break;
						
						case DetectedActivity.WALKING:
							callback.onConnectListenerAdded(activity);
							break;
						
						case DetectedActivity.RUNNING:
							callback.onConnectListenerRemoved(activity);
							break;
						
						// Types added to DetectedActivity later are only logged.
						default:
							logger.warn("Unknown activity type: "+activity.getType());
							break;
						}
					}
				}

				// Not an else branch; one intent can carry both kinds of result.
				if( ActivityTransitionResult.hasResult(intent)) {
					transitions= ActivityTransitionResult.extractResult(intent).getTransitionEvents();
					
					for( ActivityTransitionEvent transition : transitions ) {
						// Each activity type maps to its own pair of callbacks, one for ENTER and
						// one for EXIT.
						switch( transition.getActivityType() ) {
						case DetectedActivity.IN_VEHICLE:
							
							// ENTER and EXIT are the only transition types handled; anything else
							// is only logged.
							switch( transition.getTransitionType() ) {
							case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
								callback.onFinish();
								break;
							
							case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
								callback.onClear();
								break;
							
							default:
								logger.warn("Unknown activity transition type: "+transition.getTransitionType());
								break;
							}

							break;
						
						case DetectedActivity.ON_BICYCLE:
							switch( transition.getTransitionType() ) {
							case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
								callback.onReset();
								break;
							
							case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
								callback.onSync();
								break;
							
							default:
								logger.warn("Unknown activity transition type: "+transition.getTransitionType());
								break;
							}
						
							break;
						
						case DetectedActivity.ON_FOOT:
							switch( transition.getTransitionType() ) {
							case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
								callback.onResumeRequested();
								break;
							
							case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
								callback.onRefresh();
								break;
							
							default:
								logger.warn("Unknown activity transition type: "+transition.getTransitionType());
								break;
							}

							break;
						
						case DetectedActivity.STILL:
							switch( transition.getTransitionType() ) {
							case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
								callback.onUpdate();
								break;
							
							case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
								callback.onStopScan();
								break;
							
							default:
								logger.warn("Unknown activity transition type: "+transition.getTransitionType());
								break;
							}
							
							break;
						
						case DetectedActivity.UNKNOWN:
							switch( transition.getTransitionType() ) {
							case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
								callback.onConnectStart();
								break;
							
							case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
								callback.onCancel();
								break;
							
							default:
								logger.warn("Unknown activity transition type: "+transition.getTransitionType());
								break;
							}
								
							break;
						
						case DetectedActivity.TILTING:
							switch( transition.getTransitionType() ) {
							case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
								callback.onLoad();
								break;
							
							case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
								callback.onStartScan();
								break;
							
							default:
								logger.warn("Unknown activity transition type: "+transition.getTransitionType());
								break;
							}
							
							break;
						
						case DetectedActivity.WALKING:
							switch( transition.getTransitionType() ) {
							case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
								callback.onConnectStop();
								break;
							
							case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
								callback.onPauseRequested();
								break;
							
							default:
								logger.warn("Unknown activity transition type: "+transition.getTransitionType());
								break;
							}
							
							break;
							
						case DetectedActivity.RUNNING:
							switch( transition.getTransitionType() ) {
							case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
								callback.onPrepare();
								break;
							
							case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
								callback.onSave();
								break;
							
							default:
								logger.warn("Unknown activity transition type: "+transition.getTransitionType());
								break;
							}
							
							break;
							
						// Activity types outside the eight handled ones are logged and skipped.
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
