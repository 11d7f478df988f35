package as.you.wish.h.c;

import as.you.wish.net.NeoSelector;

import java.util.HashSet;
import java.util.Set;

/**
 * Channel dispatcher
 * <p>
 * A dispatcher object manages server or client connections. Connection is either
 * active or pending. Active and pending channels are processed repeatedly until
 * none is left, in a single thread.
 * </p>
 * 
 * 
 * 
 */
public class ChannelDispatcher {
	private final Set<SslConnection> channels;
	private final Set<SslConnection> pendingChannels;

	/**
	 * Constructor
	 */
	public ChannelDispatcher() {
		channels = new HashSet<SslConnection>();
		pendingChannels = new HashSet<SslConnection>();
	}

	/**
	 * Process the registered active and pending channels
	 * 
	 * @param selector
	 *            The selector passed to each channel
	 */
	public void dispatch(NeoSelector selector) {
		while (!channels.isEmpty() || !pendingChannels.isEmpty()) {
			if (!channels.isEmpty()) {
				SslConnection[] chan = channels.toArray(new SslConnection[channels.size()]);
				channels.clear();

				for (int i = 0; i < chan.length; i++)
					chan[i].process(selector);
			}

			if (!pendingChannels.isEmpty()) {
				SslConnection[] chan = pendingChannels.toArray(new SslConnection[pendingChannels.size()]);
				pendingChannels.clear();

				for (int i = 0; i < chan.length; i++)
					chan[i].processPending(selector);
			}
		}
	}

	/**
	 * Add a channel
	 * 
	 * @param newChannel
	 *            The channel to add
	 */
	public void addChannel(SslConnection newChannel) {
		boolean result = channels.add(newChannel);
		assert (result) : "SecureChannel was already registered";
	}

	/**
	 * Remove a channel
	 * 
	 * @param channel
	 *            The channel to remove
	 */
	public void removeChannel(SslConnection channel) {
		boolean result = channels.remove(channel);
		assert (result) : "SecureChannel was not registered";
	}

	/**
	 * Add a pending channel
	 * 
	 * @param channel
	 *            The channel to pend
	 */
	public void addPendingChannel(SslConnection channel) {
		boolean result = pendingChannels.add(channel);
		assert (result) : "SecureChannel was already registered";
	}

	/**
	 * Remove a pending channel
	 * 
	 * @param channel
	 *            The channel to remove
	 */
	public void removePendingChannel(SslConnection channel) {
		boolean result = pendingChannels.remove(channel);
		assert (result) : "SecureChannel was not registered";
	}
}
