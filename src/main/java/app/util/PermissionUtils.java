/*
 * Asks for a single runtime permission. When the caller gives rationale text and the platform says
 * a rationale should be shown, that text appears first in a yes/no dialog. Yes leads to the system
 * request with the caller's request code, and No shows a permission-denied message instead. The
 * outcome of the system request reaches the activity's permission-result callback, not this
 * method.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.resources.StringRes;
import app.logging.LogFactory;
import app.logging.TaggedLogger;
import lib.core.PermissionFilter;

public class PermissionUtils {
	private static final TaggedLogger log = LogFactory.getClassLogger(PermissionUtils.class);
	
	public static boolean hasPermission(Context context, String perm) {
    	return ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED;
    }
	
	public static void requestPermission(final Activity activity, final String permission, 
			String explanationRationale, final int reqCode) {
		
		log.verboseFormat("requestPermission({0}, {1})", permission, explanationRationale);

		if (permission == null) return;
		if (activity.isDestroyed() || activity.isFinishing()) return;
		if (hasPermission(activity, permission)) return;
	
		// The system request is made at once when PermissionFilter.isEmpty accepts the rationale,
		// or when the platform reports that no rationale is needed, for example on a first
		// request.
		if (PermissionFilter.isEmpty(explanationRationale) 
				|| !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
		) {
			log.verboseFormat("ActivityCompat.requestPermissions({0})", permission);
			ActivityCompat.requestPermissions(activity, new String[] {permission}, reqCode);			
		} else {
			log.verboseFormat("ActivityCompat.shouldShowRequestPermissionRationale({0}) returned true! User wants to see explanationRationale!", permission);						

			DialogUtils.showYesNoDialog(activity, explanationRationale, new Runnable() {

				@Override
				public void run() {
					log.verboseFormat("ActivityCompat.requestPermissions({0})", permission);
					ActivityCompat.requestPermissions(activity, new String[] {permission}, reqCode);						
				}						
			}, new Runnable() {
				@Override
				public void run() {
					DialogUtils.showMessage(activity, activity.getString(StringRes.MESSAGE_PERMISSION_DENIED));
				}
			});
		}
	}
	
}
