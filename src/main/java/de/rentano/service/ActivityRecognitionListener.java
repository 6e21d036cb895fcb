/*
 * Switches between activity-transition recognition and the service's location updates according to
 * one preference, and turns Bluetooth on when vehicle activity is reported. When that preference
 * becomes "4", location updates are stopped and a transition request is registered with a
 * broadcast PendingIntent. Any other value unregisters the request and restarts location updates.
 * The pendingIntent field is the registration state: it is set as soon as a request is sent and
 * cleared on disable or on a failed request. initialize creates the receiver, handing it this
 * object, and adds this object to the service's listeners. Of the activity callbacks, only
 * onInVehicle and onEnterInVehicle do more than log.
 */
package de.rentano.service;

import android.app.PendingIntent;
import android.content.Intent;

import app.callback.ConnectionCallbacks;
import app.logging.LogFactory;
import app.logging.TaggedLogger;
import app.prefs.PreferenceStore;
import app.prefs.ProfileListener;
import app.receiver.ActivityRecognitionReceiver;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import de.rennovan.android.app.NotificationHelper;

import de.rentano.R;
import de.rentano.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives both the activity callbacks and preference changes, so one object both drives and
 * answers the recognition registration.
 */
public class ActivityRecognitionListener implements ConnectionCallbacks, ProfileListener {

    /**
     * True only while onPreferenceChanged runs enableLocationUpdates, so that any
     * enableRecognition reached during that call is skipped.
     */
    private boolean disabling;
    /**
     * Owning service, used as the Context for the recognition client, for strings and
     * notifications, and for the Bluetooth and location controls.
     */
    private final NotifyingService service;
    /**
     * Non-null exactly while initialized; initialize and destroy use it as their guard.
     */
    private ActivityRecognitionReceiver receiver;
    /**
     * Non-null from the moment a transition request is sent, before its result arrives, so a
     * second enableRecognition in that window does nothing.
     */
    private PendingIntent pendingIntent;
    private final TaggedLogger logger = LogFactory.getObjectLogger(this);

    @Override
    public void onEnterUnknown() {
        logger.verboseMessage("onEnterUnknown()");
    }

    public ActivityRecognitionListener(NotifyingService service) {
        this.service = service;
    }

    /**
     * @return Should skip enable activity recognition.
     */
    private boolean shouldSkipEnable() {
        // Enabling is skipped during the disabling window, when the preference no longer holds
        // "4", or when the service vetoes Bluetooth; enableRecognition checks this again on its
        // own, so every path to it is guarded.
        return disabling || !"4".equals(service.lookup("KEY_ENABLE_BLUETOOTH_ON_LOCATION")) || service.checkBluetoothVeto();
    }

    @Override
    public void onPreferenceChanged(PreferenceStore store, String key, Object oldValue, Object newValue) {
        if ("KEY_ENABLE_BLUETOOTH_ON_LOCATION".equals(key)) {
            if ("4".equals(newValue)) {
                // Location updates are stopped only when recognition will really be registered, so
                // a veto leaves location tracking running.
                if (!shouldSkipEnable()) {
                    service.disableLocationUpdates();
                    enableRecognition();
                }
            } else {
                // disable
                disableRecognition();
                // The flag is set after disableRecognition, so that call is not affected; the
                // finally clears it even if enableLocationUpdates throws, or every later enable
                // would be skipped.
                disabling = true;
                try {
                    service.enableLocationUpdates();
                } finally {
                    disabling = false;
                }
            }
            logger.debugFormat("{0} handled by {1}", key, ActivityRecognitionListener.class.getSimpleName());
        }
    }

    @Override
    public void onWalking(DetectedActivity recognition) {
        logger.verboseFormat("onRunning({0})", recognition);
    }

    @Override
    public void onEnterWalking() {
        logger.verboseMessage("onEnterWalking()");
    }

    @Override
    public void onRunning(DetectedActivity recognition) {
        logger.verboseFormat("onWalking({0})", recognition);
    }

    @Override
    public void onExitWalking() {
        logger.verboseMessage("onExitWalking()");
    }

    @Override
    public void onStill(DetectedActivity recognition) {
        logger.verboseFormat("onStill({0})", recognition);
    }

    @Override
    public void onEnterOnFoot() {
        logger.verboseMessage("onEnterOnFoot()");
    }

    @Override
    public void onOnFoot(DetectedActivity recognition) {
        logger.verboseFormat("onOnFoot({0})", recognition);
    }

    @Override
    public void onEnterOnBicycle() {
        logger.verboseMessage("onEnterOnBicycle()");
    }

    @Override
    public void onOnBicycle(DetectedActivity recognition) {
        logger.verboseFormat("onOnBicycle({0})", recognition);
    }

    @Override
    public void onExitOnFoot() {
        logger.verboseMessage("onExitOnFoot()");
    }

    @Override
    public void onInVehicle(DetectedActivity recognition) {
        logger.verboseFormat("onInVehicle({0})", recognition);
        logger.info("Car activity detected.");
        // Confidence runs from 0 to 100; a reading of 49 is ignored and a reading of 50 or more
        // enables Bluetooth with the preference timeout.
        if (recognition.getConfidence() >= 50) {
            service.bluetooth.enableWithTimeoutSetting();
        }
    }

    @Override
    public void onEnterStill() {
        logger.verboseMessage("onEnterStill()");
    }

    @Override
    public void onTilting(DetectedActivity recognition) {
        logger.verboseFormat("onTilting({0})", recognition);
    }

    @Override
    public void onEnterInVehicle() {
        logger.verboseMessage("onEnterInVehicle()");
        logger.info("Car activity detected.");
        // Unlike onInVehicle, this path enables Bluetooth with no threshold check.
        service.bluetooth.enableWithTimeoutSetting();
    }

    @Override
    public void onUnknown(DetectedActivity recognition) {
        logger.verboseFormat("onUnknown({0})", recognition);
    }

    @Override
    public void onExitOnBicycle() {
        logger.verboseMessage("onExitOnBicycle()");
    }

    @Override
    public void onExitInVehicle() {
        logger.verboseMessage("onExitInVehicle()");
    }

    @Override
    public void onExitRunning() {
        logger.verboseMessage("onExitRunning()");
    }

    @Override
    public void onEnterTilting() {
        logger.verboseMessage("onEnterTilting()");
    }

    @Override
    public void onExitTilting() {
        logger.verboseMessage("onExitTilting()");
    }

    @Override
    public void onExitStill() {
        logger.verboseMessage("onExitStill()");
    }

    @Override
    public void onEnterRunning() {
        logger.verboseMessage("onEnterRunning()");
    }

    @Override
    public void onExitUnknown() {
        logger.verboseMessage("onExitUnknown()");
    }

    /**
     * Unregister activity recognition pending intent.
     */
    public void disableRecognition() {
        logger.verboseMessage("disable()");
        // Does nothing when no request is registered, so calling it twice, or before any enable,
        // posts no notification.
        if (isRegistered()) {
            // The updates are removed before the intent is cancelled, and the field is cleared
            // last, so isRegistered turns false only after both.
            ActivityRecognition.getClient(service).removeActivityTransitionUpdates(pendingIntent);
            pendingIntent.cancel();
            pendingIntent = null;
            String message = service.getString(R.string.NOTIFICATION_ACTIVITY_RECOGNITION_DISABLED);
            service.notifyMessage(message);
            logger.info(message);
        }
    }

    /**
     * Register pending intent for activity recognition.
     */
    public void enableRecognition() {
        logger.verboseMessage("enable()");
        if (!isRegistered() && !shouldSkipEnable()) {
            logger.debug("Registering for activity recognition.");
            NotificationHelper.takePendingNotification();
            Intent intent = new Intent();
            intent.setAction(ActivityRecognitionReceiver.action);
            // Request code 0 with FLAG_UPDATE_CURRENT, so a matching broadcast intent already held
            // by the system is reused rather than a second one being made.
            pendingIntent = PendingIntent.getBroadcast(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Keeps the intent of this particular request for the failure listener, which runs
            // later, when the field may already hold another intent or null.
            final PendingIntent requested = pendingIntent;
            List<ActivityTransition> requests = buildDetectionRequests();
            ActivityTransitionRequest request = new ActivityTransitionRequest(requests);
            final Task<Void> task = ActivityRecognition.getClient(service).requestActivityTransitionUpdates(request, pendingIntent);
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    // Only this success callback confirms the registration to the user; the field
                    // was already set before the task finished.
                    String message = service.getString(R.string.NOTIFICATION_ACTIVITY_RECOGNITION_ENABLED);
                    service.notifyMessage(message);
                    logger.info(message);
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    logger.errorThrowable(exception);
                    // Clearing the field on failure makes isRegistered() false, so a later
                    // enableRecognition can retry. A disable, or a newer request, has already
                    // replaced this request's intent.
                    if (pendingIntent == requested) {
                        pendingIntent.cancel();
                        pendingIntent = null;
                    }
                    String message = service.getString(R.string.NOTIFICATION_ACTIVITY_RECOGNITION_FAILURE_ENABLING, exception.getMessage());
                    if (exception instanceof ResolvableApiException) {
                        // This local pendingIntent is the resolution from the exception and hides
                        // the field of the same name, which was handled above.
                        PendingIntent pendingIntent = ((ResolvableApiException) exception).getResolution();
                        Intent intent = new Intent(service.getApplicationContext(), MainActivity.class);
                        intent.putExtra("pendingIntent", pendingIntent);
                        // The flags let the activity be started from the service, which is not an
                        // Activity; MainActivity gets the resolution intent under the extra
                        // "pendingIntent".
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        service.notifyMessageWithIntent(message, intent);
                        service.startActivity(intent);
                    } else {
                        service.notifyMessage(message);
                    }
                }
            });
        }
    }

    /**
     * Removes the receiver and this listener. Any recognition registration stays until
     * disableRecognition is called.
     */
    public void destroy() {
        // Only acts once per initialize, so a second destroy is a no-op.
        if (isInitialized()) {
            logger.debug("Finalizing ActivityRecognitionListener.");
            service.removeReceiverEntry(receiver);
            receiver = null;
            service.removeListener(this);
        }
    }

    public void initialize() {
        // Only acts when no receiver exists, so repeated calls register the receiver and the
        // listener once.
        if (!isInitialized()) {
            logger.debug("Initializing ActivityRecognitionListener.");
            receiver = new ActivityRecognitionReceiver(this);
            service.addReceiverEntry(receiver);
            service.addListener(this);
        }
    }

    /**
     * @return Is intent registered.
     */
    public boolean isRegistered() {
        return pendingIntent != null;
    }

    /**
     * @return Is initialized.
     */
    public boolean isInitialized() {
        return receiver != null;
    }

    /**
     * Build detection requests.
     */
    protected List<ActivityTransition> buildDetectionRequests() {
        // Builds two transitions for activity type 0, one with transition value 0 and one with
        // value 1; each gets a fresh builder.
        List<ActivityTransition> list = new ArrayList<ActivityTransition>();
        ActivityTransition.Builder builder = new ActivityTransition.Builder();
        builder.setActivityType(0);
        builder.setActivityTransition(0);
        list.add(builder.build());
        builder = new ActivityTransition.Builder();
        builder.setActivityType(0);
        builder.setActivityTransition(1);
        list.add(builder.build());
        return list;
    }
}
