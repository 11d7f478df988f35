package as.you.wish.admin;

import as.you.wish.util.Logger;
import as.you.wish.net.DelegatingHandler;
import as.you.wish.net.SelectorLoop;
import as.you.wish.net.conn.SimpleConnection;
import as.you.wish.net.handler.ConnectionHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Connection that frames received admin messages and queues outgoing ones.
 *
 */
public class AdminConnection extends SimpleConnection {
    byte[] receiveBuffer = new byte[1024];

    Queue<AdminMessage> sendQueue = new ConcurrentLinkedQueue<AdminMessage>();
    int receivedLength;

    public AdminConnection(SelectorLoop selectorLoop, DelegatingHandler transport, ConnectionHandler handler) throws IOException {
        super(selectorLoop, transport, handler);
        if (Logger.isVerboseEnabled()) {
            Logger.verbose("NGAdminConnection - socket: " + transport);
        }
    }

    private AdminHandler getAdminHandler() {
        return (AdminHandler) super.getHandler();
    }

    protected void onMessage(AdminMessage msg) {
        getAdminHandler().receive(this, msg);
    }

    private void processBuffer() {
        do {
            // Already receive header?
            if (receivedLength < AdminMessage.HEADER_LENGTH) {
                requestRead();
                return;
            } else {
                int len = AdminMessage.HEADER_LENGTH;
                // Have body?
                int bodyLen = AdminMessage.readBodyLength(receiveBuffer);
                if (bodyLen < 0 || bodyLen > Integer.MAX_VALUE - AdminMessage.HEADER_LENGTH) {
                    Logger.warning("Invalid admin message body length: " + bodyLen);
                    close();
                    return;
                }
                len += bodyLen;
                // Have the full message (header and body)?
                if (receivedLength >= len) {
                    AdminMessage am = new AdminMessage(receiveBuffer, 0, receivedLength);
                    if (Logger.isDebugEnabled()) {
                        Logger.debug("Received " + am);
                    }
                    onMessage(am);
                    receivedLength -= len;
                    if (receivedLength > 0) {
                        System.arraycopy(receiveBuffer, len, receiveBuffer, 0, receivedLength);
                    } else {
                        return;
                    }
                } else {
                    requestRead();
                    return;
                }
            }
        } while (true);
    }

    @Override
    protected void onDataRead(SelectorLoop loop, SelectionKey key, ByteBuffer buf, int count) {
        // Resize receiveBuffer always double
        long needed = (long) receivedLength + Math.max(count, 0);
        if (needed > Integer.MAX_VALUE) {
            Logger.warning("Admin message too large, close connection.");
            close();
            return;
        }
        int len = receiveBuffer.length;
        while (needed > len) {
            len = len > Integer.MAX_VALUE / 2 ? (int) needed : len * 2;
        }
        if (len > receiveBuffer.length) {
            byte[] tmp = new byte[len];
            System.arraycopy(receiveBuffer, 0, tmp, 0, receivedLength);
            receiveBuffer = tmp;
        }

        if (null != buf && count > 0) {
            buf.get(receiveBuffer, receivedLength, count);
            receivedLength += count;
        }
        // Process the buffer
        processBuffer();
    }

    private synchronized void sendNextMessage() {
        if (!sendQueue.isEmpty()) {
            AdminMessage msg = sendQueue.poll();
            if (Logger.isDebugEnabled()) {
                Logger.debug("Send " + msg);
            }
            ByteBuffer buf = ByteBuffer.wrap(msg.toBytes());
            setWriteBuffer(buf);
            requestWrite();
        } else {
            setWriteBuffer(null);
        }
    }

    @Override
    protected void onWriteFinished(SelectorLoop loop, SelectionKey key) {
        // Send the next queued message, then notify the handler. enqueue runs on other threads, so
        // the queue and the write buffer change together under this connection's lock.
        sendNextMessage();
        getAdminHandler().onBufferDrained(this);
    }

    public synchronized void enqueue(AdminMessage msg) {
        sendQueue.add(msg);
        if (null == getWriteBuffer()) {
            // Processing nothing
            sendNextMessage();
        }
    }
}
