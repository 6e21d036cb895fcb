/*
 * Callbacks for an alarm firing or being cancelled, with its Intent.
 */
package app.callback;

import android.content.Context;
import android.content.Intent;

public interface AlarmCallback {
	void onAlarm(Context context, Intent intent);
	void onAlarmCancelled(Context context, Intent intent);
}
