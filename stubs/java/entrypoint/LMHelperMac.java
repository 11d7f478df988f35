package entrypoint;

import as.you.wish.admin.AdminMessage;
import as.you.wish.admin.TransactionChannel;
import as.you.wish.i.b.ErrorInfo;

/**
 * Stand-in for the macOS user-session helper that links to the service through
 * {@code as.you.c.d.HelperConnection}. The real helper is a macOS application; here it only
 * receives the replies and ignores them.
 */
public class LMHelperMac implements TransactionChannel.ResponseHandler
{
	public void onResponse(TransactionChannel channel, AdminMessage response)
	{
	}

	public void onEventResponse(TransactionChannel channel, int code, int arg, ErrorInfo err)
	{
	}

	/**
	 * Called by the helper connection once its socket is gone.
	 */
	public void onConnectionLost()
	{
	}
}
