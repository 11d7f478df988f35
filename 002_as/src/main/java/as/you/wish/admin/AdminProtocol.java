package as.you.wish.admin;

import as.you.wish.util.Logger;
import as.you.wish.net.DelegatingHandler;
import as.you.wish.net.SelectorLoop;
import as.you.wish.net.serial.TypeRegistry;
import as.you.wish.net.conn.Connection;
import as.you.wish.i.b.Authentication;
import as.you.wish.i.b.ErrorInfo;
import as.you.wish.i.b.ProxySettings;
import as.you.wish.i.b.SerialInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public abstract class AdminProtocol implements AdminHandler, MessageTypes {
    static {
        TypeRegistry.register(1, ErrorInfo.class);
        TypeRegistry.register(2, Authentication.class);
        TypeRegistry.register(3, ProxySettings.class);
        TypeRegistry.register(4, SerialInfo.class);
    }
    
    protected static final int STATE_NEW = 0;
    protected static final int STATE_CONNECTED = 1;
    protected static final int STATE_CLOSING = 2;
    protected static final int STATE_CLOSED = 3;


    private int state = STATE_NEW;

    public static String describeMessage(AdminMessage am) {
        StringBuilder desc;
        int type = am.getType();
        int rc = am.getReturnCode();
        int arg = am.getArgument();
        switch (type) {
        case 1:
            desc = describeAuth(rc, arg);
            break;
        case 5:
            desc = describeConfig(rc, arg);
            break;
        case 254:
            desc = describeError(rc, arg);
            break;
        case 3:
            desc = describeGestalt(rc, arg);
            break;
        case 4:
            desc = describeLicense(rc, arg);
            break;
        case 253:
            desc = describeNotify(rc, arg);
            break;
        case 2:
            desc = describeStatus(rc, arg);
            break;
        case 255:
            desc = describeAck(am);
            break;
        default:
            desc = new StringBuilder().append(type).append("/").append(rc).append("/").append(arg);
            break;
        }
        return desc.toString();
    }
    
    private static StringBuilder describeAck(AdminMessage am) {
        StringBuilder desc;
        desc = new StringBuilder("ACK(");
        AdminMessage acked = copyMessage(am);
        desc.append(acked);
        desc.append(")");
        return desc;
    }

    private static StringBuilder describeError(int rc, int arg) {
        StringBuilder desc;
        desc = new StringBuilder("ERROR/");
        desc.append(rc);
        desc.append("/").append(arg);
        return desc;
    }

    private static StringBuilder describeGestalt(int rc, int arg) {
        StringBuilder desc;
        desc = new StringBuilder("GESTALT/");
        desc.append(rc);
        desc.append("/").append(arg);
        return desc;
    }

    private static StringBuilder describeConfig(int rc, int arg) {
        StringBuilder desc;
        desc = new StringBuilder("CONFIG/");
        switch (rc) {
        case 1:
            desc = desc.append("GET");
            break;
        case 2:
            desc = desc.append("SET");
            break;
        default:
            desc.append(rc);
            break;
        }
        desc.append("/").append(arg);
        return desc;
    }

    private static StringBuilder describeNotify(int rc, int arg) {
        StringBuilder desc;
        desc = new StringBuilder("NOTIFY/");
        switch (rc) {
        case 4:
            desc.append("CONNECTION_WILL_CLOSE");
            break;
        default:
            desc.append(rc);
        }
        desc.append("/").append(arg);
        return desc;
    }

    private static StringBuilder describeStatus(int rc, int arg) {
        StringBuilder desc;
        desc = new StringBuilder("STATUS/");
        switch (rc) {
        case 0:
            desc.append("GET");
            break;
        case 1:
            desc.append("SET");
            break;
        case 3:
            desc.append("CLOSED");
            break;
        default:
            desc.append(rc);
        }
        desc.append("/").append(arg);
        return desc;
    }

    private static StringBuilder describeAuth(int rc, int arg) {
        StringBuilder desc;
        desc = new StringBuilder("AUTH/");
        switch (rc) {
        case 1:
            desc.append("OK");
            break;
        case 2:
            desc.append("ERROR");
            break;
        case 3:
            desc.append("REQUEST");
            break;
        default:
            desc.append(rc);
        }
        desc.append("/").append(arg);
        return desc;
    }

    private static StringBuilder describeLicense(int rc, int arg) {
        StringBuilder desc;
        desc = new StringBuilder("LICENSE/");
        switch (rc) {
        case 0:
            desc.append("GET_INFO");
            break;
        case 1:
            desc.append("GET_STATUS");
            break;
        case 2:
            desc.append("SET");
            break;
        default:
            desc.append(rc);
        }
        desc.append("/");
        switch (arg) {
        case 1:
            desc.append("EXPIRED");
            break;
        case -2:
            desc.append("HACKED");
            break;
        case -1:
            desc.append("ERROR");
            break;
        case 3:
            desc.append("LOCKED");
            break;
        case 2:
            desc.append("OK");
            break;
        default:
            desc.append(arg);
        }
        return desc;
    }

    /**
     * Builds a message whose type is the original return code, whose return code and
     * argument are the high and low 16 bits of the original argument, and which keeps
     * the original payload and sequence.
     * 
     * @param original the original message
     * 
     * @return the copied message.
     */
    public static AdminMessage copyMessage(AdminMessage original) {
        int cmd = original.getReturnCode();
        int transId = (original.getArgument() & 0xffff0000) >> 16;
        int arg = original.getArgument() & 0xffff;
        AdminMessage copy = new AdminMessage(cmd, transId, arg, original.getPayload());
        copy.setSequence(original.getSequence());
        return copy;
    }


    @Override
    public final Connection createConnection(SelectorLoop loop, SocketChannel ch) throws IOException {
        DelegatingHandler transport = createTransport(loop, ch);
        AdminConnection conn = new AdminConnection(loop, transport, this);
        state = STATE_CONNECTED;
        onConnected(conn);
        return conn;
    }

    protected void onConnected(AdminConnection connection) {
    }

    @Override
    public final void onData(Connection connection, ByteBuffer data) {
        // Never called!
    }

    @Override
    public final void onOpen(Connection connection) {
        // Never called!
    }

    protected abstract DelegatingHandler createTransport(SelectorLoop loop, SocketChannel ch);

    @Override
    public void onDisconnected(Connection connection) {
        Logger.warning("Socket disconnected: " + connection);
    }

    @Override
    public void onError(Connection connection, IOException cause) {
        Logger.logExceptionWithMessage(cause, "Socket exception");
    }

    @Override
    public void onTimeout(Connection connection) {
        Logger.warning("Admin connection timeout, close connection.");
        closeSafely(connection);
    }

    @Override
    public void onClosed(Connection connection) {
        Logger.info("Close Admin connection");
        state = STATE_CLOSED;
    }

    protected int getState() {
        return state;
    }

    protected void closeConnection(AdminConnection connection) {
        if (STATE_CONNECTED != state) {
            Logger.warning("Closing but not connected");
        } else {
            state = STATE_CLOSING;
            Logger.info("Send Close Notification");
            connection.enqueue(new AdminMessage(253, 4, 0, null));
        }
    }

    protected void closeSafely(Connection connection) {
        if (connection != null) {
            connection.close();
        }
    }

    @Override
    public final void receive(AdminConnection connection, AdminMessage message) {
        if (STATE_CLOSING == state) {
            Logger.warning("Receive message but closing connection.");
        } else {
            try {
                handleMessage(connection, message);
            } catch (Exception cause) {
                Logger.logException(cause);
            }
        }
    }

    /**
     * Processes one received admin message.
     *
     * @param conn   the AdminConnection that received the message.
     * @param adminEvent the received admin message
     * @throws Exception if any unexpected error occurred
     */
    protected abstract void handleMessage(AdminConnection conn, AdminMessage adminEvent) throws Exception;

    protected void onReady(AdminConnection connection) {
        // inline for override
    }

    @Override
    public final void onBufferDrained(AdminConnection connection) {
        // While closing, close the connection once a write has finished.
        if (STATE_CLOSING == state) {
            closeSafely(connection);
        } else {
            onReady(connection);
        }
    }
}
