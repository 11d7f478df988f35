package as.you.wish.h.e;

import java.io.IOException;

public interface ErrorHandler
{
	/**
	 * The error handler will be called when an IO exception happens.
	 * 
	 * @param e
	 *            the exception that generated the error.
	 */
	public void onError(IOException e);
}
