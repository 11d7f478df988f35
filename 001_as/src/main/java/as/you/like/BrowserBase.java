package as.you.like;

import as.you.like.win32.ProxySettings;

import java.util.List;

/**
 * Base of a browser protector: keeps the proxy address a browser must use and sets it in, or
 * removes it from, that browser's settings.
 */
public abstract class BrowserBase {

    protected final String proxyHost;
    protected final int proxyPort;

    public BrowserBase(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    /**
     * Sets (enabled) or removes the protection in the browser.
     *
     * @return the exceptions met on the way (empty if everything was OK).
     */
    protected abstract List<Exception> setProtection(boolean enabled);

    /**
     * Makes the user's proxy list hold this proxy address ("host:port") when enabled, and no
     * longer hold it otherwise. The user's proxy settings are written only when they must change.
     *
     * @param proxyList the proxies the user's settings hold now
     */
    protected void protect(List<String> proxyList, boolean enabled) {
        String address = proxyHost + ":" + proxyPort;
        if (enabled != proxyList.contains(address)) {
            ProxySettings.setProxy(enabled ? proxyHost : null, proxyPort);
        }
    }
}
