/*
 * Builds a fresh RemoteViews from the layout, sets one button's image and click PendingIntent, and
 * pushes the result to every widget instance of the given provider class.
 */
package app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

public class WidgetClickUpdater {

	public static void setClickIntent(
		Context context,
		Class<? extends AppWidgetProvider> widgetClass,
		int layoutId,
		int buttonId,
		int resId,
		PendingIntent ci
	) {
		RemoteViews view = new RemoteViews(context.getPackageName(), layoutId);

		// set button image and click intent
		view.setImageViewResource(buttonId, resId);
		view.setOnClickPendingIntent(buttonId, ci);

		// submit widget update using RemoteViews object
		ComponentName componentName = new ComponentName(context, widgetClass);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		// The RemoteViews is newly built, so any other views show only what the layout itself
		// defines.
		widgetManager.updateAppWidget(componentName, view);
	}
}
