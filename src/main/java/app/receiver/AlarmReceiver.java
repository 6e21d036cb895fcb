/*
 * Schedules alarms through AlarmManager and reacts when they fire, carrying every scheduling
 * parameter as an extra on the broadcast intent. scheduleAlarm builds a PendingIntent for the
 * subclass's action and arms it; on delivery the registered handler increments the count in the
 * intent and calls onAlarm, then handleAlarm decides from the extras whether to re-arm, leave
 * AlarmManager repeating, or cancel and call onAlarmCancelled.
 */
package app.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.callback.AlarmCallback;

import de.rennovan.android.app.BaseReceiver;
import de.rennovan.android.app.ReceiverAction;

public abstract class AlarmReceiver extends BaseReceiver {
	public static final String extraTime= AlarmReceiver.class.getName()+".EXTRA_TIME";
	public static final String extraInterval= AlarmReceiver.class.getName()+".EXTRA_INTERVAL";
	public static final String extraExact= AlarmReceiver.class.getName()+".EXTRA_EXACT";
	public static final String extraRtc= AlarmReceiver.class.getName()+".EXTRA_RTC";
	public static final String extraWakeup= AlarmReceiver.class.getName()+".EXTRA_WAKEUP";
	public static final String extraCount= AlarmReceiver.class.getName()+".EXTRA_COUNT";
	public static final String extraCurrentCount= AlarmReceiver.class.getName()+".EXTRA_CURRENT_COUNT";
	public static final String extraFlags= AlarmReceiver.class.getName()+".EXTRA_FLAGS";

	/**
	 * getActionName is called during construction, so an override must not depend on subclass
	 * fields, which are not yet initialized.
	 */
	public AlarmReceiver(final Context context, final AlarmCallback callback) {

		// cancel any previously scheduled alarms
		cancelAlarm(context);

		register( new ReceiverAction( getActionName() ) {
			
			@Override
			protected void handle(Context context, Intent intent) {
				int currentCount= intent.getIntExtra(extraCurrentCount, 0);
				
				// avoid overflow
				if(currentCount < Integer.MAX_VALUE) {
					// Written into the received intent, which handleAlarm then passes to
					// PendingIntent.getBroadcast so the next delivery carries the new count.
					intent.putExtra(extraCurrentCount, currentCount+1);
				}
				
				callback.onAlarm(context, intent);
				handleAlarm(context, intent, callback);
			}
		});
	}
	
	private int alarmType(boolean rtc, boolean wakeup) {
		final int type;
		
		if( rtc ) {
			if( wakeup ) {
				type= AlarmManager.RTC_WAKEUP;
			} else {
				type= AlarmManager.RTC;
			}
		} else {
			if( wakeup ) {
				type= AlarmManager.ELAPSED_REALTIME_WAKEUP;
			} else {
				type= AlarmManager.ELAPSED_REALTIME;
			}
		}
		
		return type;
	}
	private void handleAlarm(Context context, Intent intent, AlarmCallback callback) {
		final AlarmManager alarmManager;
		final int maxCount;
		final boolean repeat;
		final int flags;
		final PendingIntent pendingIntent;

		maxCount= intent.getIntExtra(extraCount, -1);
		// A count of 1, or a missing extra (-1), means a single alarm: nothing is re-armed and
		// onAlarmCancelled is not called.
		repeat= maxCount > 1;

		if (repeat) {
			int count;
			
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			flags= intent.getIntExtra(extraFlags, 0);

			// With FLAG_UPDATE_CURRENT this replaces the extras of the existing PendingIntent,
			// which is how an inexact repeating alarm sees the incremented count on its next
			// firing.
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);

			count= intent.getIntExtra(extraCurrentCount, 0);

			// For inexact repeating alarms (flags exactly FLAG_UPDATE_CURRENT) the limit applies
			// here: with count 3, deliveries 1 and 2 pass, delivery 3 fails 3 < 3 and reaches the
			// cancel branch, so onAlarm runs three times.
			if( isInfinite(maxCount) || flags != PendingIntent.FLAG_UPDATE_CURRENT
					|| (count > 0 && count < maxCount) ) {
				// Exact alarms are one-shot, so each further firing must be armed here; inexact
				// ones repeat on their own and need nothing.
				if( flags != PendingIntent.FLAG_UPDATE_CURRENT ) {
					int currentCount= intent.getIntExtra(extraCurrentCount, Integer.MAX_VALUE);
					
					if( currentCount < maxCount) {
						final long delay;
						final boolean rtc;
						final boolean wakeup;
						final long startTime;
						final int alarmType;

						delay= intent.getLongExtra(extraInterval, -1);
						rtc= intent.getBooleanExtra(extraRtc, false);
						wakeup= intent.getBooleanExtra(extraWakeup, false);
						// The start time uses the same clock as the alarm type chosen below, so
						// startTime + delay is a valid trigger in that time base.
						if (rtc) {
							startTime= System.currentTimeMillis();
						} else {
							startTime= SystemClock.elapsedRealtime();
						}
						alarmType= alarmType(rtc, wakeup);

						alarmManager.set(alarmType, startTime + delay, pendingIntent);
					} else {
						alarmManager.cancel(pendingIntent);
						callback.onAlarmCancelled(context, intent);
					}
				}
			} else {
				alarmManager.cancel(pendingIntent);
				callback.onAlarmCancelled(context, intent);
			}
		}
	}

	private boolean isInfinite(int count) {
		return count == Integer.MAX_VALUE;
	}
	
	private boolean isRepeating(int count) {
		return count > 1;
	}
	

	/**
	 * time is the absolute trigger time in the clock rtc selects: wall-clock milliseconds when
	 * true, elapsed realtime otherwise.
	 */
	public PendingIntent scheduleAlarm(Context context, long time, long interval, boolean exact, boolean rtc,
			boolean wakeup, int count) {

		// Counts of zero or below are rejected before anything is scheduled.
		checkCount(count);
		logger.debugFormat( "setAlarm: time=={0}, interval=={1}, exact=={2}, rtc=={3}, wakeup=={4}, count=={5}", 
				time, interval, exact, rtc, wakeup, count);
		
		final AlarmManager alarmManager;
		final PendingIntent pendingIntent;

		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// Exact alarms, repeating or not, are armed once as one-shot and re-armed by handleAlarm;
		// only inexact repeating alarms use setInexactRepeating.
		if (exact && isRepeating(count) || exact && !isRepeating(count)) {
			pendingIntent = buildPendingIntent(context, time, interval, exact, rtc, wakeup, count, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.set(alarmType(rtc, wakeup), time, pendingIntent);
		} else if (!exact && isRepeating(count)) {
			pendingIntent = buildPendingIntent(context, time, interval, exact, rtc, wakeup, count, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.setInexactRepeating(alarmType(rtc, wakeup), time, interval, pendingIntent);
		} else if (!exact && !isRepeating(count) ) {
			pendingIntent = buildPendingIntent(context, time, interval, exact, rtc, wakeup, count, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.set(alarmType(rtc, wakeup), time, pendingIntent);
		} else {
			throw new RuntimeException();
		}

		return pendingIntent;
	}
	
	protected Intent buildIntent(Context context, long time, long interval, boolean exact, boolean rtc,
			boolean wakeup, int count, int flags) {
		final Intent intent;
		intent= new Intent(getActionName());
		intent.putExtra(extraTime, time);
		intent.putExtra(extraInterval, interval);
		intent.putExtra(extraExact, exact);
		intent.putExtra(extraRtc, rtc);
		intent.putExtra(extraWakeup, wakeup);
		intent.putExtra(extraCount, count);
		intent.putExtra(extraFlags, flags);
		return intent;
	}
	
	private void checkCount(int count) {
		if ( count <= 0 ) {
			throw new RuntimeException("count must not be <= 0!");
		}
	}
	
	public void cancelAlarm(final Context context) {
		final AlarmManager alarmManager;
		final PendingIntent intent;
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		intent= buildCancelIntent(context);
		alarmManager.cancel(intent);
		// Inexact repeating alarms are built without FLAG_ONE_SHOT, which makes another identity.
		alarmManager.cancel(PendingIntent.getBroadcast(context, 0, new Intent(getActionName()), PendingIntent.FLAG_UPDATE_CURRENT));
	}
	
	protected PendingIntent buildCancelIntent(Context context) {
		// PendingIntent matching ignores extras, so this matches any exact or single alarm built
		// with this action and request code 0.
		return PendingIntent.getBroadcast(context, 0, new Intent(getActionName()), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	protected PendingIntent buildPendingIntent(Context context, long time, long interval, boolean exact, boolean rtc, boolean wakeup, int count, int flags) {
		return PendingIntent.getBroadcast(context, 0, buildIntent(context, time, interval, exact, rtc, wakeup, count, flags), flags);
	}

	protected String getActionName() {
		// Defaults to the runtime class name, so each subclass gets its own action and its own
		// alarms.
		return getClass().getName();
	}
}
