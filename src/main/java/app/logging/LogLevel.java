/*
 * Holds one Log priority threshold; TaggedLogger logs only at or above it.
 */
package app.logging;

import android.util.Log;

public class LogLevel {

	private int level = Log.VERBOSE;
	
	public LogLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

}
