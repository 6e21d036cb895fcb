/*
 * Posts app notifications and keeps static records of them: a map from id to spec for ordinary
 * sends and a single pending slot for autostart sends. buildNotification configures a
 * NotificationCompat builder and wraps it in a spec without posting it. sendNotification builds
 * and posts the spec, then files it in the slot or the map. While the slot is filled, ordinary
 * sends are filed but not shown until takePendingNotification empties the slot. Channel creation
 * and deletion act only on Android O and later.
 */
package de.rennovan.android.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.logging.LogFactory;
import app.logging.TaggedLogger;

public class NotificationHelper {

	private static final TaggedLogger log = LogFactory.getClassLogger(NotificationHelper.class);
	/**
	 * Set only by an autostart send and cleared only by takePendingNotification.
	 */
	private static NotificationSpec pendingNotification;
	private static final Map<Integer, NotificationSpec> notifications = new HashMap<Integer, NotificationSpec>();

	/**
	 * Clears the specified notification. Removes the reference from the notification map.
	 * @param context
	 *        The context of the application.
	 * @param id
	 *        The notification ID to clear.
	 * @return Returns -1 if the notification was cleared, otherwise the given ID. This allows to re-assign the ID to the notification variable.
	 */
	public static int cancelNotification(Context context, int id) {

		int result = id;
		// Example: id 5 is cancelled, dropped from the map and turned into -1. Id -1 or 0 is
		// returned as is, and the manager is not touched.
		if (id > 0) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(id);
			notifications.remove(id);
			result = -1;
		}
		return result;
	}

	public static NotificationSpec getNotification(int id) {
		return notifications.get(id);
	}

	public static NotificationSpec buildNotification(Context context, String channelId, int icon, CharSequence title, CharSequence message, Uri defaultUri, int priority, Intent intent, int flags) {

		log.verbose("createNotification({0}, {1}, {2}, {3}, {4})", channelId, title, message, defaultUri, priority);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		builder.setSmallIcon(icon);
		builder.setContentTitle(title);
		builder.setPriority(priority);
		builder.setAutoCancel(true);
		builder.setSound(defaultUri);
		// The message becomes the spec's `title`, which build() uses as content text, big text and
		// ticker; the builder keeps `title` as the heading.
		NotificationSpec result = new NotificationSpec(builder, message, intent, flags);
		return result;
	}

	public static CharSequence getPendingTitle() {
		return hasPendingNotification() ? pendingNotification.title : null;
	}

	public static void sendNotification(Context context, int id, NotificationSpec spec, boolean hasAutostartScreen) {

		log.verboseFormat("sendNotification({0}, {1}, {2})", id, spec, hasAutostartScreen);
		if (spec != null) {

			// Example: an autostart send is always posted and fills the slot. A later ordinary
			// send while the slot is full is stored in the map but not posted.
			if (hasAutostartScreen || !hasPendingNotification()) {

				Notification notification = spec.build(context);
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.notify(id, notification);

				Uri defaultUri = notification.sound;
				if (defaultUri == null) {
					log.debugFormat("Notification sent: {0}", notification.tickerText);
				} else {
					log.debugFormat("Notification sent: {0}, {1}", notification.tickerText, defaultUri);
				}
			}

			// Filing happens whether or not the spec was posted above.
			if (hasAutostartScreen) {
				pendingNotification = spec;
			} else {
				notifications.put(id, spec);
			}
		}
	}

	public static void deleteChannel(Context context, String channelId) {

		// Notification channels exist from API 26 (O), so on older versions this method does
		// nothing, and the same holds for createChannel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

			List<NotificationChannel> channels = notificationManager.getNotificationChannels();
			for (NotificationChannel channel : channels) {
				if (channelId.equals(channel.getId())) {
					notificationManager.deleteNotificationChannel(channel.getId());
				}
			}
		}
	}

	public static void createChannel(Context context, String channelId, int resTitle, int resDescription, int importance, Uri soundUri) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			CharSequence title = context.getString(resTitle);
			String description = context.getString(resDescription);
			NotificationChannel channel = new NotificationChannel(channelId, title, importance);
			channel.setDescription(description);

			// Without a URI, the channel is created without an explicit sound setting.
			if (soundUri != null) {
				channel.setSound(soundUri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
			}

			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	public static NotificationSpec takePendingNotification() {
		NotificationSpec result = pendingNotification;
		// Emptying the slot lets later ordinary sends be posted again.
		pendingNotification = null;
		return result;
	}

	// private methods
	private static boolean hasPendingNotification() {
		return pendingNotification != null;
	}

}
