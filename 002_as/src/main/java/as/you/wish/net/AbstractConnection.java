package as.you.wish.net;

import as.you.wish.util.Logger;
import as.you.wish.net.handler.Handler;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

/**
 * Default implementation for all event handler methods. Logs a warning for cancelled keys,
 * invalid keys and exceptions.
 */
public abstract class AbstractConnection implements Handler
{
    /**
     * Registration needs no action by default.
     */
    @Override
    public void onReady(SelectorLoop selector, SelectionKey key, SelectableChannel channel)
    {
    }

    /**
     * Default only logs a warning; subclasses that track per-channel state override this to clean
     * up.
     */
    @Override
	public void onCancelled(final SelectorLoop selector, final SelectionKey key, final SelectableChannel channel)
    {
        Logger.warning("*********** Cancelled Key ***********");
    }

    @Override
	public void onInvalid(final SelectorLoop selector, final SelectionKey key)
    {
        Logger.warning("*********** Invalid Key ***********");
    }

    /**
     * The exception itself is neither logged nor rethrown, only a fixed warning line.
     */
    @Override
	public void onError(final SelectorLoop selector, final SelectionKey key, final Exception ex)
    {
        Logger.warning("*********** Fatal Exception ***********");
    }
}
