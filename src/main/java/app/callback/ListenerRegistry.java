package app.callback;

/** Adds and removes callback listeners */
public interface ListenerRegistry<L extends Lifecycle>  {

	/**
	 * Accepts only Lifecycle implementations, as fixed by the type bound.
	 */
	public void addListener(L listener);
	
	public void removeListener(L listener);
}
