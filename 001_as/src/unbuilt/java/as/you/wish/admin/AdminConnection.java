/*
 * Frames the admin protocol on top of SocketConnection. Incoming bytes collect in a growable
 * array; each complete message is cut out using its header length and dispatched to the
 * AdminListener, while a partial one waits for more data. Outgoing messages queue up and are
 * written one at a time, and each completed write pulls the next message and then calls onConnect.
 */
package as.you.wish.admin;

import as.you.wish.util.Logger;
import as.you.wish.net.DelegatingKeyHandler;
import as.you.wish.net.NeoSelector;
import as.you.wish.h.d.SocketConnection;
import as.you.wish.h.e.ConnectionListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AdminConnection extends SocketConnection
{

	int bufferLength;
	/**
	 * Holds bufferLength unparsed bytes starting at index 0; the array grows by doubling and never
	 * shrinks.
	 */
	byte[] buffer = new byte[1024];
	Queue<AdminMessage> queue = new ConcurrentLinkedQueue<AdminMessage>();

	public AdminConnection(NeoSelector n, DelegatingKeyHandler channel,
			ConnectionListener h) throws IOException
	{
		super(n, channel, h);
		if (Logger.isVerboseEnabled())
			Logger.verbose("NGAdminConnection - socket: " + channel);

	}

	private AdminListener getAdminHandler()
	{
		// The listener must implement AdminListener, or this cast throws ClassCastException.
		return (AdminListener) super.getHandler();
	}

	protected void dispatch(AdminMessage msg)
	{
		getAdminHandler().onMessage(this, msg);
	}

	private void parseBuffer()
	{
		if (bufferLength >= AdminMessage.HEADER_SIZE)
		{
			int bodyLength = AdminMessage.readBodyLength(buffer);
			// Rejects negative lengths and any length that would make bodyLength + HEADER_SIZE
			// overflow an int.
			if (bodyLength < 0
					|| bodyLength > Integer.MAX_VALUE - AdminMessage.HEADER_SIZE)
			{
				Logger.warning("Invalid message length: " + bodyLength
						+ ". Close socket");
				bufferLength = 0;
				close();
				return;
			}
			int packetSize = bodyLength + AdminMessage.HEADER_SIZE;
			if (bufferLength >= packetSize)
			{
				AdminMessage msg = new AdminMessage(buffer, 0, packetSize);
				if (Logger.isDebugEnabled())
					Logger.debug("Received " + msg);
				dispatch(msg);
				// For example, 50 buffered bytes and a 34-byte packet (24 header + 10 body) leave
				// 16 bytes, which move to the front; 16 is less than a header, so it waits for
				// data.
				bufferLength = bufferLength - packetSize;
				if (bufferLength > 0)
				{
					System.arraycopy(buffer, packetSize, buffer, 0,
							bufferLength);

					parseBuffer(); // Recursively parse next message
				}
			}
			else
			{
				// we need to wait for the next chunk
				waitForData();
			}
		}
		else
		{
			// We need to wait for the next chunk
			waitForData();
		}
	}

	@Override
	protected void onData(NeoSelector handler, SelectionKey key, ByteBuffer data, int numRead)
	{
		int max = buffer.length;
		// For example, 1000 buffered bytes plus 2048 new bytes need 3048, so the array goes from
		// 1024 to 2048 to 4096.
		while (bufferLength + numRead > max)
		{
			max = max * 2;
		}
		if (max > buffer.length)
		{
			byte[] tmp = new byte[max];
			System.arraycopy(buffer, 0, tmp, 0, bufferLength);
			buffer = tmp;
		}

		if (data != null && numRead > 0)
		{
			data.get(buffer, bufferLength, numRead);
			bufferLength += numRead;
		}
		parseBuffer();
	}

	private void sendNext()
	{
		if (!queue.isEmpty())
		{
			AdminMessage msg = queue.poll();
			if (Logger.isDebugEnabled())
				Logger.debug("Send " + msg);
			setWriteBuffer(ByteBuffer.wrap(msg.toBytes()));
			waitForWrite();
		}
		else
		{
			setWriteBuffer(null);
		}
	}
	

	@Override
	protected void onWriteComplete(NeoSelector handler, SelectionKey key)
	{
		sendNext();
		// Called after every completed write; AdminHandler uses it to close once a close
		// notification has been sent.
		this.getAdminHandler().onConnect(this);
	}

	

	public void enqueue(AdminMessage msg)
	{
		queue.add(msg);
		// Starts sending only when no write is pending; otherwise onWriteComplete picks the
		// message up later.
		if (null == getWriteBuffer())
		{
			sendNext();
		}
	}

}
