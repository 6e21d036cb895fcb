package app.callback;

import com.google.android.gms.location.DetectedActivity;

/**
 * Most events have a matching ListenerAdded callback that receives the listener involved. onSync
 * through onCancel have none.
 */
public interface ConnectionCallbacks {
	void onConnectStart();
	void onConnectListenerAdded(DetectedActivity listener);
	void onConnectStop();
	void onConnectListenerRemoved(DetectedActivity listener);
	
	void onPauseRequested();
	void onPauseListenerAdded(DetectedActivity listener);
	
	void onResumeRequested();
	void onResumeListenerAdded(DetectedActivity listener);
	
	void onReset();
	void onResetListenerAdded(DetectedActivity listener);
	
	void onRefresh();
	void onRefreshListenerAdded(DetectedActivity listener);

	void onUpdate();
	void onUpdateListenerAdded(DetectedActivity listener);
	
	void onFinish();
	void onFinishListenerAdded(DetectedActivity listener);
	
	void onSync();
	
	void onClear();
	
	void onSave();
	
	void onLoad();
	
	void onStartScan();
	
	void onStopScan();
	
	void onPrepare();
	
	void onCancel();
}
