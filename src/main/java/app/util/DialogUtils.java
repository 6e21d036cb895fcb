/*
 * Shows help, alert and yes/no dialogs on an Activity, and starts services in a way that depends
 * on the API level. Help pages live in assets under a localized prefix string resource, so
 * isHelpAvailable, loadHelpText and showHelpDialog all build their paths from that prefix plus a
 * key. The alert and yes/no dialogs are built inside runOnUiThread, so they may be requested from
 * any thread. The showMessage and showDialogWith methods only forward to showAlertDialog or
 * showYesNoDialog, filling in null titles or callbacks.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;

import app.resources.IdRes;
import app.resources.LayoutIds;
import app.resources.StringRes;
import app.logging.LogFactory;

import java.io.IOException;

public class DialogUtils {
	static {
		LogFactory.getClassLogger(DialogUtils.class);
	}

	public static String loadHelpText(Context context, String helpKey) {
		try {
			// A missing help file surfaces as a RuntimeException that wraps the IOException, so
			// callers can check isHelpAvailable first.
			return AssetUtils.readAssetText(context, context.getString(StringRes.LOCALIZED_HELP_PREFIX) + helpKey);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}		
	}

	public static boolean isHelpAvailable(Context context, String helpKey) {
		return AssetUtils.assetExists(context, context.getString(StringRes.LOCALIZED_HELP_PREFIX) + helpKey);
	}
	
	public static Dialog showHelpDialog(final Activity activity, String title, String helpKey) {
		// Null is returned instead of a dialog when the activity is finishing or destroyed, so
		// callers must handle null.
		if (activity.isDestroyed() || activity.isFinishing()) return null;
		
		AlertDialog.Builder builder = new AlertDialog.Builder( 
				new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light_Dialog));
		
		if (title != null) builder.setTitle(title);
		
		View view = View.inflate(activity, LayoutIds.web_view, null);
		WebView web = view.findViewById(IdRes.webView);		
		web.loadUrl(helpKey.replace("help://", AssetUtils.toAssetUri(activity.getString(StringRes.LOCALIZED_HELP_PREFIX))));
		builder.setView(view);
		builder.setPositiveButton(StringRes.BUTTON_CLOSE, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.show();
	}

	public static void startServiceCompat(Context context, Intent intent) {
		// From Android O, startForegroundService is used, and the started service must then call
		// startForeground soon after. Older releases use plain startService.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}
	
	public static PendingIntent createServicePendingIntent(Context context, int requestCode, Intent intent, int flags) {
		// The PendingIntent uses the same start method that startServiceCompat picks on the same
		// API level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return PendingIntent.getForegroundService(context, requestCode, intent, flags);
		} else {
			return PendingIntent.getService(context, requestCode, intent, flags);
		}
		
	}
	
	public static void showYesNoDialog(final Activity activity, final String message,
			final Runnable yesCallback, final Runnable noCallback) {
		
		if (activity.isDestroyed() && activity.isFinishing()) return;
		
		// The dialog is built on the UI thread. setCancelable(false) stops back or outside taps
		// from closing it, so one of the two buttons decides.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(activity.getString(StringRes.BUTTON_YES),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// yesCallback is run without a null check, so it must be non-null,
							// while noCallback may be null.
							yesCallback.run();
							dialog.dismiss();
						}
					})
					.setNegativeButton(activity.getString(StringRes.BUTTON_NO),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (noCallback != null) noCallback.run();
							dialog.cancel();
						}
					}
				);
				builder.show();
				
			}
		});
	}
	
	public static void showAlertDialog(final Activity activity, final String message, 
			final String title, final Runnable closeCallback) {
		
		if (activity.isDestroyed() && activity.isFinishing()) return;
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				if (title != null) builder.setTitle(title);					
				builder.setMessage(message);
				builder.setPositiveButton(activity.getString(StringRes.BUTTON_CLOSE), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog is dismissed before the optional closeCallback runs.
						dialog.dismiss();
						if (closeCallback != null) {
							closeCallback.run();
						}
					}	
				});
				builder.show();
			}
		});
	}
	
	public static void showMessage(final Activity activity, String message) {
		showMessageWithTitle(activity, message, null);
	}
	
	public static void showMessageWithTitle(final Activity activity, String message, String title) {
		showAlertDialog(activity, message, title, null);
	}
	
	public static void showDialogWithNegative(final Activity activity, final String message, 
			final Runnable closeCallback) {
		showAlertDialog(activity, message, null, closeCallback);
	}	

	public static void showDialogWithPositive(final Activity activity, final String message, 
			final Runnable yesCallback) {
		showYesNoDialog(activity, message, yesCallback, null);		
	}
}
