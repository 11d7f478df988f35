/*
 * Opens a ServerSocketChannel bound to a host name and port, with SO_REUSEADDR set as requested;
 * the two-argument form leaves it off.
 */
package as.you.wish.core.util;

import as.you.wish.util.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;

public class ServerSockets {

    public static ServerSocketChannel openServerChannel(final String hostName,
                                                        final int port)
            throws IOException {
        return openServerChannel(hostName, port, false);
    }

    public static ServerSocketChannel openServerChannel(final String hostName,
                                                        final int port, final boolean reuseIt)
            throws IOException {
        ServerSocketChannel ssc = ServerSocketChannel.open();
        try {
            final ServerSocket ss = ssc.socket();
            ss.setReuseAddress(reuseIt);
            if (Logger.isVerboseEnabled()) {
                Logger.verbose("Open Server Socket: " + ss);
            }
            final InetSocketAddress inetSockAddr;
            // A null host binds to the wildcard address, so the socket listens on all local
            // interfaces; port 0 picks an ephemeral port.
            if (hostName == null) {
                inetSockAddr = new InetSocketAddress((InetAddress) null, port);
            } else {
                inetSockAddr = new InetSocketAddress(InetAddress.getByName(hostName), port);
            }
            if (Logger.isVerboseEnabled()) {
                Logger.verbose("inetSockAddr: " + inetSockAddr);
            }
            ss.bind(inetSockAddr);
            if (Logger.isVerboseEnabled()) {
                Logger.verbose("inetSockAddr binded");
            }
            return ssc;
        } catch (final Throwable t) {
            // Any failure, including an UnknownHostException from the lookup, closes the channel
            // before rethrowing, and a close failure is attached as suppressed. Because the catch
            // variable is final, rethrowing a Throwable still compiles with only IOException
            // declared.
            try {
                ssc.close();
            } catch (final IOException closeEx) {
                t.addSuppressed(closeEx);
            }
            throw t;
        }
    }


}
