package as.you.wish.net.handler;

import as.you.wish.net.SelectorLoop;

import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.WritableByteChannel;

/**
 * Handler notified when a selected channel can be read from or written to.
 */
public interface StreamHandler extends Handler
{
	public void onReadable(SelectorLoop handler, SelectionKey key,
			ReadableByteChannel channel);

	public void onWritable(SelectorLoop handler, SelectionKey key,
			WritableByteChannel channel);
}
