package app.callback;

/**
 * Notified on each standby alarm.
 */
public interface StandByListener {
	void onStandByAlarm();
}
