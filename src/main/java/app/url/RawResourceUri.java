package app.url;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

/**
 * Builds the android.resource Uri of a raw resource, e.g. for a notification sound.
 */
public final class RawResourceUri {
	public static Uri build(Context context, int resId) {
		return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resId);
	}
}
