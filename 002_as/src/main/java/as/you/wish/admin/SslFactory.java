package as.you.wish.admin;

import as.you.like.AdminUtil;
import as.you.wish.util.Logger;
import as.you.wish.net.DelegatingHandler;
import as.you.wish.net.SelectorLoop;
import as.you.wish.h.c.ChannelTransport;

import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class SslFactory {
    private static final String[] ENABLED_CIPHER_SUITES = AdminUtil.getCipherSuites();
    private static volatile SSLContext sslContext;

    private static SSLContext getSslContext() {
        if (sslContext != null) {
            return sslContext;
        }
        synchronized (MessageTypes.class) {
            if (sslContext == null) {
                try {
                    SSLContext ctx = SSLContext.getInstance("TLS");
                    ctx.init(null, null, null);
                    sslContext = ctx;
                } catch (GeneralSecurityException e) {
                    Logger.logException(e);
                }
            }
        }
        return sslContext;
    }


    public static DelegatingHandler createSslTransport(SocketChannel channel, SelectorLoop loop,
                                                       boolean isClient) {
        SSLEngine eng = getSslContext().createSSLEngine();
        eng.setUseClientMode(isClient);

        if (!isClient) {
            eng.setNeedClientAuth(false);
        }

        eng.setEnabledCipherSuites(ENABLED_CIPHER_SUITES);
        return new ChannelTransport(channel, loop, eng);
    }
}
