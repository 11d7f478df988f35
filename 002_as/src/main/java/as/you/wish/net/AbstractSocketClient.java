/*
 * Base class for non-blocking TCP clients driven by a SelectorLoop. connect opens a channel,
 * starts a non-blocking connect, stores the caller's attachment keyed by channel, and queues an
 * OP_CONNECT registration with this object as handler. When the loop reports the key connectable,
 * onReadable finishes the connect, asks the subclass for a ConnectionHandler and passes the
 * created connection to handleData. Connect failures and cancelled keys go to handleError.
 * pendingChannels is a synchronized map because connect may run on any thread while callbacks
 * arrive on the loop thread.
 */
package as.you.wish.net;

import as.you.wish.util.Logger;
import as.you.wish.net.conn.Connection;
import as.you.wish.net.handler.ConnectionHandler;
import as.you.wish.net.handler.ReadHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractSocketClient extends AbstractConnection implements ReadHandler {
	
	/**
	 * Starts at 0 until startLoop sets STATE_RUNNING. Holding STATE_STOPPED makes startLoop throw.
	 */
	private int state;
	private SelectorLoop selectorLoop;
	private Map<SelectableChannel, Object> pendingChannels;
	
	protected final static int STATE_IDLE = 1;
	protected final static int STATE_RUNNING = 2;
	protected final static int STATE_STOPPED = 3;

	
	/**
	 * Uses a private SelectorLoop; opening its selector may throw IOException.
	 */
	public AbstractSocketClient() throws IOException {
		this( new SelectorLoop() );
	}
	
	public AbstractSocketClient(SelectorLoop selectorLoop) {
		this.selectorLoop = selectorLoop;
		pendingChannels = Collections.synchronizedMap( new HashMap<SelectableChannel, Object>() );
	}
	
	private synchronized void startLoop() throws IllegalStateException {
        if (state == STATE_STOPPED) {
			throw new IllegalStateException("Illegal state. Server already stopped.");
		}
        // If the loop is already running, for example one shared with another client, no thread is
        // started and state is left unchanged.
        if (!selectorLoop.isRunning()) {
            new Thread( this.selectorLoop ).start();
			state = STATE_RUNNING;            
		}
	}
	
	public void start2() throws IllegalStateException {
		startLoop();
	}
	
	public void stop() {
		// Asks the loop to stop without waiting, so the timeout has no effect. On exit the loop
		// closes every channel it holds, including those of other users of a shared loop.
		selectorLoop.shutdown(false, 1);
	}
	
	public void connect( final String host, final int port ) throws IOException {
		connect( new InetSocketAddress( host, port ) );
	}
	
	@SuppressWarnings("unchecked")
	public void connect( final SocketAddress address ) throws IOException {
		connect( address,address );
	}
	
	public void connect( final SocketAddress address, final Object attachment ) throws IOException {
		Logger.debug("Connecting to " + address);
        SocketChannel channel = SocketChannel.open();
        if (Logger.isVerboseEnabled()) {
			Logger.verbose("Socket Opened: " + channel);
        }
        // If configuring or connecting throws after the channel opened, the finally block closes
        // the channel before the exception propagates.
        boolean started = false;
        try {
            channel.configureBlocking(false);
            channel.socket().setReuseAddress(true);
            channel.connect( address );
            started = true;
        } finally {
            if (!started) {
                try {
                    channel.close();
                } catch (IOException closeExc) {
                    Logger.logExceptionWithMessage(closeExc, "Error while closing socket");
                }
            }
        }
		if (Logger.isVerboseEnabled()) {
			Logger.verbose("Socket connects to " + address);
		}
		// The attachment is stored before registration is queued, so it is present when the
		// connect event arrives.
		pendingChannels.put( channel, attachment );
        selectorLoop.registerAsync(
        	channel, SelectionKey.OP_CONNECT, this, SelectorLoop.DEFAULT_ERROR_CALLBACK
        );
	}
	
	/**
	 * If newHandler returns null, handleData is skipped. handleError receives a null exception
	 * when the key was cancelled.
	 */
	protected abstract ConnectionHandler newHandler( SocketChannel channel, Object attached );
	protected abstract void handleData( Connection connection, Object attached, ConnectionHandler handler );
	protected abstract void handleError( SelectableChannel channel, Object attached, IOException ex );
	
	/** (non-Javadoc)
	 * @see as.you.wish.net.handler.ReadHandler#onReadable(as.you.wish.net.SelectorLoop, java.nio.channels.SelectionKey, java.nio.channels.SelectableChannel)
	 */
	public void onReadable(SelectorLoop loop, SelectionKey key,SelectableChannel channel) {
		// Only connect readiness is handled. After success or failure the pendingChannels entry is
		// removed, so later lookups find no attachment.
		if(key.isConnectable()) {
			SocketChannel schannel;
			Object attached = pendingChannels.get( channel );
			schannel = (SocketChannel)channel;
			try {
				Logger.verbose("Socket is finishing connection");
				schannel.finishConnect();
				Logger.verbose("Connection finished");
				
				ConnectionHandler connHandler = newHandler( schannel, attached );
				if (null != connHandler) {
					handleData( 
						connHandler.createConnection( loop, schannel ), 
						attached,
						connHandler
					);
				}
			} catch (IOException ioex) {
				// The subclass is told of the failure before the channel is closed.
				handleError( channel, attached, ioex );
				try {
					Logger.verbose("Close socket...");
					schannel.close();
					Logger.verbose("socket closed.");
				} catch (IOException closeExc) {
					Logger.logExceptionWithMessage(closeExc, "Error while closing socket");
				}
			}
			pendingChannels.remove( channel );
		}
	}

	/** (non-Javadoc)
	 * @see as.you.wish.net.handler.Handler#onCancelled(as.you.wish.net.SelectorLoop, java.nio.channels.SelectionKey, java.nio.channels.SelectableChannel)
	 */
	@Override
	public void onCancelled(SelectorLoop loop, SelectionKey key,SelectableChannel channel) {
		// Passes a null exception to handleError, which tells a cancelled key apart from a connect
		// failure.
		SocketChannel schannel = (SocketChannel)channel;
		if(Logger.isDebugEnabled()) {
			Logger.verbose("handleCancelledKey(), socket=" + schannel);
		}
		if( null != schannel ) {
			Object attached = pendingChannels.get( channel );
			pendingChannels.remove( channel );
			handleError( channel, attached, null );
		}
	}


}
