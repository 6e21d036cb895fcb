/*
 * Wraps one object in a Binder; getValue returns it cast to the caller's type.
 */
package app.ipc;

import android.os.Binder;

public class ObjectBinder extends Binder {
	private final Object value;
	
	public ObjectBinder(final Object value) {
		this.value= value;
		
	}
	
	public <S> S getValue() {
		return (S) value;
	}
}
