/*
 * Applies or removes the proxy through three HomeUtils steps in order: set the settings, enable,
 * then lock. It stops at the first step that returns false and adds one RuntimeException naming
 * that step. Only when all three succeed does it add the manager's validate errors, update the
 * proxy state and post PROXY_STATUS_DID_CHANGE with lock as the object.
 */
package as.you.like;

import as.you.wish.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

public class ProxySettings {
    public static final String PROXY_STATUS_DID_CHANGE = "ProxyStatusDidChange";
    protected static ProxySettingsManager handler;

    /**
     * The manager is created on the first call only; later calls ignore their host and port.
     */
    private static ProxySettingsManager getHandler(String host, int port) {
        if (handler == null) {
            handler = new ProxySettingsManager(host, port);
        }

        return handler;
    }

    public static List<Exception> applyProxy(String host, int port, boolean lock) {
        List<Exception> result = new ArrayList<Exception>();

        // Unlocking passes a null host.
        if (HomeUtils.setProxySettings(lock ? host : null, port)) {
            if (HomeUtils.enableProxy(lock)) {
                if (HomeUtils.lockProxy(lock)) {
                    result.addAll(getHandler(host, port).validate(lock));
                    HomeUtils.updateProxyState(lock);
                    NotificationCenter.getInstance().postNotification(PROXY_STATUS_DID_CHANGE, lock);
                } else {
                    result.add(new RuntimeException("Could not "
                            + (lock ? "" : "un") + "lock proxy in specific browsers"));
                }
            } else {
                result.add(new RuntimeException("Could not "
                        + (lock ? "en" : "dis") + "able proxy in specific browsers"));
            }
        } else {
            result.add(new RuntimeException("Could not "
                    + (lock ? "" : "un") + "set proxy settings in specific browsers"));
        }

        return result;
    }
}
