package app.callback;

/**
 * Callback interface for headset state, connect, disconnect and reset.
 */

public interface HeadsetListener {
	
	void onHeadsetStateChanged();
	
	/**
	 * Connect and disconnect both carry the name and microphone flag.
	 */
	void onHeadsetConnected(String name, boolean hasMicrophone);
	
	void onHeadsetDisconnected(String name, boolean hasMicrophone);
	
	void onHeadsetReset();
}
