/*
 * Serves client requests by switching on msg.what. Codes 1 and 2 register or unregister a
 * MessengerServiceListener built from msg.replyTo and a name decoded from the message data. Codes
 * 3 and 11 call reset and disconnect. Codes 4 to 10 store a value read from the service in the
 * message and send a copy back to msg.replyTo. Unknown codes are logged and passed on to Handler's
 * default handling.
 */
package de.rentano.service;

import android.os.Handler;
import android.os.Message;

import app.logging.LogFactory;
import app.logging.TaggedLogger;
import app.ipc.BundleCodec;
import app.ipc.MessengerClient;

import java.util.List;

/**
 * Handle incoming requests from clients.
 */
public class ServiceHandler extends Handler {

	private final BluetoothStatus<ServiceListener> service;
	private final TaggedLogger logger = LogFactory.getObjectLogger(this);

	/**
	 * Constructor.
	 *
	 * @param service
	 *            Initial value for {@link #service}.
	 */
	public ServiceHandler(final BluetoothStatus<ServiceListener> service) {
		super();
		this.service = service;
	}

	/* (non-Javadoc)
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	@Override
	public void handleMessage(final Message msg) {

		final int what = msg.what;
		switch (what) {
		case 1:
			// Add a listener
			final String name = BundleCodec.fromBundle(msg.getData());
			logger.debug("Message.replyTo: {0}", msg.replyTo);
			final MessengerServiceListener listener = new MessengerServiceListener(msg.replyTo, name);
			service.addListener(listener);
			break;
		case 2:
			// Remove a listener
			final String name1 = BundleCodec.fromBundle(msg.getData());
			// Removal relies on equality rather than identity. This fresh instance matches the
			// registered one whenever the names match, because MessengerServiceListener.equals
			// compares only the name. The replyTo of this message does not affect which listener
			// is removed.
			final MessengerServiceListener listener1 = new MessengerServiceListener(msg.replyTo, name1);
			service.removeListener(listener1);
			break;
		case 3:
			service.reset();
			break;
		case 4:
			msg.arg1 = service.getState();
			// Message.obtain(msg) sends a copy that keeps the request's what code along with the
			// value just set. The handled message itself is recycled once this method returns.
			MessengerClient.deliver(msg.replyTo, Message.obtain(msg));
			break;
		case 5:
			msg.obj = service.getBluetoothDevice();
			MessengerClient.deliver(msg.replyTo, Message.obtain(msg));
			break;
		case 6:
			msg.setData(BundleCodec.toBundle(service.getDeviceHistory()));
			MessengerClient.deliver(msg.replyTo, Message.obtain(msg));
			break;
		case 7:
			msg.setData(BundleCodec.toBundle(service.getStartTime()));
			MessengerClient.deliver(msg.replyTo, Message.obtain(msg));
			break;
		case 8:
			msg.setData(BundleCodec.toBundle(service.getInterval()));
			MessengerClient.deliver(msg.replyTo, Message.obtain(msg));
			break;
		case 9:
			msg.setData(BundleCodec.toBundle(service.getDevices()));
			MessengerClient.deliver(msg.replyTo, Message.obtain(msg));
			break;
		case 10:
			final List<String> names = service.getNames();
			// The list is converted to a String[] before encoding. An empty list gives an empty
			// array.
			final Object nameArray = names.toArray(new String[names.size()]);
			msg.setData(BundleCodec.toBundle(nameArray));
			MessengerClient.deliver(msg.replyTo, Message.obtain(msg));
			break;
		case 11:
			service.disconnect();
			break;
		default:
			logger.errorFormat("Received unknown message: {0}", Integer.valueOf(what));
			// Handler's own handleMessage does nothing, so an unknown code produces only the error
			// log and no reply.
			super.handleMessage(msg);
		}
	}
}
