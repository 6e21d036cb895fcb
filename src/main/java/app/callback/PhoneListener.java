package app.callback;

/**
 * Callback interface for state changes in the phone, phone service and
 * cellular connection.
 */

public interface PhoneListener {

	/**
	 * Only idle and offhook call states have callbacks here, with no ringing.
	 */
	public void onCallStateIdle();

	public void onCallStateOffhook();

	public void onServiceStateChanged();
	
	public void onSignalChanged();
	
	public void onDataActivity();
	
	public void onDataConnected();

	public void onCellLocationChanged();
}
