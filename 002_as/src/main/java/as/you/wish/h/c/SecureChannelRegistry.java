/*
 * Tracks channel transports in a pending set and an active set, which are filled and emptied
 * through the add and remove methods. flush passes each pending channel to handlePending, then
 * each active one to handleActive, with the given loop, and repeats while either set has entries.
 * A channel appears at most once per set. Duplicate adds, or removals of absent channels, trip an
 * assertion only when assertions are enabled.
 */
package as.you.wish.h.c;

import as.you.wish.net.SelectorLoop;

import java.util.HashSet;
import java.util.Set;

public class SecureChannelRegistry {
    private final Set<ChannelTransport> pendingChannels = new HashSet<ChannelTransport>();
    private final Set<ChannelTransport> activeChannels = new HashSet<ChannelTransport>();

    // Keeps draining both sets until no handler registers further channels.
    public void flush(SelectorLoop loop) {
        while(!this.pendingChannels.isEmpty() || !this.activeChannels.isEmpty()) {
            ChannelTransport[] channels;
            int i;
            if(!this.pendingChannels.isEmpty()) {
                // Copying to an array and clearing first lets a handler re-register channels while
                // the loop runs without disturbing the iteration. Those channels are handled in a
                // later pass.
                channels = this.pendingChannels.toArray(new ChannelTransport[this.pendingChannels.size()]);
                this.pendingChannels.clear();

                for(i = 0; i < channels.length; ++i) {
                    channels[i].handlePending(loop);
                }
            }

            if(!this.activeChannels.isEmpty()) {
                channels = this.activeChannels.toArray(new ChannelTransport[this.activeChannels.size()]);
                this.activeChannels.clear();

                for(i = 0; i < channels.length; ++i) {
                    channels[i].handleActive(loop);
                }
            }
        }

    }

    public void addPending(ChannelTransport channel) {
        boolean added = this.pendingChannels.add(channel);

        assert added : "SecureChannel was already registered";

    }

    public void removePending(ChannelTransport channel) {
        boolean removed = this.pendingChannels.remove(channel);

        assert removed : "SecureChannel was not registered";

    }

    public void addActive(ChannelTransport channel) {
        boolean added = this.activeChannels.add(channel);

        assert added : "SecureChannel was already registered";

    }

    public void removeActive(ChannelTransport channel) {
        boolean removed = this.activeChannels.remove(channel);

        assert removed : "SecureChannel was not registered";

    }
}
