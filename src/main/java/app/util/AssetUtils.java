/*
 * Reads files bundled in the APK's assets: it builds WebView asset URIs, tests whether an asset
 * exists by opening it, and loads a whole asset as UTF-8 text.
 */
package app.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class AssetUtils {
	public static String toAssetUri(String name) {
		return "file:///android_asset/" + name;
	}
	
	public static boolean assetExists(Context context, String name) {
		AssetManager am = context.getAssets();
		// Existence is tested by opening and then closing the stream, and any IOException,
		// including not found, yields false.
		try {
			InputStream is = am.open(name);
			if (is == null) return false;
			is.close();
			return true;
		} catch (IOException ignored) {
			
		}
		return false;		
	}
	
	
	public static String readAssetText(Context context, String name) throws IOException {
		AssetManager am = context.getAssets();
		InputStream is = am.open(name);
		try {
			BufferedReader dis = new BufferedReader(new InputStreamReader(new BufferedInputStream(is), StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			
			// A newline goes only between lines, so the result has no trailing newline. For
			// example, "a\nb\n" reads back as "a\nb".
			String line = dis.readLine();
			while (line != null) {
				sb.append(line);
				line = dis.readLine();
				if (line != null) {
					sb.append("\n");
				}
			}
			return sb.toString();
		} finally {
			is.close();			
		}
	}	
}
