/*
 * Wraps one non-blocking socket channel and turns selector readiness events into
 * ConnectionListener callbacks, with an optional inactivity timeout. The DelegatingKeyHandler
 * passed in forwards events to onReadable and onWritable. These read into a fresh buffer or drain
 * the single pending write buffer, then re-arm interest through sendInterest. Each read or write
 * event cancels the timer, waitForData and send restart it, and on expiry the timer thread calls
 * onTimeout. Only one write may be pending: send throws until onWriteComplete clears the write
 * buffer.
 */
package as.you.wish.h.d;

import as.you.wish.util.Logger;
import as.you.wish.net.DefaultKeyHandler;
import as.you.wish.net.DelegatingKeyHandler;
import as.you.wish.h.e.ConnectionListener;
import as.you.wish.h.e.ErrorHandler;
import as.you.wish.h.e.ReadWriteHandler;
import as.you.wish.net.NeoSelector;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.WritableByteChannel;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The class represents a TCP socket: connection to a remote host
 *
 */
public class SocketConnection extends DefaultKeyHandler implements
		ReadWriteHandler, ConnectionControl
{

	/**
	 * One daemon timer thread shared by every connection runs all timeout tasks, so a task must
	 * stay short.
	 */
	private static Timer timer = new Timer("SimpleConnectionTimeoutTimer", true);

	/**
	 * Timeout in milliseconds; it starts at 0, which schedules no timer.
	 */
	private int timeout;
	private TimerTask timeoutTask;
	private ByteBuffer writeBuffer, readBuffer;
	private ConnectionListener handler;
	private NeoSelector selector;
	private DelegatingKeyHandler socketWrapper;

	/**
	 * Passed with every interest change; a failure there is logged, reported to the listener if
	 * one is still set, and closes the connection.
	 */
	private ErrorHandler errorHandler = new ErrorHandler()
	{

		@Override
		public void onError(IOException e)
		{
			Logger.logExceptionWithMessage(e, "Serious error. Close socket");
			ConnectionListener handler = getHandler();
			if (null != handler)
				handler.onIoError(SocketConnection.this, e);
			close();
		}
	};

	public SocketConnection(NeoSelector n, DelegatingKeyHandler channel,
			ConnectionListener h) throws IOException
	{
		if (null == h)
		{
			throw new IllegalArgumentException("handler cannot be null");
		}
		Logger.verbose("Create a new connection...");
		this.socketWrapper = channel;
		setHandler(h);
		selector = n;
		// Set before registering for reads so that readiness events for the channel reach this
		// connection.
		socketWrapper.setDelegate(this);
		Logger.trace("Open new connection");
		Logger.verbose("Open a new connection");
		Logger.verbose("Start timeout");
		// timeout is still 0 here, so nothing is scheduled; a timer first runs after setTimeout
		// and then waitForData or send.
		startTimeout();
		Logger.verbose("Register socket for reading");
		socketWrapper.updateInterest(n, SelectionKey.OP_READ);
	}

	protected ConnectionListener getHandler()
	{
		return handler;
	}

	protected void setHandler(ConnectionListener handler)
	{
		this.handler = handler;
	}

	protected ByteBuffer getReadBuffer()
	{
		return readBuffer;
	}

	protected void setReadBuffer(ByteBuffer readBuffer)
	{
		this.readBuffer = readBuffer;
	}

	protected ByteBuffer getWriteBuffer()
	{
		return writeBuffer;
	}

	protected void setWriteBuffer(ByteBuffer writeBuffer)
	{
		this.writeBuffer = writeBuffer;
	}

	protected ByteBuffer createReadBuffer()
	{
		return ByteBuffer.allocateDirect(2048);
	}

	protected ByteBuffer createBuffer(int size)
	{
		return ByteBuffer.allocateDirect(size);
	}

	protected void onEndOfStream(NeoSelector handler, SelectionKey key)
	{
		// Saved before close, because close clears the handler; the listener gets onClose first
		// and then onDisconnect.
		ConnectionListener save = getHandler();
		close();
		Logger.verbose("End Of stream. Closing channel, " + save.toString());
		save.onDisconnect(this);
	}

	protected int readChannel(ReadableByteChannel c, ByteBuffer b)
			throws IOException
	{
		return c.read(b);
	}

	protected int writeChannel(WritableByteChannel c, ByteBuffer b)
			throws IOException
	{
		return c.write(b);
	}

	protected void onData(NeoSelector handler, SelectionKey key,
			ByteBuffer data, int numRead)
	{
		getHandler().onData(this, data);
	}

	protected void onNoData(NeoSelector handler, SelectionKey key)
	{
		// A read of zero bytes is not end of stream, so the socket is registered for reading
		// again.
		sendInterest(SelectionKey.OP_READ);
	}

	protected void onWriteComplete(NeoSelector handler, SelectionKey key)
	{
		this.setWriteBuffer(null);
		getHandler().onWriteDone(this);
	}

	public void onReadable(NeoSelector handler, SelectionKey key,
			ReadableByteChannel ch)
	{
		cancelTimeout();
		try
		{
			// By default a new 2048-byte direct buffer is allocated on each readable event rather
			// than being reused.
			setReadBuffer(createReadBuffer());
			ByteBuffer buffer = getReadBuffer();
			if (null == buffer)
			{
				Logger.warning("Cannot create read buffer.");
				close();
				return;
			}
			buffer.clear();
			int numRead = readChannel(ch, buffer);
			if (-1 == numRead)
			{
				onEndOfStream(handler, key);
			}
			else if (0 == numRead)
			{
				onNoData(handler, key);
			}
			else
			{
				// Flip so the listener sees position 0 and limit numRead; for example, 300 bytes
				// read gives limit 300.
				buffer.flip();
				onData(handler, key, buffer, numRead);
			}
		}
		catch (IOException e)
		{
			ConnectionListener handler2 = getHandler();
			handler2.onIoError(this, e);
			Logger.logExceptionWithMessage(e,
					"Serious error. Close socket, " + getHandler().toString());
			close();
		}
	}

	public void onWritable(NeoSelector handler, SelectionKey key,
			WritableByteChannel ch)
	{
		cancelTimeout();
		try
		{
			ByteBuffer buffer = getWriteBuffer();
			if (buffer != null)
			{
				writeChannel(ch, buffer);
				// A non-blocking write may accept only part of the buffer; the position stays
				// where it stopped and the rest goes out on the next writable event.
				if (buffer.hasRemaining())
					sendInterest(SelectionKey.OP_WRITE);
				else
				{
					onWriteComplete(handler, key);
				}
			}
		}
		catch (IOException e)
		{
			Logger.logExceptionWithMessage(e,
					"Serious error. Close socket, " + getHandler().toString());
			ConnectionListener handler2 = getHandler();
			handler2.onIoError(this, e);
			close();
		}
	}

	@Override
	public void onException(NeoSelector handler, SelectionKey key, Exception e)
	{
		try
		{
			close();
		}
		catch (Exception e1)
		{
			Logger.logExceptionWithMessage(e1, "Should be ignored!");
		}
	}

	public int getTimeout()
	{
		return timeout;
	}

	/**
	 * Restarts the timer only if one is pending; otherwise the new value applies from the next
	 * waitForData or send. Zero or less disables it.
	 */
	public void setTimeout(int imeoutMillis)
	{
		this.timeout = imeoutMillis;
		if (null != timeoutTask)
		{
			startTimeout();
		}
	}

	private TimerTask createTimeoutTask()
	{
		return new TimerTask()
		{

			@Override
			public void run()
			{
				// Runs on the shared timer thread; it hands both the read and write bits to
				// sendLater before telling the listener.
				clearInterest();
				ConnectionListener h = getHandler();
				if (h != null)
					h.onTimeout(SocketConnection.this);
			}

		};
	}

	private void startTimeout()
	{
		cancelTimeout();
		if (timeout > 0)
		{
			timeoutTask = createTimeoutTask();
			// One-shot: with a timeout of 5000 it fires once, 5000 ms after the last waitForData
			// or send, unless an event cancels it first.
			timer.schedule(timeoutTask, timeout);
		}
	}

	private void cancelTimeout()
	{
		if (timeoutTask != null)
		{
			timeoutTask.cancel();
			timeoutTask = null;
		}
	}

	public void waitForData()
	{
		startTimeout();
		sendInterest(SelectionKey.OP_READ);
	}

	protected void waitForWrite()
	{
		startTimeout();
		sendInterest(SelectionKey.OP_WRITE);
	}

	private void sendInterest(int interest)
	{
		socketWrapper.sendNow(selector, interest, errorHandler);
	}

	private void clearInterest()
	{
		socketWrapper.sendLater(selector, SelectionKey.OP_WRITE
				| SelectionKey.OP_READ, errorHandler);
	}

	public void send(ByteBuffer data, boolean copy)
	{
		// A second send before onWriteComplete throws IllegalStateException.
		if (null != getWriteBuffer())
		{
			throw new IllegalStateException(
					"You should not send a new packet before the previous is completed.");
		}

		// When true, the remaining bytes are copied into a new direct buffer and data's position
		// moves to its limit; when false, data itself is written and must stay untouched until the
		// write completes.
		if (copy)
		{
			ByteBuffer buffer = createBuffer(data.remaining());
			buffer.clear();
			buffer.put(data);
			buffer.flip();
			setWriteBuffer(buffer);
		}
		else
		{
			setWriteBuffer(data);
		}
		waitForWrite();

	}

	public void close()
	{
		cancelTimeout();
		try
		{
			setReadBuffer(null);
			setWriteBuffer(null);
			Logger.verbose("Close socket");
			socketWrapper.close();
		}
		catch (IOException e)
		{
			Logger.logException(e);
		}
		finally
		{
			// Runs even if closing the socket fails; the handler is cleared after onClose, so
			// repeated close calls notify only once.
			ConnectionListener save = getHandler();
			if (save != null)
			{
				save.onClose(this);
				setHandler(null);
			}
		}
	}
}
