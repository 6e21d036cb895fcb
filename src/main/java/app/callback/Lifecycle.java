/*
 * Start-up and shutdown hooks; ListenerRegistry bounds its listener type by this interface.
 */
package app.callback;

public interface Lifecycle {

	public void onStartup();

	public void onShutdown();
	
}
