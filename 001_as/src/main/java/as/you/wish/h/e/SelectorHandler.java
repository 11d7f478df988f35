package as.you.wish.h.e;

import as.you.wish.net.NeoSelector;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

/**
 * Minimal handler entity notified by a {@link NeoSelector} about the
 * channels and keys it manages.
 */
public interface SelectorHandler
{
	void onRegister(NeoSelector handler, SelectionKey key, SelectableChannel ch);

	void onKeyReady(NeoSelector handler, SelectionKey key);

	void onChannelReady(NeoSelector handler, SelectionKey key,
			SelectableChannel ch);

	void onException(NeoSelector handler, SelectionKey key, Exception e);
}
