package as.you.wish.net.handler;

import as.you.wish.net.SelectorLoop;
import as.you.wish.net.conn.Connection;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public interface ConnectionHandler {

    Connection createConnection(SelectorLoop loop, SocketChannel transport)
            throws IOException;

    /**
     * This method is called when you received data from another side on socket.
     * 
     * @param connection the connection that has interest with solid event
     * @param data the received data, passed in as readable from beginning
     */
    void onData(Connection connection, ByteBuffer data);

    void onOpen(Connection connection);

    void onError(Connection connection, IOException cause);

    void onDisconnected(Connection connection);

    void onTimeout(Connection connection);

    void onClosed(Connection connection);
}
