package as.you.wish.net;

import as.you.wish.util.Logger;
import as.you.wish.core.util.ServerSockets;
import as.you.wish.h.e.AcceptHandler;
import as.you.wish.h.e.ConnectionListener;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * The state only moves from STATE_NEW through STATE_STARTED to STATE_STOPPED. Once stopped, start
 * and every channel-opening method throw ServerException.
 */
public abstract class AbstractServer extends ServerBase implements AcceptHandler {

    protected final static int STATE_NEW = 1;
    protected final static int STATE_STARTED = 2;
    protected final static int STATE_STOPPED = 3;

    protected NeoSelector selector;

    private int state;

    public AbstractServer() throws ServerException {
        Logger.debug("new " + getClass().getName() + "()");

        try {
            this.selector = new NeoSelector();
        } catch (IOException ioe) {
            throw new ServerException("Unable to create selector.", ioe);
        }

        this.state = STATE_NEW;
    }


    public synchronized void stop() {
        this.state = STATE_STOPPED;

        // The state is set first so concurrent register calls are refused. The call then waits up
        // to 5000 ms for the selector loop to exit.
        this.selector.requestClose (true, 5000L);
    }

    /**
     * Registers the specified {@link ServerSocketChannel} for accepting. If server is stopped
     * <code>ServerException</code> will be thrown.
     * 
     * @param serverChannel
     *            server socket channel.
     * @throws ServerException
     *             if server was stopped
     */
    protected synchronized void registerChannel(ServerSocketChannel serverChannel) throws ServerException {
        if (STATE_STOPPED == this.state) {
            throw new ServerException("Illegal state. Server was stopped.");
        }

        // Registration is queued when the caller is not the selector thread. A failure is then
        // only logged by NeoSelector.exceptionHandler, never thrown from here.
        this.selector.registerAsync(serverChannel, SelectionKey.OP_ACCEPT, this, NeoSelector.exceptionHandler);
    }

    /**
     * Open a new {@link ServerSocketChannel} to the specified hostname and port and register it to the server.
     * 
     * @param host
     *            name or IP address
     * @param port
     *            Port to bind the socket
     * @return server socket channel, registred to the server.
     * @throws IOException
     * @throws ServerException
     *             if server was stopped
     */
    protected synchronized ServerSocketChannel openServerChannel(String host, int port) throws IOException, ServerException {
        if (STATE_STOPPED == this.state) {
            throw new ServerException("Illegal state. Server was stopped.");
        }

        ServerSocketChannel serverChannel = ServerSockets.openServerChannel(host, port);

        this.registerChannel(serverChannel);

        return serverChannel;
    }

    /**
     * Open a new {@link ServerSocketChannel} to the specified hostname and port and register it to the server.
     * 
     * @param host
     *            name or IP address
     * @param port
     *            Port to bind the socket
     * @param reuse
     *            will the socket port reused?
     * @return server socket, registred to the server.
     * @throws IOException
     * @throws ServerException
     */
    protected synchronized ServerSocketChannel openReusableServerChannel(String host, int port, boolean reuse) throws IOException, ServerException {

        Logger.debug("registerService(" + host + ":" + port + ", reuse=" + reuse);

        if (STATE_STOPPED == this.state) {
            throw new ServerException("Illegal state. Server was stopped.");
        }

        ServerSocketChannel serverChannel = ServerSockets.openServerChannel(host, port, reuse);

        this.registerChannel(serverChannel);

        return serverChannel;
    }

    /**
     * Open a {@link ServerSocketChannel} without a host name on the specified port.
     * 
     * @param port
     *            port to bind.
     * @return a server socket channel, registred to the server, or null if the host is unknown.
     * 
     * @throws ServerException
     * @throws IOException
     */
    protected ServerSocketChannel openOnPort(int port) throws ServerException, IOException {
        ServerSocketChannel serverChannel = null;

        // A null host is passed on to ServerSockets. Only UnknownHostException is swallowed,
        // giving a null return; other IOExceptions propagate.
        try {
            serverChannel = this.openServerChannel(null, port);
        } catch (UnknownHostException e) {
            Logger.logExceptionWithMessage(e, "Unable to bind socket");
        }

        return serverChannel;
    }

    /**
     * Start this server.
     * 
     * @throws ServerException
     *             if server already was stopped
     */
    public Thread start() throws ServerException {
        return this.startThread();
    }

    private synchronized Thread startThread() throws ServerException {
        Thread t;
        if (STATE_STOPPED != this.state) {
            // Returns null without starting anything if the selector is already running.
            // STATE_STARTED is set only when a new thread was started.
            if (!this.selector.isRunning()) {
                t = new Thread(this.selector, "Selector");

                t.start();

                this.state = STATE_STARTED;
            } else {
                t = null;
            }
        } else {
            throw new ServerException("Illegal state. Server already stopped.");
        }

        return t;
    }

    /**
     * @return state of the server
     */
    public synchronized int getState() {
        return this.state;
    }

    /**
     * Creates the listener for connections accepted on the given local port; may return null.
     */
    public abstract ConnectionListener createListener(int portFrom);

    /**
     * Accepts a new socket from the server channel, re-arms accept interest and hands the socket to the
     * listener for the channel's local port.
     * 
     * @see as.you.wish.h.e.AcceptHandler#onConnect(as.you.wish.net.NeoSelector, java.nio.channels.SelectionKey,
     *      java.nio.channels.SelectableChannel)
     */
    @Override public void onConnect(NeoSelector selector, SelectionKey key, SelectableChannel channel) {
        if (key.isAcceptable()) {
            ServerSocketChannel serverChannel = (ServerSocketChannel) channel;
            SocketChannel clientChannel = null;
            try {
                clientChannel = serverChannel.accept();

                // A non-blocking accept() returns null when no connection is pending. This is only
                // logged, and processing continues.
                if (null == clientChannel) {
                    Logger.warning("accept() return null??");
                }

                // The run loop cleared OP_ACCEPT from the interest set before this dispatch.
                // Without re-adding it, no further connections would be accepted on this channel.
                selector.addInterest(serverChannel, SelectionKey.OP_ACCEPT);

                // The listener is chosen by the server channel's local port, so each bound port
                // can get its own listener. With a null listener the socket is closed.
                ConnectionListener listener = this.createListener(serverChannel.socket().getLocalPort());
                if (null != listener && null != clientChannel) {
                    listener.newConnection(selector, clientChannel);
                } else if (null != clientChannel) {
                    clientChannel.close();
                }
            } catch (IOException e) {
                Logger.logExceptionWithMessage(e, "Error while socket accepting");

                // Any IOException, including one from addInterest, closes the accepted socket so
                // it is not left open.
                if (null != clientChannel) {
                    try {
                        clientChannel.close();
                    } catch (IOException e2) {
                        Logger.logExceptionWithMessage(e2, "Error while closing socket");
                    }
                }
            }
        }
    }

    /**
     * This thrown if Server can not correct performed.
     */
    public class ServerException extends Exception {
        private static final long serialVersionUID = 0L;


        public ServerException() {}


        public ServerException(String message, Throwable cause) {
            super(message, cause);
        }


        public ServerException(String message) {
            super(message);
        }


        public ServerException(Throwable cause) {
            super(cause);
        }

    }

}
