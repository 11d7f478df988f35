/*
 * Selector callback for accept events, receiving the selector, the ready key and its channel.
 */
package as.you.wish.h.e;

import as.you.wish.net.NeoSelector;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

public interface AcceptHandler extends SelectorHandler
{

	public void onAccept(NeoSelector handler, SelectionKey key,
			SelectableChannel ch);
}
