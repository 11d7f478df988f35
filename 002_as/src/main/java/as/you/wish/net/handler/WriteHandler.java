package as.you.wish.net.handler;

import as.you.wish.net.SelectorLoop;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

public interface WriteHandler extends Handler {

    void onAccept(SelectorLoop loop, SelectionKey key, SelectableChannel socketChannel);
}
