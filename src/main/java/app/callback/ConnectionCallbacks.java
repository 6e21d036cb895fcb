package app.callback;

/**
 * Most events have a matching ListenerAdded callback that receives the listener involved. onSync
 * through onCancel have none.
 */
public interface ConnectionCallbacks {
	void onConnectStart();
	void onConnectListenerAdded(com.google.android.gms.location.h listener);
	void onConnectStop();
	void onConnectListenerRemoved(com.google.android.gms.location.h listener);
	
	void onPauseRequested();
	void onPauseListenerAdded(com.google.android.gms.location.h listener);
	
	void onResumeRequested();
	void onResumeListenerAdded(com.google.android.gms.location.h listener);
	
	void onResetRequested();
	void onResetListenerAdded(com.google.android.gms.location.h listener);
	
	void onRefresh();
	void onRefreshListenerAdded(com.google.android.gms.location.h listener);

	void onUpdate();
	void onUpdateListenerAdded(com.google.android.gms.location.h listener);
	
	void onFinish();
	void onFinishListenerAdded(com.google.android.gms.location.h listener);
	
	void onSync();
	
	void onClear();
	
	void onSave();
	
	void onLoad();
	
	void onStartScan();
	
	void onStopScan();
	
	void onPrepare();
	
	void onCancel();
}
