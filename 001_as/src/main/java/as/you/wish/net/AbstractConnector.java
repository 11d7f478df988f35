/*
 * Opens outgoing non-blocking TCP connections and completes them on a NeoSelector. connect starts
 * a connection, stores the caller's attachment in pendingChannels, and registers the channel for
 * OP_CONNECT with this object as handler. When the selector reports the key, onConnectable
 * finishes the connection, asks the subclass for a ConnectionListener, creates the connection
 * through it, and reports either onConnected or onConnectFailed. start runs the selector thread
 * that dispatches these events, and stop asks the selector to close.
 */
package as.you.wish.net;

import as.you.wish.util.Logger;
import as.you.wish.h.d.ConnectionControl;
import as.you.wish.h.e.AcceptHandler;
import as.you.wish.h.e.ConnectionListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple implementation of a connector.
 * 
 */
public abstract class AbstractConnector extends DefaultKeyHandler implements AcceptHandler
{
    /**
     * Starts at 0, which matches none of the constants, until startSelector sets it to
     * STATE_STARTED.
     */
    private int state;
    private NeoSelector selector;
    /**
     * Maps each channel whose connect is in progress to its attachment. The map is synchronized,
     * so puts from connect and lookups or removals in the callbacks need no outside lock.
     */
    private Map<SelectableChannel,Object> pendingChannels;

    protected static final int STATE_IDLE = 1;
    protected static final int STATE_STARTED = 2;
    protected static final int STATE_STOPPED = 3;

    public AbstractConnector() throws IOException
    {
        this(new NeoSelector());
    }
    
    public AbstractConnector(NeoSelector selector)
    {
        this.selector = selector;
        this.pendingChannels = Collections.synchronizedMap(new HashMap<SelectableChannel,Object>());
    }

    /**
     * Synchronized so the state check and the thread start happen under one lock. A thread is
     * started only when the selector reports that it is not running, and the method throws once
     * the state is STATE_STOPPED.
     */
    private synchronized void startSelector() throws IllegalStateException
    {
        if (state == STATE_STOPPED)
            throw new IllegalStateException("Illegal state. Server already stopped.");
        if (!selector.isRunning()) {
	        Thread thread = new Thread(selector);
	        thread.start();
	        state = STATE_STARTED;
        }
    }

    /**
     * Start the selector thread if it is not running yet.
     * 
     * @throws IllegalStateException
     *      if the server has already been stopped.
     */
    public void start() throws IllegalStateException
    {
        startSelector();
    }

    /**
     * Request the selector to close.
     */
    public void stop()
    {
    	selector.requestClose(false, 1L);
    }

    /**
     * Connect to a given host/port.
     * 
     * @param host IP or domain name of host to connect to.
     * @param port host port number.
     * @throws IOException
     */
    public void connect(String host, int port) throws IOException
    {
        connect(new InetSocketAddress(host, port));
    }

    /**
     * Connect to a given host.
     * 
     * @param address socket address to connect to.
     * @throws IOException
     */
    public void connect(SocketAddress address) throws IOException
    {
    	// The address also serves as the attachment handed back in the callbacks.
    	connectWithAttachment(address, address);
    }

    public void connectWithAttachment(SocketAddress address, Object attachment) throws IOException
    {
        Logger.debug("Connecting to " + address);
        SocketChannel channel = SocketChannel.open();
        if (Logger.isVerboseEnabled()) { Logger.verbose("Socket Opened: " + channel); }
        // started becomes true only after every setup step succeeds. If configureBlocking,
        // setReuseAddress or connect throws, the finally block closes the channel and the
        // exception propagates.
        boolean started = false;
        try {
            channel.configureBlocking(false);
            Socket socket = channel.socket();
            socket.setReuseAddress(true);
            // In non-blocking mode, connect usually returns before the connection is complete;
            // completion arrives later through OP_CONNECT.
            channel.connect(address);
            started = true;
        } finally {
            if (!started) {
                channel.close();
            }
        }
        if (Logger.isVerboseEnabled()) { Logger.verbose("Socket connects to " + address); }
        // The attachment is stored before registration so it is already present when the connect
        // event reaches onConnectable.
        pendingChannels.put(channel, attachment);
        selector.registerAsync(channel, SelectionKey.OP_CONNECT, this, NeoSelector.exceptionHandler);
    }

    protected abstract ConnectionListener createHandler(SocketChannel channel, Object attachment);

    protected abstract void onConnected(ConnectionControl control, Object attachment, ConnectionListener handler);

    protected abstract void onConnectFailed(SelectableChannel channel, Object attachment, IOException ex);
    
    public void onConnectable(NeoSelector selector, SelectionKey key, SelectableChannel channel)
    {
        if (key.isConnectable()) {
        	Object attachment = pendingChannels.get(channel);
        	SocketChannel socketChannel = (SocketChannel)channel;
            try {
                Logger.verbose("Socket is finishing connection");
                socketChannel.finishConnect();
                Logger.verbose("Connection finished");
                // A null listener skips onConnected entirely.
                ConnectionListener listener = createHandler(socketChannel, attachment);
                if (null != listener) {
	                ConnectionControl connection = listener.newConnection(selector, socketChannel);
                    onConnected(connection, attachment, listener);
                }
            } 
            catch (IOException e) {
                // The subclass is notified before the socket is closed; a failure to close is only
                // logged.
                onConnectFailed(channel, attachment, e);
                try {
                    Logger.verbose("Close socket...");
                    socketChannel.close();
                    Logger.verbose("socket closed.");
                } 
                catch (IOException ioEx) {
                    Logger.logExceptionWithMessage(ioEx, "Error while closing socket");
                }
            }
            // The entry is removed after both success and failure. If the key is not connectable,
            // nothing happens and the entry stays.
            pendingChannels.remove(channel);
        }
    }
    
    @Override
    public void onChannelReady(NeoSelector selector, SelectionKey key, SelectableChannel channel)
    {
        // Any other readiness callback for a pending channel removes its attachment and reports a
        // failed connect with a null exception, so onConnectFailed implementations must accept a
        // null ex.
        SocketChannel socket = (SocketChannel) channel;
        if (Logger.isDebugEnabled()) { Logger.verbose("handleCancelledKey(), socket=" + socket); }
        if (null != socket) {
        	Object attachment = pendingChannels.get(channel);
        	pendingChannels.remove(channel);
        	onConnectFailed(channel, attachment, null);
        }
    }

}
