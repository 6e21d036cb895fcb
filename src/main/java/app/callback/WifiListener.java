/*
 * Callbacks that separate Wi-Fi being enabled or disabled from connecting or disconnecting.
 */
package app.callback;

public interface WifiListener {
	void onWifiEnabled();
	void onWifiDisabled();
	void onWifiDisconnected();
	void onWifiConnected();
}
