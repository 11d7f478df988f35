/*
 * Runs a single-threaded NIO event loop. run() claims the loop; each pass then runs queued tasks,
 * calls the idle dispatcher, selects for up to one second and hands each ready key to the
 * SelectorHandler attached when it was registered. Registration and interest changes belong on the
 * loop thread, so the *Async methods and invokeLater queue work in pendingTasks and wake the
 * selector, and that work runs at the top of the next pass. requestClose clears the running flag
 * and can block on the waiting flag until the loop has closed every channel and notified, or until
 * a timer gives up. Ready operations are removed from a key's interest set before dispatch, so a
 * handler must re-add interest, as AbstractServer does with OP_ACCEPT, to be told about the
 * channel again.
 */
package as.you.wish.net;

import as.you.wish.util.Logger;
import as.you.wish.h.c.ChannelDispatcher;
import as.you.wish.h.d.SocketConnection;
import as.you.wish.h.e.AcceptHandler;
import as.you.wish.h.e.ConnectHandler;
import as.you.wish.h.e.ErrorHandler;
import as.you.wish.h.e.ReadWriteHandler;
import as.you.wish.h.e.SelectorHandler;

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
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Selector run loop that dispatches channel events to their handlers and
 * executes pending tasks on the selector thread.
 */
public class NeoSelector implements Runnable {
    /**
     * Shared default error handler that only logs the exception; AbstractServer.registerChannel
     * passes it as the errHandler for asynchronous registration.
     */
    public static ErrorHandler exceptionHandler = new ErrorHandler() {
        public void onError(IOException e) {
            Logger.logException(e);
        }
    };

    /**
     * Opened once in the constructor and closed by closeAllChannels at the end of run; after that,
     * select throws ClosedSelectorException.
     */
    private Selector selector;

    /** run() method was invoked? */
    private volatile boolean running;

    /**
     * Created lazily by getIdleHook; when it is set, it is dispatched once per loop pass before
     * select, so with the 1000 ms select timeout it runs about once a second even when the loop is
     * idle.
     */
    private ChannelDispatcher idleHook;

    /** the selecting thread. */
    private Thread selectorThread;

    /**
     * Task who want to be executed in selector thread.
     */
    private final List<Runnable> pendingTasks = new ArrayList<Runnable>(32);

    /** someone waiting for terminating service call? */
    private boolean waiting;

    /**
     * Uses the platform's default SelectorProvider.
     */
    public NeoSelector() throws IOException {
        this(SelectorProvider.provider());
    }

    public NeoSelector(SelectorProvider selectorProvider) throws IOException {
        Logger.verbose("Create a new socket and open it");
        // The selector is opened at once, so an IOException here means no loop exists;
        // AbstractServer wraps it in ServerException.
        this.selector = selectorProvider.openSelector();
        Logger.verbose("Selector initialized and opened");
    }

    /**
     * Count all registred selector keys.
     */
    public int keyCount() {
        // The key set still holds keys that are cancelled but not yet deregistered by the next
        // select, so closed channels can briefly be counted.
        return this.selector.keys().size();
    }

    /**
     * @return selector instance
     */
    protected Selector getSelector() {
        return this.selector;
    }

    /**
     * Stops reactor.
     * 
     * @param wait
     *            whether to wait until the run loop has exited or the timeout has passed
     * @param timeout
     *            maximum time to wait in milliseconds
     */
    public void requestClose(boolean wait, long timeout) {
        // If the loop never started or has already exited, the method returns at once, even when
        // wait is true.
        if (!this.running) {
            return;
        }

        // waiting is set before running is cleared, so the exit block at the end of run sees it
        // and notifies; setting it afterwards could miss that notify and leave the caller blocked
        // for the full timeout.
        if (wait) {
            synchronized (this) {
                this.waiting = true;
            }
        }

        // Clearing the volatile flag ends the while loop at its next check, and wakeup makes a
        // select that is blocked for up to 1000 ms return immediately.
        this.running = false;
        this.selector.wakeup();

        if (wait) {
            try {
                // A daemon timer clears waiting and notifies after timeout ms, which bounds the
                // wait. For example, AbstractServer.stop passes 5000, so stop returns within about
                // five seconds even if a handler holds the loop.
                Timer timeoutTimer = new Timer("NeoSelectorWaitTimer", true); // run as daemon
                timeoutTimer.schedule(new TimerTask() {
                    @Override public void run() {
                        synchronized (NeoSelector.this) {
                            if (waiting) {
                                waiting = false;
                                NeoSelector.this.notify();
                            }
                        }
                    }
                }, timeout);

                synchronized (this) {
                    try {
                        // The loop guards against spurious wakeups; it ends only when the run
                        // loop's exit block or the timer has cleared waiting.
                        while (this.waiting) {
                            this.wait();
                        }
                    } catch (InterruptedException ignoredShouldNeverHappen) {
                        Logger.logException(ignoredShouldNeverHappen);
                    }
                }
                // Cancelling the timer ends its thread once the wait is over.
                timeoutTimer.cancel();
            } catch (OutOfMemoryError e) {
                // Creating a Timer starts a thread; if that throws OutOfMemoryError, the error is
                // logged and the method returns without waiting.
                Logger.logExceptionWithMessage(e, "We get a OutOfMemoryError in requestClose() method of NeoSelector class");
            }
        }
    }

    /**
     * Closes all registered channels, their connections and the selector.
     */
    public void closeAllChannels() {
        Logger.info("Closing selector channels");
        // Closing a channel cancels its key, but cancelled keys leave the key set only on a later
        // select, so this for-each loop is not disturbed by the closes.
        Set<SelectionKey> keys = this.selector.keys();

        for (SelectionKey key : keys) {
            try {
                // The channel is closed first; because both closes share one try, an IOException
                // here skips closing that key's attachment.
                key.channel().close();

                Object attachment = key.attachment();

                // Only SocketConnection attachments are closed; any other kind of handler simply
                // loses its channel.
                if (attachment instanceof SocketConnection) {
                    final SocketConnection connection = (SocketConnection) attachment;
                    connection.close();
                }
            } catch (IOException e) {
                Logger.logException(e);
            }
        }

        try {
            // The selector is closed last, so any later select or register on it fails.
            this.selector.close();
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    /**
     * @return is reactor running
     */
    public boolean isRunning() {
        // Set at the start of run and cleared by requestClose or by a closed selector, so it can
        // already be false while the loop finishes its current pass.
        return this.running;
    }

    /**
     * Dispatches a selection key.
     * 
     * @param handler
     *            keys handler
     * @param key
     */
    protected void dispatchKey(SelectorHandler handler, SelectionKey key) {
        try {
            // A key is treated as accept first, then connect, and only otherwise as read/write;
            // the casts depend on register having checked the handler's interface for each op.
            if (key.isAcceptable()) {
                ((AcceptHandler) handler).onConnect(this, key, key.channel());
            } else if (key.isConnectable()) {
                ((ConnectHandler) handler).onConnect(this, key, key.channel());
            } else {
                // A key that is neither acceptable nor connectable is handed to a
                // ReadWriteHandler; a ClassCastException here is caught below and passed to
                // onException.
                ReadWriteHandler rwHandler = (ReadWriteHandler) handler;
                if (key.isReadable()) {
                    rwHandler.onReadable(this, key, (ReadableByteChannel) key.channel());
                }

                // onReadable may close the channel or cancel the key, so validity is checked
                // again; a key ready for both gets onReadable and then onWritable in the same
                // pass.
                if (key.isValid() && key.isWritable()) {
                    rwHandler.onWritable(this, key, (WritableByteChannel) key.channel());
                }
            }
        } catch (CancelledKeyException cancelledKey) {
            // A key cancelled during dispatch goes to handleCancelledKey rather than the general
            // error path.
            handleCancelledKey(handler, key);
        } catch (Exception runtimeException) {
            // Any other exception is logged and passed to the handler's onException; a failure
            // inside that call is only logged, so the loop keeps running.
            Logger.logExceptionWithMessage(runtimeException, "Error while handling IO event.");
            try {
                handler.onException(this, key, runtimeException);
            } catch (Exception ohMyGodItsTheEnd) {
                Logger.logExceptionWithMessage(ohMyGodItsTheEnd, "Other exception in fata handler.");
            }
        }
    }

    /**
     * Notifies the handler of a selected key that is no longer valid.
     */
    protected void dispatchCancelled(SelectorHandler handler, SelectionKey key) {
        // Called by run for selected keys that are no longer valid.
        handler.onKeyReady(this, key);
    }

    /**
     * Notifies the handler of a key that was cancelled while dispatching.
     */
    protected void handleCancelledKey(SelectorHandler handler, SelectionKey key) {
        // Called by dispatchKey when a handler call throws CancelledKeyException.
        handler.onChannelReady(this, key, key.channel());
    }

    /**
     * Main runloop the reactor uses.
     * 
     * @see Runnable#run()
     */
    public void run() {

        // The synchronized check-and-set lets only one thread own the loop; a second call to run
        // returns at once.
        synchronized (this) {
            if (this.running) { // Schon ein anderer Thread mit der Ausführung beauftragt?
                return;
            }

            this.running = true;
        }

        Logger.info("Start Selector Runloop.");

        // Stored before the first pass; addInterest, removeInterest and register compare against
        // it, and while it is null those checks let any thread through.
        this.selectorThread = Thread.currentThread();

        while (this.running) {
            // Queued work runs first, so registrations made through registerAsync take effect
            // before this pass selects.
            this.runPendingTasks();

            if (null != this.idleHook) {
                this.idleHook.dispatch(this);
            }

            // A task or the idle hook may have called requestClose; the loop then exits without
            // selecting again.
            if (!this.running) {
                break;
            }

            int eventSelected = 0;

            try {
                // Even without events or a wakeup, select returns within 1000 ms so that tasks and
                // the idle hook keep running.
                eventSelected = this.selector.select(1000L);
            } catch (ClosedSelectorException ignored) {
                Logger.warning("Selector closed. Why do you try to select?");
                // The selector was closed outside the loop, so the loop stops.
                this.running = false;
            } catch (IOException e) {
                // Ignore
                Logger.warning("Ignore I/O exception while selecting.");
                // continue starts a new pass and skips key processing for this one.
                continue;
            }

            // Key processing is skipped when nothing was selected, when a stop was requested
            // during select, or when the selector was closed in the meantime.
            if (0 < eventSelected && this.running && this.selector.isOpen()) {
                Set<SelectionKey> selectedKeys = this.selector.selectedKeys();
                Iterator<SelectionKey> keyIterator = selectedKeys.iterator();

                while (keyIterator.hasNext()) {
                    SelectionKey key = keyIterator.next();
                    // The selector never removes keys from the selected set itself, so a key left
                    // in it would be handled again on the next pass without new readiness.
                    keyIterator.remove();

                    if (key.isValid()) {
                        int ops = key.readyOps();
                        // Ready ops are made one-shot. Example: interest READ|WRITE (5) with WRITE
                        // (4) ready leaves interest READ (1) until the handler re-adds WRITE.
                        key.interestOps(key.interestOps() & ~ops);

                        SelectorHandler handler = (SelectorHandler) key.attachment();
                        this.dispatchKey(handler, key);
                    } else {
                        // An invalid key (cancelled, or its channel closed) still carries its
                        // attachment, which goes to dispatchCancelled.
                        SelectorHandler handler = (SelectorHandler) key.attachment();
                        this.dispatchCancelled(handler, key);
                    }
                }
            }
        }

        // Runs on the loop thread after the loop ends, so channels are closed by the thread that
        // served them.
        this.closeAllChannels();

        // Releases a requestClose caller that is still waiting; if the timer has already cleared
        // waiting, nothing is notified.
        synchronized (this) {
            if (this.waiting) {
                this.waiting = false;
                this.notify();
            }
        }

        Logger.info("Exit Selector runloop.");
    }

    /**
     * Adds interest operations to a registered channel. Must be called on the selector thread.
     */
    public void addInterest(SelectableChannel channel, int interest) throws IOException {
        // Before run has started, selectorThread is null and any thread may call; after that, only
        // the loop thread may.
        if (null != this.selectorThread && Thread.currentThread() != this.selectorThread) {
            throw new IOException("Method can only be called from selector thread");
        }

        // keyFor returns null when the channel is not registered with this selector, and the call
        // then does nothing.
        SelectionKey key = channel.keyFor(this.selector);

        if (null != key) {
            // OR keeps the existing bits: interest READ (1) plus WRITE (4) gives 5.
            this.setInterestOps(key, key.interestOps() | interest);
        }
    }

    /**
     * Adds interest operations, deferring to the selector thread if needed.
     */
    public void addInterestAsync(final SelectableChannel channel, final int interest, final ErrorHandler errHandler) {
        // On the loop thread the change applies immediately; in both branches errors go to
        // errHandler instead of being thrown.
        if (Thread.currentThread() == this.selectorThread) {
            try {
                this.addInterest(channel, interest);
            } catch (IOException e) {
                errHandler.onError(e);
            }
        } else {
            // From any other thread the change is queued and applied on a later pass, so it is not
            // yet in effect when this method returns.
            this.invokeLater(new Runnable() {
                public void run() {
                    try {
                        NeoSelector.this.addInterest(channel, interest);
                    } catch (IOException e) {
                        errHandler.onError(e);
                    }
                }
            });
        }
    }

    /**
     * Removes interest operations from a registered channel. Must be called on the selector thread.
     */
    public void removeInterest(SelectableChannel channel, int interest) throws IOException {
        if (null != this.selectorThread && Thread.currentThread() != this.selectorThread) {
            throw new IOException("Method can only be called from selector thread");
        }

        SelectionKey key = channel.keyFor(this.selector);

        // Unlike addInterest, this checks that the key is valid and quietly skips cancelled keys.
        if (null != key && key.isValid()) {
            // AND with the complement drops only the given bits: 5 & ~1 gives 4.
            this.setInterestOps(key, key.interestOps() & ~interest);
        }
    }

    /**
     * Removes interest operations, deferring to the selector thread if needed.
     */
    public void removeInterestAsync(final SelectableChannel channel, final int interest, final ErrorHandler errHandler) {
        if (Thread.currentThread() == this.selectorThread) {
            try {
                this.removeInterest(channel, interest);
            } catch (IOException e) {
                errHandler.onError(e);
            }
        } else {
            this.invokeLater(new Runnable() {
                public void run() {
                    try {
                        NeoSelector.this.removeInterest(channel, interest);
                    } catch (IOException e) {
                        errHandler.onError(e);
                    }
                }
            });
        }
    }

    private void setInterestOps(SelectionKey key, int interest) throws IOException {
        try {
            key.interestOps(interest);
        } catch (CancelledKeyException e) {
            // The unchecked CancelledKeyException is turned into an IOException, so callers handle
            // it through their IOException or errHandler paths.
            IOException ioe = new IOException("Failed to change channel interest.");
            ioe.initCause(e);

            throw ioe;
        }
    }

    /**
     * Registers a channel, deferring to the selector thread if needed.
     */
    public void registerAsync(final SelectableChannel channel, final int ops, final SelectorHandler handler,
            final ErrorHandler errHandler) {
        // Before run starts, selectorThread is null, so the registration is queued and applied
        // once the loop begins; this lets AbstractServer open ports before or after start.
        if (Thread.currentThread() == this.selectorThread) {
            try {
                this.register(channel, ops, handler);
            } catch (IOException e) {
                errHandler.onError(e);
            }
        } else {
            this.invokeLater(new Runnable() {
                public void run() {
                    try {
                        NeoSelector.this.register(channel, ops, handler);
                    } catch (IOException e) {
                        errHandler.onError(e);
                    }
                }
            });
        }
    }

    /**
     * Register a selector channel.
     * 
     * @param channel
     * @param ops
     *            operation to wait for on this channel
     * @param handler
     *            handler to add
     * @throws IOException
     */
    public void register(SelectableChannel channel, int ops, SelectorHandler handler) throws IOException {
        if (null != this.selectorThread && Thread.currentThread() != this.selectorThread) {
            throw new IOException("Method can only be called from selector thread");
        }

        // Each requested op must be backed by the matching handler interface, which the casts in
        // dispatchKey rely on.
        if (0 != (ops & (SelectionKey.OP_READ | SelectionKey.OP_WRITE))) {
            if (!(handler instanceof ReadWriteHandler)) {
                throw new IllegalArgumentException("handler should be a read/write handler for this operation");
            }
        }

        if (0 != (ops & SelectionKey.OP_ACCEPT)) {
            if (!(handler instanceof AcceptHandler)) {
                throw new IllegalArgumentException("handler should be a server handler for this operation");
            }
        }

        if (0 != (ops & SelectionKey.OP_CONNECT)) {
            if (!(handler instanceof ConnectHandler)) {
                throw new IllegalArgumentException("handler should be a client handler for this operation");
            }
        }

        if (null == channel) {
            throw new IllegalArgumentException("Target channel must not be null");
        }

        // A channel already registered with any selector is refused, so later changes must go
        // through addInterest or removeInterest.
        if (channel.isRegistered()) {
            throw new IllegalArgumentException("Target channel must not be already registred");
        }

        // For example, OP_READ on a ServerSocketChannel, whose valid ops are only OP_ACCEPT, is
        // rejected here.
        if (0 != (ops & ~channel.validOps())) {
            throw new IllegalArgumentException("Invalid operation for this channel.");
        }

        if (!channel.isOpen()) {
            throw new IOException("Channel is not open.");
        }

        try {
            // A channel must be in non-blocking mode before it can be registered.
            channel.configureBlocking(false);

            SelectionKey key = channel.register(this.selector, ops, handler);

            // onRegister runs on the calling thread right after registration; an exception from
            // configureBlocking, register or onRegister is rethrown as an IOException with the
            // original as its cause.
            handler.onRegister(this, key, key.channel());
        } catch (Exception e) {
            IOException ioe = new IOException("Error registering channel.");
            ioe.initCause(e);

            throw ioe;
        }
    }

    /**
     * Replaces the handler attached to a registered channel.
     * 
     * @return the previous handler
     */
    public SelectorHandler replaceHandler(SelectableChannel channel, SelectorHandler handler) {
        if (null == handler) {
            throw new IllegalArgumentException("Handler must not be null.");
        }

        SelectionKey key = channel.keyFor(this.selector);
        // The attachment is swapped, so later events for this channel go to the new handler; the
        // new handler is not checked against the key's interest ops.
        if (channel.keyFor(this.selector) != null) {
            SelectorHandler current = (SelectorHandler) key.attachment();
            key.attach(handler);

            return current;
        }

        throw new IllegalArgumentException("Invalid Channel.");
    }

    /**
     * Runs a task later.
     * 
     * @param task
     */
    protected void invokeLater(Runnable task) {
        // The task is added under the list's lock and the selector is then woken, so the task runs
        // on the next pass instead of after up to a second.
        synchronized (this.pendingTasks) {
            this.pendingTasks.add(task);
        }
        this.selector.wakeup();
    }


    public void invokeAndWait(final Runnable r) throws InterruptedException {
        // On the loop thread the task runs inline, because queuing it and waiting would block the
        // thread that has to run it.
        if (Thread.currentThread() == this.selectorThread) {
            r.run();
        } else {
            final Object myLock = new Object();

            // myLock is held while queuing, so the task's notify cannot happen until wait has
            // released the lock, and the notification is not lost.
            synchronized (myLock) {
                this.invokeLater(new Runnable() {
                    public void run() {
                        try {
                            r.run();
                        } finally {
                            // The finally still notifies when r throws; an Exception from r is
                            // then logged by runPendingTasks.
                            synchronized (myLock) {
                                myLock.notify();
                            }
                        }
                    }
                });
                myLock.wait();
            }
        }
    }


    /**
     * Returns the dispatcher run on every loop iteration, creating it on first use.
     */
    public ChannelDispatcher getIdleHook() {
        // Lock-free fast path; creation happens under the lock and is checked again, so concurrent
        // first calls create only one dispatcher.
        if (null != this.idleHook) {
            return this.idleHook;
        }

        synchronized (this) {
            if (null == this.idleHook) {
                this.idleHook = new ChannelDispatcher();
            }
        }

        return this.idleHook;
    }


    public Selector selector() {
        return this.selector;
    }

    /**
     * Runs all pending tasks.
     */
    private void runPendingTasks() {
        // Tasks run while the list lock is held, so other threads calling invokeLater block until
        // the batch ends; an exception from one task is logged and the rest still run.
        synchronized (this.pendingTasks) {
            Iterator<Runnable> iterator = this.pendingTasks.iterator();

            while (iterator.hasNext()) {
                Runnable runnable = iterator.next();
                try {
                    runnable.run();
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            // The list is cleared only after every task in it has run.
            this.pendingTasks.clear();
        }
    }
}
