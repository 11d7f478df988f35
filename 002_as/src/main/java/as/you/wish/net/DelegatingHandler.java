/*
 * Wraps a channel and forwards every handler callback to a delegate set with setDelegate. This
 * lets the object attached to a selector key be swapped without registering the channel again.
 * register either replaces the attachment of an already registered channel or registers it fresh.
 * A subclass whose usesSelf returns true is attached itself instead of the delegate.
 */
package as.you.wish.net;

import as.you.wish.net.handler.ErrorCallback;
import as.you.wish.net.handler.StreamHandler;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.WritableByteChannel;

public class DelegatingHandler implements StreamHandler {
	
	protected SelectableChannel channel;
	protected StreamHandler delegate;
	
	public DelegatingHandler(final SelectableChannel channel) {
		this.channel = channel;
	}
	
	public void setDelegate(StreamHandler delegate) {
		this.delegate = delegate;
	}
	
	protected boolean usesSelf() {
		return false;
	}
	
	private StreamHandler selfOrDelegate() {
		if( usesSelf() ) return this;
		// The assert is checked only when the JVM runs with assertions enabled.
		assert(delegate != null):"Delegate should not be null";
		return delegate;
	}
	/**
	 * For a channel already registered, ops is ignored and only the key's attachment changes.
	 * Interest must then be adjusted with addInterestAsync.
	 */
	public void register(final SelectorLoop loop, final int ops) throws IOException {
		if( channel.isRegistered() ) {
			loop.attachHandler( channel, selfOrDelegate() );
		} else {
			registerNow( loop, ops );
		}		
	}
	protected void registerNow(final SelectorLoop loop, final int ops) throws IOException {
		loop.register( channel, ops, selfOrDelegate() );
	}
	/**
	 * The change may apply on a later loop pass, and failures reach errorCallback rather than the
	 * caller.
	 */
	public void addInterestAsync(SelectorLoop loop, int ops, ErrorCallback errorCallback) {
		loop.addInterestAsync( channel, ops, errorCallback );
	}
	public void removeInterestAsync(SelectorLoop loop, int ops, ErrorCallback errorCallback) {
		loop.removeInterestAsync( channel, ops, errorCallback );
	}
	public void close() throws IOException {
		channel.close();
	}
	/**
	 * Every callback needs setDelegate to have been called, even when usesSelf returns true.
	 */
	public void onCancelled(SelectorLoop selectorLoop, SelectionKey key, SelectableChannel channel) {
		delegate.onCancelled( selectorLoop, key, channel );
	}
	public void onReady(SelectorLoop selectorLoop, SelectionKey key, SelectableChannel channel) {
		delegate.onReady( selectorLoop, key, channel );
	}
	public void onError(SelectorLoop selectorLoop, SelectionKey key, Exception ex) {
		delegate.onError( selectorLoop, key, ex );
	}
	public void onInvalid(SelectorLoop selectorLoop, SelectionKey key) {
		delegate.onInvalid( selectorLoop, key );
	}
	public void onReadable(SelectorLoop selectorLoop, SelectionKey key, ReadableByteChannel receivingChannel) {
		delegate.onReadable( selectorLoop, key, receivingChannel );
	}
	public void onWritable(SelectorLoop selectorLoop, SelectionKey key, WritableByteChannel writingChannel) {
		delegate.onWritable( selectorLoop, key, writingChannel );
	}

}
