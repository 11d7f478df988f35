package as.you.wish.h.c;

import as.you.wish.net.DelegatingHandler;
import as.you.wish.net.SelectorLoop;
import as.you.wish.net.handler.ErrorCallback;
import as.you.wish.util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;

/**
 * TLS transport. The selection key carries this handler, which runs the socket's bytes through
 * an SSLEngine and hands the plain bytes to its delegate through stand-in channels. Plain bytes
 * already decrypted, and writes that wait for no socket, are handled from the loop's
 * {@link SecureChannelRegistry} on its next pass; the handshake starts there as well.
 */
public class ChannelTransport extends DelegatingHandler {
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    private final SocketChannel socket;
    private final SelectorLoop loop;
    private final SSLEngine engine;
    // All three buffers are kept in fill mode between calls.
    private final ByteBuffer netIn;
    private final ByteBuffer netOut;
    private final ByteBuffer appIn;
    // Interest ops the delegate asked for; other threads may add to them.
    private int wanted;
    private boolean started;
    private boolean inputClosed;
    private boolean queued;

    private final ReadableByteChannel plainIn = new ReadableByteChannel() {
        public int read(ByteBuffer dst) {
            if (appIn.position() == 0) {
                return inputClosed ? -1 : 0;
            }
            appIn.flip();
            int count = Math.min(dst.remaining(), appIn.remaining());
            ByteBuffer part = appIn.duplicate();
            part.limit(part.position() + count);
            dst.put(part);
            appIn.position(appIn.position() + count);
            appIn.compact();
            return count;
        }

        public boolean isOpen() {
            return socket.isOpen();
        }

        public void close() throws IOException {
            ChannelTransport.this.close();
        }
    };

    private final WritableByteChannel plainOut = new WritableByteChannel() {
        public int write(ByteBuffer src) throws IOException {
            int start = src.position();
            while (src.hasRemaining()) {
                SSLEngineResult result = engine.wrap(src, netOut);
                if (result.getStatus() == Status.CLOSED) {
                    throw new SSLException("TLS connection closed");
                }
                // A full output buffer is written out before wrapping more.
                if (result.getStatus() == Status.BUFFER_OVERFLOW ? !flushOutput() : result.bytesConsumed() == 0) {
                    break;
                }
            }
            flushOutput();
            return src.position() - start;
        }

        public boolean isOpen() {
            return socket.isOpen();
        }

        public void close() throws IOException {
            ChannelTransport.this.close();
        }
    };

    public ChannelTransport(SocketChannel channel, SelectorLoop loop, SSLEngine engine) {
        super(channel);
        this.socket = channel;
        this.loop = loop;
        this.engine = engine;
        int packetSize = engine.getSession().getPacketBufferSize();
        netIn = ByteBuffer.allocate(packetSize);
        netOut = ByteBuffer.allocate(packetSize);
        appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
    }

    @Override
    protected boolean usesSelf() {
        return true;
    }

    /**
     * A client's channel is already registered for its connect; either way the handshake starts
     * from the registry.
     */
    @Override
    public void register(SelectorLoop selectorLoop, int ops) throws IOException {
        want(ops, true);
        super.register(selectorLoop, ops);
        loop.getListener().addPending(this);
    }

    @Override
    public void addInterestAsync(SelectorLoop selectorLoop, int ops, ErrorCallback errorCallback) {
        want(ops, true);
        // The socket's own interest brings the loop back to this transport.
        super.addInterestAsync(selectorLoop, ops, errorCallback);
    }

    @Override
    public void removeInterestAsync(SelectorLoop selectorLoop, int ops, ErrorCallback errorCallback) {
        want(ops, false);
        super.removeInterestAsync(selectorLoop, ops, errorCallback);
    }

    @Override
    public void close() throws IOException {
        engine.closeOutbound();
        super.close();
    }

    /**
     * Starts the handshake; called once from the registry after registration.
     */
    public void handlePending(SelectorLoop selectorLoop) {
        step(selectorLoop);
    }

    /**
     * Serves the delegate from what is already buffered; called from the registry.
     */
    public void handleActive(SelectorLoop selectorLoop) {
        queued = false;
        step(selectorLoop);
    }

    @Override
    public void onReadable(SelectorLoop selectorLoop, SelectionKey key, ReadableByteChannel channel) {
        try {
            if (channel.read(netIn) < 0) {
                inputClosed = true;
            }
        } catch (IOException ex) {
            fail(selectorLoop, ex);
            return;
        }
        step(selectorLoop);
    }

    @Override
    public void onWritable(SelectorLoop selectorLoop, SelectionKey key, WritableByteChannel channel) {
        step(selectorLoop);
    }

    private synchronized void want(int ops, boolean on) {
        wanted = on ? wanted | ops : wanted & ~ops;
    }

    // Clears the delegate's interest in op and returns true when it had asked for it and can be
    // served now.
    private synchronized boolean take(int op, boolean ready) {
        if ((wanted & op) == 0 || !ready) {
            return false;
        }
        wanted &= ~op;
        return true;
    }

    private synchronized int wanted() {
        return wanted;
    }

    private boolean handshaking() {
        HandshakeStatus status = engine.getHandshakeStatus();
        return status != HandshakeStatus.NOT_HANDSHAKING && status != HandshakeStatus.FINISHED;
    }

    private boolean readable() {
        return appIn.position() > 0 || inputClosed;
    }

    private boolean writable() {
        return !handshaking() && netOut.position() == 0;
    }

    private void step(SelectorLoop selectorLoop) {
        try {
            process(selectorLoop);
        } catch (Exception ex) {
            fail(selectorLoop, ex);
        }
    }

    private void fail(SelectorLoop selectorLoop, Exception ex) {
        Logger.logExceptionWithMessage(ex, "TLS transport error");
        onError(selectorLoop, socket.keyFor(selectorLoop.getSelector()), ex);
    }

    private void process(SelectorLoop selectorLoop) throws IOException {
        SelectionKey key = socket.keyFor(selectorLoop.getSelector());
        if (key == null || !key.isValid()) {
            return;
        }
        if (!started) {
            started = true;
            engine.beginHandshake();
        }
        pump();
        if (take(SelectionKey.OP_READ, readable())) {
            delegate.onReadable(selectorLoop, key, plainIn);
            pump();
        }
        if (key.isValid() && take(SelectionKey.OP_WRITE, writable())) {
            delegate.onWritable(selectorLoop, key, plainOut);
        }
        if (key.isValid()) {
            rearm(selectorLoop);
        }
    }

    // Moves bytes through the engine as far as it goes without waiting for the socket.
    private void pump() throws IOException {
        flushOutput();
        boolean progress = true;
        while (progress) {
            switch (engine.getHandshakeStatus()) {
            case NEED_TASK:
                Runnable task;
                while ((task = engine.getDelegatedTask()) != null) {
                    task.run();
                }
                break;
            case NEED_WRAP:
                progress = engine.wrap(EMPTY, netOut).getStatus() == Status.OK;
                flushOutput();
                break;
            default:
                progress = unwrap();
            }
        }
    }

    private boolean unwrap() throws SSLException {
        if (netIn.position() == 0) {
            return false;
        }
        netIn.flip();
        SSLEngineResult result;
        try {
            result = engine.unwrap(netIn, appIn);
        } finally {
            netIn.compact();
        }
        if (result.getStatus() == Status.CLOSED) {
            inputClosed = true;
        }
        return result.getStatus() == Status.OK && (result.bytesConsumed() > 0 || result.bytesProduced() > 0);
    }

    // Returns true when nothing is left to write.
    private boolean flushOutput() throws IOException {
        netOut.flip();
        try {
            while (netOut.hasRemaining() && socket.write(netOut) > 0) {
            }
        } finally {
            netOut.compact();
        }
        return netOut.position() == 0;
    }

    // Waits on the socket for what the engine and the delegate need next, or queues this transport
    // for the registry's next pass when the delegate can be served from the buffers.
    private void rearm(SelectorLoop selectorLoop) throws IOException {
        int ops = netOut.position() > 0 ? SelectionKey.OP_WRITE : 0;
        boolean ready = false;
        int delegateOps = wanted();
        if ((delegateOps & SelectionKey.OP_READ) != 0) {
            if (readable()) {
                ready = true;
            } else {
                ops |= SelectionKey.OP_READ;
            }
        }
        if ((delegateOps & SelectionKey.OP_WRITE) != 0 && writable()) {
            ready = true;
        }
        if (engine.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP) {
            ops |= SelectionKey.OP_READ;
        }
        if (inputClosed) {
            ops &= ~SelectionKey.OP_READ;
        }
        if (ops != 0) {
            selectorLoop.addInterest(socket, ops);
        }
        if (ready && !queued) {
            queued = true;
            loop.getListener().addActive(this);
        }
    }
}
