package as.you.wish.net.handler;

import as.you.wish.net.SelectorLoop;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

/**
 * Minimal handler entity notified by a {@link SelectorLoop} about the
 * channels and keys it manages.
 */
public interface Handler
{
	void onReady(SelectorLoop handler, SelectionKey key, SelectableChannel ch);

	void onInvalid(SelectorLoop handler, SelectionKey key);

	void onCancelled(SelectorLoop handler, SelectionKey key,
			SelectableChannel ch);

	void onError(SelectorLoop handler, SelectionKey key, Exception e);
}
