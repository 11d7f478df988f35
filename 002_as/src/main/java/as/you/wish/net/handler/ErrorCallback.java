package as.you.wish.net.handler;

import java.io.IOException;

public interface ErrorCallback
{
	/**
	 * The error handler will be called when an IO exception happens.
	 * 
	 * @param e
	 *            the exception that generated the error.
	 */
	public void onError(IOException e);
}
