package as.you.like.win32;

import as.you.wish.util.Logger;

import org.tanukisoftware.wrapper.WrapperManager;
import org.tanukisoftware.wrapper.event.WrapperEvent;
import org.tanukisoftware.wrapper.event.WrapperEventListener;
import org.tanukisoftware.wrapper.event.WrapperServiceControlEvent;

class SessionListener implements WrapperEventListener {
    // Store current logged in user
    public static String currentUser;

    // Local states
    protected static final int STATE_NONE = 1;
    protected static final int STATE_CONNECTING = 2;
    protected static final int STATE_CONNECTED = 3;
    protected static final int STATE_LOCKED = 4;
    protected static final int STATE_UNLOCKED = 5;
    protected static final int STATE_IDLE = 6;
    protected static final int STATE_WAITING = 7;
    protected static final int STATE_CLOSED = 8;
    protected static final int STATE_ERROR = 9;


    public SessionListener() {
        // Registration happens in the constructor, so every instance created receives events. Two
        // instances mean the proxy is re-applied twice per event.
        WrapperManager.addWrapperEventListener(this, 1L);
    }

    private void restoreProxy() {
        // Re-applies the static host and port held by ProxySettings, which must already be set.
        ProxySettings.setProxy(ProxySettings.proxyHost, ProxySettings.proxyPort);
    }

    public void fired(WrapperEvent event) {
        if (event instanceof WrapperServiceControlEvent) {
            WrapperServiceControlEvent encodedEvent = (WrapperServiceControlEvent) event;

            if (Logger.isDebugEnabled()) {
                Logger.debug("Receive session event: " + encodedEvent);
            }

            // Refreshed on every service control event, so this goes back to null when no user is found.
            // The proxy is then left as it is.
            currentUser = ProxySettings.getCurrentUser();

            // Re-apply the proxy once a user is logged in
            if (currentUser != null) {
                restoreProxy();
            }
        }
    }
}
