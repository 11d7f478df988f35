/*
 * Accepts TCP connections through a SelectorLoop and passes each accepted socket to the
 * ConnectionHandler that the subclass's findHandler picks for the listening port. bind and
 * bindReusable open a server channel and register it for OP_ACCEPT with this object as handler.
 * start runs the selector on its own thread, and onAccept takes each ready server channel and
 * accepts from it. A state field that moves from created to running to stopped guards these calls.
 * After stop, binding, registering and starting throw ServerException.
 */
package as.you.wish.net;

import as.you.wish.core.util.ServerSockets;
import as.you.wish.util.Logger;
import as.you.wish.net.handler.ConnectionHandler;
import as.you.wish.net.handler.WriteHandler;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

abstract public class NioServer extends AbstractConnection implements WriteHandler {

	protected SelectorLoop selector;
	/**
	 * Holds one of the STATE_ constants. Outside the constructor it is only read or written inside
	 * synchronized methods, so it is guarded by this instance's lock.
	 */
	private int state;
	protected static final int STATE_CREATED = 1;
	protected static final int STATE_RUNNING = 2;
	protected static final int STATE_STOPPED = 3;

	public class ServerException extends Exception {

		private static final long serialVersionUID = 0;

		public ServerException() {
			super();
		}

		public ServerException(String msg, Throwable cause) {
			super(msg, cause);
		}

		public ServerException(String msg) {
			super(msg);
		}

		public ServerException(Throwable cause) {
			super(cause);
		}
	}
	
	/**
	 * Wraps a failure to create the selector in ServerException, so no instance exists without a
	 * selector. The state starts at created.
	 */
	public NioServer() throws ServerException {
		Logger.verbose("new " + getClass().getName() + "()");
        try {
			selector = new SelectorLoop();
		} catch (IOException e) {
            throw new ServerException("Unable to create selector.", e);
		}
        state = STATE_CREATED;
    }
	
	/**
	 * Sets stopped before shutting the selector down. Any later bind, register or start call,
	 * which takes the same lock, is refused, and no method sets the state back.
	 */
	public synchronized void stop() {
		state = STATE_STOPPED;
		selector.shutdown(true, 5000L);
	}

	protected synchronized void registerChannel(ServerSocketChannel channelS) throws ServerException {
		if (STATE_STOPPED == state)
			throw new ServerException("Illegal state. Server was stopped.");
		selector.registerAsync(channelS, SelectionKey.OP_ACCEPT, this, SelectorLoop.DEFAULT_ERROR_CALLBACK);
	}
	
	/**
	 * Checks the state before opening the socket, so a stopped server never opens a port. The
	 * returned channel is left to the caller, for example to close it later.
	 */
	protected synchronized ServerSocketChannel bind(String address, int port) throws IOException, ServerException {
		if (STATE_STOPPED == state)
			throw new ServerException("Illegal state. Server was stopped.");
		ServerSocketChannel channelS = ServerSockets.openServerChannel(address, port);
		registerChannel(channelS);
		return channelS;
	}
	
	/**
	 * Same as bind, but passes the reuse flag on to ServerSockets when the channel is opened.
	 */
	protected synchronized ServerSocketChannel bindReusable(String address, int port, boolean reused) throws IOException, ServerException {
		Logger.verbose("registerService("+address+":"+port+", reuse="+reused);
        if (STATE_STOPPED == state)
            throw new ServerException("Illegal state. Server was stopped.");
        ServerSocketChannel channelS = ServerSockets.openServerChannel(address, port, reused);
        registerChannel(channelS);
        return channelS;
    }    
	
	/**
	 * Returns null when the UnknownHostException is only logged. Any other IOException and any
	 * ServerException propagate to the caller.
	 */
	protected ServerSocketChannel bindPort(int port) throws ServerException, IOException {
		ServerSocketChannel serverChannel = null;
		try {
			serverChannel = bind(null, port);
		} catch (UnknownHostException e) {
			Logger.logExceptionWithMessage(e, "Unable to bind socket");
		}
		return serverChannel;
	}

	/**
	 * Looked up on every accept with the listening socket's local port. Returning null makes
	 * onAccept close the new socket.
	 */
	public abstract ConnectionHandler findHandler(int port);

	public Thread start() throws ServerException {
        return startSelectorThread();
    }

	// Returns null when the selector is already running.
	private synchronized Thread startSelectorThread() throws ServerException {
		Thread thread = null;
		if (state == STATE_STOPPED)
			throw new ServerException("Illegal state. Server already stopped.");
		// A second start while the selector is running creates no thread and leaves the state
		// unchanged.
		if (!selector.isRunning()) {
			thread = new Thread(selector, "Selector");
			thread.start();
			state = STATE_RUNNING;
        }
        return thread;
	}

    public synchronized int getState() {
        return state;
    }

	public void onAccept(SelectorLoop selector, SelectionKey selectionKey, SelectableChannel channel) {
		SocketChannel socketChannel = null;
		// Keys that are not acceptable are ignored, so the cast below only runs for accept
		// readiness.
		if (selectionKey.isAcceptable()) {
			ServerSocketChannel serverChannel = (ServerSocketChannel) channel;
			try {
				// A non-blocking server channel returns null here when no connection is pending.
				// The code below tolerates this.
				socketChannel = serverChannel.accept();
				if (socketChannel == null) {
					Logger.warning("accept() return null??");
				}
				// Re-arms accept interest before the handler lookup, so the server channel keeps
				// taking connections even when this accept returned null.
				selector.addInterest(serverChannel, SelectionKey.OP_ACCEPT);
				ConnectionHandler clientHandler = findHandler((serverChannel.socket()).getLocalPort());
				// A found handler takes over the socket. Without a handler the socket is closed
				// here so it is not left open.
				if (socketChannel != null && clientHandler != null)
					clientHandler.createConnection(selector, socketChannel);
				else if (socketChannel != null)
					socketChannel.close();
			} catch (IOException e) {
				Logger.logExceptionWithMessage(e, "Error while socket accepting");
				// After an IOException, a socket that was already accepted is closed. A failure
				// while closing is only logged.
				if (null != socketChannel) {
					try {
						socketChannel.close();
					} catch (IOException e1) {
						Logger.logExceptionWithMessage(e1, "Error while closing socket");
					}
				}
			}
        }
	}
}
