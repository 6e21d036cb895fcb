/*
 * Carries everything needed to post one notification: the preconfigured builder, the text, the
 * target intent and raw notification flags. build() turns the intent into a PendingIntent chosen
 * by the kind of the target component, then fills in the text, style, ticker and time. It builds
 * the Notification and keeps it in `notification`, with the stored flags written over the
 * builder's flags.
 */
package de.rennovan.android.app;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.logging.LogFactory;
import app.util.DialogUtils;
import lib.core.ReflectionUtils;

public class NotificationSpec {

	static {
		LogFactory.getClassLogger(NotificationSpec.class);
	}

	public final NotificationCompat.Builder builder;
	public final CharSequence title;
	public final Intent intent;
	public final int flags;
	private final boolean foreground;
	/**
	 * Stays null until build() runs, and each call to build() replaces it.
	 */
	public Notification notification;

	public NotificationSpec(NotificationCompat.Builder builder, CharSequence title, Intent intent, int flags) {

		this(builder, title, intent, flags, false);
	}

	public NotificationSpec(NotificationCompat.Builder builder, CharSequence title, Intent intent, int flags, boolean foreground) {

		this.builder = builder;
		this.title = title;
		this.intent = intent;
		this.flags = flags;
		this.foreground = foreground;
	}

	private PendingIntent buildPendingIntent(Context context) {

		// An intent with no component is always wrapped as an activity PendingIntent.
		if (intent.getComponent() == null) {
			return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		Class<Activity> ACTIVITY = Activity.class;
		// The named class decides whether the PendingIntent targets an activity, a service or a
		// broadcast.
		Class clazz = ReflectionUtils.findClass(intent.getComponent().getClassName());

		if (ACTIVITY.isAssignableFrom(clazz)) {
			return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		if (Service.class.isAssignableFrom(clazz)) {
			return foreground ? DialogUtils.createServicePendingIntent(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getService(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}

		if (BroadcastReceiver.class.isAssignableFrom(clazz)) {
			return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// Reached for any other class, for example a plain helper class named in the intent.
		throw new IllegalStateException(clazz.toString() + " must be assignable to Activity, Service, or BroadcastReceiver");
	}

	/**
	 * Builds the notification and stores the returned instance.
	 * @param context The Context of the application.
	 * @return The Notification instance that is used.
	 */
	public Notification build(Context context) {

		PendingIntent pendingIntent = buildPendingIntent(context);

		builder.setContentText(title);
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(title));
		builder.setTicker(title);
		builder.setContentIntent(pendingIntent);
		// The time is taken at build, so each send gets the current moment.
		builder.setWhen(System.currentTimeMillis());

		notification = builder.build();
		// Replaces every flag the builder set. For example, the auto-cancel flag from
		// setAutoCancel(true) survives only if `flags` also contains it.
		notification.flags = flags;

		return notification;
	}

}
