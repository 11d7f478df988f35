package as.you.wish.net;

import as.you.wish.h.e.ErrorHandler;
import as.you.wish.h.e.ReadWriteHandler;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.WritableByteChannel;

/**
 * Forwards selector events for a channel to a delegate handler.
 */
public class DelegatingKeyHandler implements ReadWriteHandler
{
    protected SelectableChannel channel;
    /**
     * Every callback forwards to the delegate, so setDelegate must run before registration or any
     * event, or a NullPointerException follows.
     */
    protected ReadWriteHandler delegate;


    public DelegatingKeyHandler(SelectableChannel channel)
    {
        this.channel = channel;
    }

    public void setDelegate(ReadWriteHandler delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Subclasses return true to have the selector call this object instead of the delegate.
     */
    protected boolean isSelfDelegating()
    {
        return false;
    }

    private ReadWriteHandler resolveDelegate()
    {
        if (isSelfDelegating())
            return this;
        else {
            // The assert is checked only with assertions enabled; otherwise a null delegate
            // reaches the selector.
            assert (delegate != null) : "Delegate should not be null";
            return delegate;
        }
    }

    /**
     * For a channel already registered only the handler is swapped; newInterest is used only on
     * first registration.
     */
    public void updateInterest(NeoSelector selector, int newInterest) throws IOException
    {
        if (channel.isRegistered()) {
        	selector.replaceHandler(channel, resolveDelegate());
        } else {
            registerInterest(selector, newInterest);
        }
    }

    /**
     * Register this channel with the given interest. Does NOT check whether this channel is registered or
     * not!
     * 
     * @param newInterest
     * @throws IOException
     */
    protected void registerInterest(NeoSelector selector, int newInterest) throws IOException
    {
    	selector.register(channel, newInterest, resolveDelegate());
    }

    /**
     * Add these interests to the current set of interests.
     * 
     * @param interestToAdd
     *            bits to add via bitwise OR
     */
    public void sendNow(NeoSelector selector, int interestToAdd, ErrorHandler errHandler)
    {
    	// Applied asynchronously by the selector, so the change may not be in effect on return.
    	// Failures go to errHandler.
    	selector.addInterestAsync(channel, interestToAdd, errHandler);
    }

    /**
     * Remove these interests from the current set of interests.
     * 
     * @param interestToRemove
     *            bits to remove via bitwise NOT and AND
     */
    public void sendLater(NeoSelector selector, int interestToRemove, ErrorHandler errHandler)
    {
    	// Also asynchronous, with failures reported to errHandler.
    	selector.removeInterestAsync(channel, interestToRemove, errHandler);
    }

    public void close() throws IOException
    {
        // Closing a registered channel also cancels its selection key.
        channel.close();
    }

    @Override
	public void onRegister(NeoSelector selector, SelectionKey key, SelectableChannel channel)
    {
        delegate.onRegister(selector, key, channel);
    }

    @Override
	public void onChannelReady(NeoSelector selector, SelectionKey key, SelectableChannel channel)
    {
        delegate.onChannelReady(selector, key, channel);
    }

    @Override
	public void onKeyReady(NeoSelector selector, SelectionKey key)
    {
        delegate.onKeyReady(selector, key);
    }

    @Override
	public void onReadable(NeoSelector selector, SelectionKey key, ReadableByteChannel channel)
    {
    	delegate.onReadable(selector, key, channel);
    }

    @Override
	public void onWritable(NeoSelector selector, SelectionKey key, WritableByteChannel channel)
    {
        delegate.onWritable(selector, key, channel);
    }

    @Override
	public void onException(NeoSelector selector, SelectionKey key, Exception ex)
    {
    	delegate.onException(selector, key, ex);
    }

}
