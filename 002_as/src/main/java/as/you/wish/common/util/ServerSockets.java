package as.you.wish.common.util;

import as.you.wish.common.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;

public class ServerSockets {


	public static ServerSocketChannel openServerChannel(String inetAddr, int inetPort) throws IOException {
		return openServerChannel(inetAddr, inetPort, false);
	}
	
	/**
	 * Opens new instance of ServerSocketChannel and bind it to specified inetAddr:inetPort pair.
	 * 
	 * @param inetAddr e.g. "10.10.10.10" or "localhost"
	 * @param inetPort e.g. 4712 or 8080... 
	 * 
	 * @return a new instance of <code>ServerSocketChannel object</code>
	 * @throws IOException
	 */
	public static ServerSocketChannel openServerChannel(String inetAddr, int inetPort, boolean reuseAddr) throws IOException
	{
		// The channel is returned in its default blocking mode.
		ServerSocketChannel client = ServerSocketChannel.open();
		try {
		ServerSocket socket = client.socket();
		// SO_REUSEADDR only takes effect if it is set before bind().
		socket.setReuseAddress(reuseAddr);

		if (Log.isTraceEnabled()) Log.trace("Open Server Socket: " + socket);

		InetSocketAddress inetSockAddr;

		// A null address binds to the wildcard address, meaning all local interfaces.
		if (inetAddr == null)	inetSockAddr = new InetSocketAddress((InetAddress)null, inetPort);
		else
			inetSockAddr = new InetSocketAddress(InetAddress.getByName(inetAddr), inetPort);

		if (Log.isTraceEnabled()) Log.trace("inetSockAddr: " + inetSockAddr);

		socket.bind(inetSockAddr);
		} catch (IOException e) {
			client.close();
			throw e;
		}

		if (Log.isTraceEnabled()) Log.trace("inetSockAddr binded");

		return client;
	}
}
