/*
 * A single no-argument callback for a reset event.
 */
package app.callback;

public interface ResetListener {
	void onReset();
}
