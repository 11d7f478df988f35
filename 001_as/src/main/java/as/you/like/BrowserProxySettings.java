package as.you.like;

import as.you.like.win32.OperaProtector;
import as.you.wish.OperationException;
import as.you.wish.common.util.NativeLoader;
import as.you.wish.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets or removes the proxy in the browsers that keep their own proxy settings: Firefox (Windows
 * and Mac OS) and Opera (Windows). Other systems have no such browser to protect.
 */
public class BrowserProxySettings {

    private final String host;
    private final int port;

    public BrowserProxySettings(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Applies (enabled) or removes the proxy in every browser found.
     *
     * @return the exceptions met on the way (empty if everything was OK).
     */
    public List<Exception> apply(boolean enabled) {
        List<Exception> exceptions = new ArrayList<Exception>();
        FirefoxProxy firefox = FirefoxProxy.create(host, port);
        if (firefox != null) {
            exceptions.addAll(firefox.setProtection(enabled));
        }
        if (NativeLoader.getOSType() == NativeLoader.OSType.Win32) {
            try {
                BrowserBase opera = new OperaProtector(host, port);
                exceptions.addAll(opera.setProtection(enabled));
            } catch (OperationException e) {
                // no Opera installed
                Logger.warning(e.getMessage());
            }
        }
        return exceptions;
    }
}
