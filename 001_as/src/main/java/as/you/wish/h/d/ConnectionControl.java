package as.you.wish.h.d;

import java.nio.ByteBuffer;

public interface ConnectionControl
{
	/**
	 * <p>
	 * Wait for incoming data.
	 * </p>
	 * <p>
	 * This method will register the current socket for input availability. When
	 * data are available {@link ConnectionListener#onData(ConnectionControl, ByteBuffer)}
	 * will be invoked.
	 * </p>
	 */
	void waitForData();

	public void send(ByteBuffer data, boolean takeOwnership);

	public void close();

	/**
	 * the number of milliseconds after which the connection will time out.
	 * 
	 * @return the timeout in milliseconds.
	 */
	int getTimeout();

	/**
	 * Set the timeout for the current connection.
	 * 
	 * @param timeoutMillis
	 *            the number of milliseconds to timeout. If zero, the connection
	 *            will block indefinitely until data are available.
	 */
	void setTimeout(int timeoutMillis);
}
