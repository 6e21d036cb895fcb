package app.callback;

/**
 * Callback interface for state changes in the phone, phone service and
 * cellular connection.
 */

public interface PhoneListener {

	public void onPhoneIdle();

	public void onPhoneOffHook();

	public void onPhoneRinging();
	
	public void onPhoneInService();
	
	public void onPhoneOutOfService();
	
	public void onPhoneEmergencyOnly();

	public void onPhonePowerOff();
}
