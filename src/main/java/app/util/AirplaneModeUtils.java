/*
 * Reports whether airplane mode is on by reading the platform setting, picking the global or
 * system settings table by API level; a missing setting counts as off.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class AirplaneModeUtils {
	@TargetApi(17)
	public static boolean isAirplaneModeOn(Context context) {
		int sdkVersion = Build.VERSION.SDK_INT;
        ContentResolver cr = context.getContentResolver();
		if (sdkVersion >= 17) {
			return 0 != Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0);
		} else {
			return 0 != Settings.System.getInt(cr, Settings.System.AIRPLANE_MODE_ON, 0);
		}		
	}
}
