package as.you.wish.h.e;

import as.you.wish.net.NeoSelector;

import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.WritableByteChannel;

/**
 * Handler notified when a selected channel can be read from or written to.
 */
public interface ReadWriteHandler extends SelectorHandler
{
	public void onReadable(NeoSelector handler, SelectionKey key,
			ReadableByteChannel channel);

	public void onWritable(NeoSelector handler, SelectionKey key,
			WritableByteChannel channel);
}
