package app.callback;

/**
 * Callback interface for headset buttons, plug and unplug.
 */

public interface HeadsetListener {
	
	void onHeadsetButtonPressed();
	
	/**
	 * Plug and unplug both carry the name and microphone flag.
	 */
	void onHeadsetPlugged(String name, boolean hasMicrophone);
	
	void onHeadsetUnplugged(String name, boolean hasMicrophone);
	
	void onHeadsetButtonLongPressed();
}
