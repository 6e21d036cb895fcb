/*
 * Builds Android Messages and sends them through a Messenger, stamping each with the stored
 * replyTo Messenger. Payloads go into the message data via BundleCodec when they are CellInfo,
 * CellGroup or anything not Parcelable, Parcelable arrays included; other single Parcelables go
 * into Message.obj. The static deliver ignores a dead remote and rethrows other RemoteExceptions
 * unchecked.
 */
package app.ipc;

import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import app.cell.CellGroup;
import app.cell.CellInfo;

public class MessengerClient  {
	private final Messenger messenger;
	private final Handler handler;
	private Messenger replyTo;
	
	private MessengerClient(Handler handler, Messenger useMessenger) {
		this.handler= handler;
		this.messenger= useMessenger; 
	}
	
	public MessengerClient(Messenger useMessenger) {
		// Resolves to the two-Messenger constructor with a null replyTo; both public constructors
		// leave handler null.
		this(useMessenger, null);
	}
	
	public MessengerClient(Messenger destination, Messenger replyTo ) {
		this( (Handler)null, destination);
		setReplyTo(replyTo);
	}
	
	public static void sendCode(Messenger messenger, int code) {
		deliver( messenger, Message.obtain(null, code) );
	}
	
	public static void deliver(final Messenger messenger, final Message message) {
		try {
			// DeadObjectException is caught before its superclass RemoteException, so a vanished
			// receiver is silently dropped while other remote failures surface.
			messenger.send(message);
		} catch (DeadObjectException e) {
			
		} catch( RemoteException re) {
			throw new RuntimeException(re);
		}
	}
	
	public Message createMessage(int code) {
		final Message message;
		message= Message.obtain(handler, code);
		message.replyTo= replyTo;
		return message;
	}
	
	public Message createMessage(int code, Object data) {
		final Message m;
		m= createMessage(code);
		if( data instanceof CellInfo || data instanceof CellGroup || ! (data instanceof Parcelable)) {
			m.setData( BundleCodec.toBundle(data) );
		} else	 {
			m.obj= data;
		}
		return m;
	}
	
	public Message createMessage(int code, Parcelable... data) {
		// Casting to Object selects the single-object overload instead of recursing; the array
		// then goes into the bundle as a Parcelable[].
		return createMessage( code, (Object)data);
	}
	
	public void sendBundle(int code, Bundle bundle) {
		final Message m;
		m= createMessage(code);
		m.setData(bundle);
		send(m);
	}
	
	public void send(Message message) {
		if( messenger != null) {
			MessengerClient.deliver(messenger, message);
		} else {
			message.sendToTarget();
		}
	}
	
	public void setReplyTo(Messenger replyTo) {
		this.replyTo= replyTo;
	}
	
	public void sendEmpty(int code) {
		send(createMessage(code));
	}
	
	public void sendObject(int code, Object data) {
		send(createMessage(code, data));
	}
	
	public void sendParcelables(int code, Parcelable... data) {
		send(createMessage(code, data));
	}
}
