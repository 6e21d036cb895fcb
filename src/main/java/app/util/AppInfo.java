/*
 * Static helpers that read facts about the running app from its Context and package manager: the
 * package name, version name, manifest meta-data, whether a permission is granted and the
 * debuggable flag. They also expand class names that start with a dot.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfo {
	/**
	 * A leading dot marks a name relative to the app's package, so ".Main" becomes the package
	 * name followed by ".Main". An empty className throws from charAt(0).
	 */
	public static String qualifyName(Context context, String className) {
		if (className.charAt(0) == '.') {
			return getPackageName(context) + className;
		} else {
			return className;
		}
	}
	public static String resolveName(String packageName, String className) {
		if (className.charAt(0) == '.') {
			return packageName + className;
		} else {
			return className;
		}
	}

	public static String getPackageName(Context context) {
		return context.getApplicationInfo().packageName;
	}

	public static String getVersionName(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(getPackageName(context), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// Null is returned both when the app has no meta-data at all and when the key is
			// absent. A non-string value makes the cast throw ClassCastException.
			if (ai.metaData == null) return null;
			return (String) ai.metaData.get(key);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}		
	}
	
    public static boolean hasPermission(Context context, String perm) {
    	return context.getPackageManager().checkPermission(perm, getPackageName(context)) == PackageManager.PERMISSION_GRANTED;
    }
    
    public static boolean isDebuggable(Context context) {
    	return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }
}
