/*
 * Runs one NIO Selector on a dedicated thread. Each pass of run() executes queued tasks, lets the
 * SecureChannelRegistry flush, selects with a one-second timeout and dispatches each ready key to
 * the Handler attached to it. Registration and interest changes must happen on the loop thread.
 * The Async methods act directly when already on it and otherwise enqueue a task and wake the
 * selector. Before dispatch the ready ops are cleared from the key's interest set, so a handler
 * must add interest again to hear of that event. shutdown clears the running flag, and the loop
 * then closes every channel and the selector.
 */
package as.you.wish.net;

import as.you.wish.util.Logger;
import as.you.wish.h.c.SecureChannelRegistry;
import as.you.wish.net.conn.SimpleConnection;
import as.you.wish.net.handler.ErrorCallback;
import as.you.wish.net.handler.Handler;
import as.you.wish.net.handler.ReadHandler;
import as.you.wish.net.handler.StreamHandler;
import as.you.wish.net.handler.WriteHandler;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.WritableByteChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SelectorLoop implements Runnable {
	
	/**
	 * A shared default that only logs the exception.
	 */
	public static ErrorCallback DEFAULT_ERROR_CALLBACK = new ErrorCallback() {
		public void onError(IOException ex) {
			Logger.logException( ex );
		}
	};
	
	private Selector selector;
	private SecureChannelRegistry loopListener;
	/**
	 * It is volatile because shutdown writes it from other threads while run() reads it on each
	 * pass.
	 */
	private volatile boolean running;
	/**
	 * It stays null until run() starts, and while it is null the thread checks in addInterest,
	 * removeInterest and register let any thread through.
	 */
	private Thread loopThread;
	/**
	 * It is guarded by its own monitor, not by this.
	 */
	private final List<Runnable> pendingTasks = new ArrayList<Runnable>( 32 );
	/**
	 * Guarded by this. A waiting shutdown sets it, and whichever comes first, the loop's exit or
	 * the timer, clears it, so only one of them notifies.
	 */
	private boolean waitingForClose;

	public SelectorLoop() throws IOException {
		this( SelectorProvider.provider() );
	}
	
	public SelectorLoop(SelectorProvider provider) throws IOException {
        Logger.verbose("Create a new socket and open it");
        this.selector = provider.openSelector();
        Logger.verbose("Selector initialized and opened");
	}
	
	public int keyCount() {
		return selector.keys().size();
	}
	
	protected Selector getSelectorHandle() {
		return selector;
	}
	
	/**
	 * Returns at once if the loop is not running. With waitForClose it waits up to timeout
	 * milliseconds for the loop to finish closing, and a daemon Timer ends the wait if the loop is
	 * slower. Called from the loop thread with waitForClose, it blocks for the full timeout,
	 * because the loop cannot exit meanwhile.
	 */
	public void shutdown(boolean waitForClose, long timeout) {
		synchronized(this) {
			if(!running) return;
			running = false;
		}
        selector.wakeup();
        if(waitForClose) {
	        try {
	            Timer timer = new Timer("NeoSelectorWaitTimer", true);
	            synchronized(this) {
	            this.waitingForClose = true;
	            timer.schedule(new TimerTask() {
					public void run() {
						synchronized(SelectorLoop.this) {
			                if (waitingForClose) {
			                    waitingForClose = false;
			                    SelectorLoop.this.notify();
			                }
						}
					}
	            },timeout);
		            try {
		                this.wait();
		            } catch (InterruptedException ie) {
		                Logger.logException( ie );
		            }
	            }
	            timer.cancel(); // In case we were waked up by notification
	        } catch (OutOfMemoryError oome) {
	            Logger.logExceptionWithMessage( oome, "We get a OutOfMemoryError in requestClose() method of NeoSelector class");
	        }
        }
	}
	
	/**
	 * Runs as run() exits. After the selector is closed, a later run stops at its first select
	 * with ClosedSelectorException.
	 */
	public void closeAllChannels() {
		Logger.info( "Closing selector channels" );
		for (SelectionKey key : selector.keys()) {
			try {
				key.channel().close();
				Object attachment = key.attachment();
				if (attachment instanceof SimpleConnection) {
					((SimpleConnection) attachment).close();
				}
			} catch (IOException ex) {
				Logger.logException( ex );
			}
		}
		try {
			selector.close();
		} catch (IOException ex) {
			Logger.logException( ex );
		}

	}
	
	public boolean isRunning() {
		return running;
	}
	
    /**
     * Accept events go to a WriteHandler and connect events to a ReadHandler. Anything else is
     * stream I/O, where read is handled before write, and write is skipped if the read step
     * invalidated the key. A CancelledKeyException goes to onCancelled. Any other exception,
     * including a ClassCastException from a mismatched handler, goes to onError, and a failure
     * there is only logged.
     */
    protected void dispatchReady(Handler handler, SelectionKey key) {
        try {
			if(key.isAcceptable()) {
				((WriteHandler)handler).onAccept( this, key, key.channel() );
			} else if(key.isConnectable()) {
				((ReadHandler)handler).onReadable( this, key, key.channel() );
			} else {
				StreamHandler b = (StreamHandler)handler;
	            if (key.isReadable()) {
	            	b.onReadable( this, key, (ReadableByteChannel)key.channel() );
	            }
	            if (key.isValid() && key.isWritable()) {
	            	b.onWritable( this, key, (WritableByteChannel)key.channel() );
	            }
			}
        } catch (CancelledKeyException cvex) {
            dispatchCancelled(handler,key);
        } catch(Exception ex) {
			Logger.logExceptionWithMessage( ex, "Error while handling IO event." );
			try {
				handler.onError( this, key, ex );
			} catch( Exception suberror ) {
				Logger.logExceptionWithMessage( suberror, "Other exception in fata handler." );
			}
        }
    }

    protected void dispatchInvalid(Handler handler, SelectionKey key) {
    	handler.onInvalid( this, key );
    }

    protected void dispatchCancelled(Handler handler, SelectionKey key) {
    	handler.onCancelled( this, key, key.channel() );
    }

	/** (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		synchronized(this) {
			if (running) return;
			running = true;
		}
		Logger.info( "Start Selector Runloop." );
		loopThread = Thread.currentThread();
		while( running ) {
			runPendingTasks();
			if(loopListener != null) loopListener.flush(this);
			// Checks running again because a task or the flush may have called shutdown, and
			// breaking here avoids a select of up to a second.
			if(!running) break;
			int selected = 0;
			try {
				// The timeout makes the loop recheck running and pending tasks at least once a
				// second, even without a wakeup.
				selected = selector.select(1000);
			} catch (ClosedSelectorException ex) {
				Logger.warning( "Selector closed. Why do you try to select?" );
				running = false;
			} catch (IOException ex) {
				Logger.warning("Ignore I/O exception while selecting.");
				// The pass restarts, so tasks run again before the next select.
				continue;
			}
			if((selected > 0) && running && selector.isOpen() ) {
				final Iterator<SelectionKey> it = selector.selectedKeys().iterator();
				while( it.hasNext() ) {
					SelectionKey key = it.next();
					// NIO never removes keys from the selected set itself. Without this removal
					// the key would be reported again with stale ready ops.
					it.remove();
					if (key.isValid()) {
						final int readyOps = key.readyOps();
	                    // The event stops firing until the handler adds interest again. For
	                    // example, interest READ|WRITE with READ ready leaves WRITE.
	                    key.interestOps(key.interestOps() & ~readyOps);
	                    dispatchReady( (Handler) key.attachment(), key);
					} else  {
						dispatchInvalid( (Handler) key.attachment(), key);
	                }
				}
			}
		}
		closeAllChannels();
        synchronized(this) {
            if (waitingForClose) {
                waitingForClose = false;
                notify();
            }
        }
		Logger.info( "Exit Selector runloop." );
	}

	public void addInterest(SelectableChannel channel, int ops) throws IOException {
		if(loopThread != null && Thread.currentThread() != loopThread) {
			throw new IOException("Method can only be called from selector thread");
		}
		// keyFor returns null when the channel is not registered here, and the call then does
		// nothing.
		SelectionKey key = channel.keyFor( selector );
		if( key != null ) {
			setInterestOps( key, key.interestOps()|ops );
		}
	}
	
	public void addInterestAsync( 
		final SelectableChannel channel,
		final int ops, 
		final ErrorCallback errorCallback
	) {
		// On the loop thread the change runs inline. Otherwise it runs when the loop next drains
		// pending tasks, and errors reach errorCallback on the loop thread.
		if(Thread.currentThread() == loopThread) {
			try {
				addInterest( channel, ops );
			} catch (IOException ex) {
				errorCallback.onError( ex );
			}
		} else {			
			enqueue( new Runnable() {
				public void run() {
					try {
						addInterest( channel, ops );
					} catch (IOException ex) {
						errorCallback.onError( ex );
					}
				}
			});
		}
	}

	public void removeInterest(SelectableChannel channel, int ops) throws IOException {
		if(loopThread != null && Thread.currentThread() != loopThread) {
			throw new IOException("Method can only be called from selector thread");
		}
		SelectionKey key = channel.keyFor( selector );
		// Unlike addInterest, a key that is no longer valid is skipped without error.
		if( key != null && key.isValid() ) {
			setInterestOps( key, key.interestOps()&(~ops) );
		}
	}

	public void removeInterestAsync( 
		final SelectableChannel channel,
		final int ops, 
		final ErrorCallback errorCallback
	) {
		if(Thread.currentThread() == loopThread) {
			try {
				removeInterest( channel, ops );
			} catch (IOException ex) {
				errorCallback.onError( ex );
			}
		} else {			
			enqueue( new Runnable() {
				public void run() {
					try {
						removeInterest( channel, ops );
					} catch (IOException ex) {
						errorCallback.onError( ex );
					}
				}
			});
		}
	}

	
	/**
	 * Converts a cancelled key into an IOException so the async callers can pass it to
	 * errorCallback.
	 */
	private void setInterestOps(SelectionKey key, int interestOps) throws IOException {
		try {
			key.interestOps( interestOps );
		} catch( CancelledKeyException ex ) {
			IOException ioex = new IOException("Failed to change channel interest.");
			ioex.initCause( ex );
			throw ioex;
		}
	}
	
	public void registerAsync( 
		final SelectableChannel channel, 
		final int ops, 
		final Handler handler,
		final ErrorCallback errorCallback
	) {
		if(Thread.currentThread() == loopThread) {
			try {
				register( channel, ops, handler );
			} catch (IOException ex) {
				errorCallback.onError( ex );
			}
		} else {			
			enqueue( new Runnable() {
				public void run() {
					try {
						register( channel, ops, handler );
					} catch (IOException ex) {
						errorCallback.onError( ex );
					}
				}
			});
		}
		
	}
	
	/**
	 * Checks run in this order: calling thread, handler type for each requested op, null channel,
	 * prior registration with any selector, ops valid for the channel, and open channel. onReady
	 * runs right after registration on the same thread. Any exception from registering or from
	 * onReady is wrapped in an IOException.
	 */
	public void register( final SelectableChannel channel, final int ops, final Handler handler ) throws IOException {
		if(loopThread != null && Thread.currentThread() != loopThread) {
			throw new IOException("Method can only be called from selector thread");
		}
		if(		((ops & (SelectionKey.OP_READ | SelectionKey.OP_WRITE)) != 0x0) 
			&& !(handler instanceof StreamHandler) 
		) throw new IllegalArgumentException( "handler should be a read/write handler for this operation" );
		if( ((ops & SelectionKey.OP_ACCEPT) != 0) && !(handler instanceof WriteHandler) ) {
			throw new IllegalArgumentException( "handler should be a server handler for this operation" );
		}
		if( ((ops & SelectionKey.OP_CONNECT) != 0) && !(handler instanceof ReadHandler) ) {
			throw new IllegalArgumentException( "handler should be a client handler for this operation" );
		}
		if( null == channel ) {
			throw new IllegalArgumentException( "Target channel must not be null" );
		}
		if( channel.isRegistered() ) {
			throw new IllegalArgumentException( "Target channel must not be already registred" );
		}
		if( (ops & ~channel.validOps()) != 0 ) {
			throw new IllegalArgumentException( "Invalid operation for this channel." );
		} 
		if( !channel.isOpen() ) {
			throw new IOException( "Channel is not open." );
		}
		try {
			channel.configureBlocking(false);
			SelectionKey key = channel.register(selector, ops, handler);
			handler.onReady( this, key, key.channel() );
		} catch(Exception ex) {
			IOException ioex = new IOException( "Error registering channel." );
			ioex.initCause( ex );
			throw ioex;
		}
	}
	
	/**
	 * Later events go to newHandler, and the previous attachment is returned. A channel not
	 * registered with this selector is rejected.
	 */
	public Handler attachHandler( SelectableChannel channel, Handler newHandler ) {
		if(null == newHandler) {
			throw new IllegalArgumentException( "Handler must not be null." );
		}
		SelectionKey key = channel.keyFor( selector );
		if( channel.keyFor( selector ) == null ) {
			throw new IllegalArgumentException( "Invalid Channel." );
		}
		Handler oldHandler = (Handler)key.attachment();
		key.attach( newHandler );
		return oldHandler;
	}
	
	protected void enqueue( Runnable task ) {
		synchronized( pendingTasks ) {
			pendingTasks.add( task );
		}
		// The wakeup makes a blocked select return, so the task runs on the next pass instead of
		// after the timeout.
		selector.wakeup();
	}
	
	/**
	 * Blocks the caller until a running loop has executed the task. lock is held from before
	 * enqueue until wait releases it, so the loop's notify cannot come before the caller waits. An
	 * exception from the task is logged by the loop and never reaches the caller.
	 */
	public void invokeAndWait( final Runnable runnable ) throws InterruptedException {
		if( Thread.currentThread() == loopThread ) {
			runnable.run();
		} else {
			final Object lock = new Object();
			synchronized(lock) {
				enqueue( new Runnable() {
					public void run() {
						try {
							runnable.run();
						} finally {
							// notify requires holding the lock's monitor
							synchronized(lock) {
								lock.notify();
							}
						}
					}
				} );
				lock.wait();
			}
		}
	}
	
	public SecureChannelRegistry getListener() {
		if(loopListener != null) return loopListener;
        synchronized(this) {
    		// It is created on first use, and run() flushes it on each pass only once it exists.
    		if(loopListener == null) loopListener = new SecureChannelRegistry();    		
        }
		return loopListener;
	}
	
	/**
	 * @return the inner selector
	 */
	public Selector getSelector() {
		return selector;
	}
	
	/**
	 * Runs the queued tasks in order under the pendingTasks lock, so other threads calling enqueue
	 * block until the batch ends. An exception from one task is logged, and the rest still run.
	 */
	private void runPendingTasks() {
		synchronized( pendingTasks ) {
			for(Runnable r : pendingTasks) try {
				r.run();
			} catch( Exception ex ) {
				Logger.logException(ex);
			}
			pendingTasks.clear();
		}
	}

	
}
