package as.you.wish.net.conn;

import as.you.wish.util.Logger;
import as.you.wish.net.AbstractConnection;
import as.you.wish.net.DelegatingHandler;
import as.you.wish.net.SelectorLoop;
import as.you.wish.net.handler.StreamHandler;
import as.you.wish.net.handler.ConnectionHandler;
import as.you.wish.net.handler.ErrorCallback;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.WritableByteChannel;
import java.util.Timer;
import java.util.TimerTask;

public class SimpleConnection extends AbstractConnection implements StreamHandler, Connection {
    private DelegatingHandler transport;
    private ConnectionHandler handler;
    private SelectorLoop selectorLoop;
    private ByteBuffer readBuffer;
    private ByteBuffer writeBuffer;

    private int timeout;
    private TimerTask timeoutTask;

    private static Timer TIMEOUT_TIMER = new Timer("SimpleConnectionTimeoutTimer", true);

    private ErrorCallback errorCallback = new ErrorCallback() {
        @Override
        public void onError(IOException cause) {
            Logger.logExceptionWithMessage(cause, "Serious error. Close socket");
            ConnectionHandler ch = getHandler();
            if (null != ch) {
                ch.onError(SimpleConnection.this, cause);
            }
            close();
        }
    };

    public SimpleConnection(SelectorLoop selectorLoop, DelegatingHandler transport, ConnectionHandler handler)
            throws IOException{
        super();
        if (null == handler) {
            throw new IllegalArgumentException("handler cannot be null");
        }
        Logger.verbose("Create a new connection...");
        this.transport = transport;
        setHandler(handler);
        this.selectorLoop = selectorLoop;
        transport.setDelegate(this);

        Logger.info("Open new connection");
        Logger.verbose("Open a new connection");
        // start timeout
        Logger.verbose("Start timeout");
        scheduleTimeout();
        // register socket
        Logger.verbose("Register socket for reading");
        this.transport.register(selectorLoop, SelectionKey.OP_READ);
    }

    protected ConnectionHandler getHandler() {
        return handler;
    }

    protected void setHandler(ConnectionHandler handler) {
        this.handler = handler;
    }

    protected ByteBuffer getReadBuffer() {
        return this.readBuffer;
    }

    protected void setReadBuffer(ByteBuffer buf) {
        this.readBuffer = buf;
    }

    protected ByteBuffer getWriteBuffer() {
        return this.writeBuffer;
    }

    protected void setWriteBuffer(ByteBuffer buf) {
        this.writeBuffer = buf;
    }

    protected ByteBuffer createReadBuffer() {
        return ByteBuffer.allocateDirect(2048);
    }

    protected ByteBuffer allocateBuffer(int size) {
        return ByteBuffer.allocateDirect(size);
    }

    protected void onEndOfStream(SelectorLoop loop, SelectionKey key) {
        ConnectionHandler handler = getHandler();
        close();
        Logger.verbose("End Of stream. Closing channel, " + handler.toString());
        // notify
        handler.onDisconnected(this);
    }

    protected int readFromChannel(ReadableByteChannel ch, ByteBuffer buf) throws IOException {
        return ch.read(buf);
    }

    protected int writeToChannel(WritableByteChannel ch, ByteBuffer buf) throws IOException {
        return ch.write(buf);
    }

    protected void onDataRead(SelectorLoop loop, SelectionKey key, ByteBuffer buf, int count) {
        getHandler().onData(this, buf);
    }

    protected void onNoData(SelectorLoop loop, SelectionKey key) {
        registerInterest(SelectionKey.OP_READ);
    }

    protected void onWriteFinished(SelectorLoop loop, SelectionKey key) {
        // Operation is ok, then clear write buffer and notify the handler.
        setWriteBuffer(null);

        getHandler().onOpen(this);
    }

    public void onReadable(SelectorLoop loop, SelectionKey key, ReadableByteChannel socketChannel) {
        cancelTimeout();

        try {
            ByteBuffer readBuf = createReadBuffer();
            setReadBuffer(readBuf);
            readBuf = getReadBuffer();

            if (null == readBuf) {
                Logger.warning("Cannot create read buffer.");
                close();
                return;
            }

            readBuf.clear();
            int numRead = readFromChannel(socketChannel, readBuf);
            if (numRead == -1) {
                onEndOfStream(loop, key);
            } else if (numRead == 0) {
                onNoData(loop, key);
            } else {
                readBuf.flip();
                onDataRead(loop, key, readBuf, numRead);
            }
        } catch (IOException cause) {
            getHandler().onError(this, cause);
            Logger.logExceptionWithMessage(cause, "Serious error. Close socket, " + getHandler().toString());
            close();
        }
    }

    public void requestRead() {
        scheduleTimeout();
        registerInterest(SelectionKey.OP_READ);
    }


    public void onWritable(SelectorLoop loop, SelectionKey key, WritableByteChannel socketChannel) {
        cancelTimeout();

        try {
            ByteBuffer writeBuf = getWriteBuffer();
            if (writeBuf != null) {
                writeToChannel(socketChannel, writeBuf);
                if (writeBuf.hasRemaining()) {
                    registerInterest(SelectionKey.OP_WRITE);
                } else {
                    onWriteFinished(loop, key);
                }
            }
        } catch (IOException e) {
            Logger.logExceptionWithMessage(e, "Serious error. Close socket, " + getHandler().toString());
            getHandler().onError(this, e);
            close();
        }
    }



    @Override
    public void onError(SelectorLoop loop, SelectionKey key, Exception cause) {
        try {
            close();
        } catch (Exception e) {
            Logger.logExceptionWithMessage(e, "Should be ignored!");
        }
    }

    public int getTimeout() {
        return timeout;
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
        // timer is already scheduled
        if (null != timeoutTask) {
            scheduleTimeout();
        }
    }

    private TimerTask createTimeoutTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // stop read and write interest before notifying the timeout
                removeTimeoutInterest();
                ConnectionHandler ch = getHandler();
                if (ch != null) {
                    ch.onTimeout(SimpleConnection.this);
                }
            }
        };
    }

    private void scheduleTimeout() {
        cancelTimeout();
        if (timeout > 0) {
            timeoutTask = createTimeoutTask();
            TIMEOUT_TIMER.schedule(timeoutTask, timeout);
        }
    }

    private void cancelTimeout() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    protected void requestWrite() {
        scheduleTimeout();
        registerInterest(SelectionKey.OP_WRITE);
    }

    private void registerInterest(int interest) {
        transport.addInterestAsync(selectorLoop, interest, errorCallback);
    }

    private void removeTimeoutInterest() {
        transport.removeInterestAsync(selectorLoop, SelectionKey.OP_READ | SelectionKey.OP_WRITE, errorCallback);
    }

    @Override
    public void send(ByteBuffer data, boolean isTransit) {
        if (null != getWriteBuffer()) {
            // Invalid state
            throw new IllegalStateException("You should not send a new packet before the previous is completed.");
        }
        if (isTransit) {
            ByteBuffer writeBuf = allocateBuffer(data.remaining());
            writeBuf.clear();
            writeBuf.put(data);
            writeBuf.flip();
            setWriteBuffer(writeBuf);
        } else {
            setWriteBuffer(data);
        }
        // Request write
        requestWrite();
    }

    @Override
    public void close() {
        cancelTimeout();
        try {
            setReadBuffer(null);
            setWriteBuffer(null);
            Logger.verbose("Close socket");
            transport.close();
        } catch (IOException e) {
            Logger.logException(e);
        } finally {
            ConnectionHandler ch = getHandler();
            if (ch != null) {
                ch.onClosed(this);
                setHandler(null);
            }
        }
    }
}
