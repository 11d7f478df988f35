package as.you.wish.admin;

import as.you.wish.net.handler.ConnectionHandler;

/**
 * Listener that an {@link AdminConnection} hands each framed message to.
 */
public interface AdminHandler extends ConnectionHandler {

    /**
     * Called once for each complete message read from the connection.
     */
    void receive(AdminConnection connection, AdminMessage message);

    /**
     * Called after a queued message was written out.
     */
    void onBufferDrained(AdminConnection connection);
}
