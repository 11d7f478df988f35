/*
 * Callbacks through which a connection reports to its owner; SocketConnection calls them from
 * selector events and from its timeout thread, and newConnection lets the owner build a
 * ConnectionControl for a channel.
 */
package as.you.wish.h.e;

import as.you.wish.net.NeoSelector;
import as.you.wish.h.d.ConnectionControl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public interface ConnectionListener
{
	ConnectionControl newConnection(NeoSelector selector, SocketChannel channel)
			throws IOException;

	void onData(ConnectionControl source, ByteBuffer data);

	void onWriteDone(ConnectionControl source);

	void onIoError(ConnectionControl source, IOException e);

	void onDisconnect(ConnectionControl source);

	void onTimeout(ConnectionControl source);

	void onClose(ConnectionControl source);
}
