/*
 * Builds the app's external files directory as /Android/data/<package>/files/ under the external
 * storage root.
 */
package app.ipc;

import android.content.Context;
import android.os.Environment;

import app.util.AppInfo;

import java.io.File;

public class StorageDirs {
	public static File getDataDir(Context context) { return new File( Environment.getExternalStorageDirectory(), getDataPath(context)); }
	public static final String getDataPath(Context context) { return "/Android/data/"+AppInfo.getPackageName(context)+"/files/"; }
}
