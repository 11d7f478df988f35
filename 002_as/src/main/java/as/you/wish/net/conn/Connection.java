package as.you.wish.net.conn;

import java.nio.ByteBuffer;

public interface Connection {
    void requestRead();
    void send(ByteBuffer data, boolean isTransit);
    void close();

    int getTimeout();
    void setTimeout(int timeout);
}
