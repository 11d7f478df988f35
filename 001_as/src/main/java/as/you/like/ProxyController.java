package as.you.like;

import as.you.wish.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

public class ProxyController {
	public static final String PROXY_STATUS_DID_CHANGE = "ProxyStatusDidChange";

    protected static BrowserProxySettings instance;
    
    private static BrowserProxySettings getInstance(final String address, final int port) {
        if (instance == null) {
            instance = new BrowserProxySettings(address, port);
        }
        return instance;
    }

    /**
     * Three steps run in order and each runs only if the previous one returned true. The first
     * failure adds one exception and stops the rest. When proxyToUse is false, null is passed as
     * the address.
     */
    public static List<Exception> applyProxy(final String address,
            											   final int port,
            											   final boolean proxyToUse) {
    	final List<Exception> exceptions = new ArrayList<Exception>();
    	
    	boolean unsetProxy = AdminUtil.setProxySettings(proxyToUse ? address : null, port);
    	
        if (unsetProxy) {
            if (AdminUtil.enableProxy(proxyToUse)) {
                if (AdminUtil.lockProxy(proxyToUse)) {
                    // Exceptions from the browser-level apply are collected, but the state update
                    // and notification below still run.
                    exceptions.addAll(ProxyController.getInstance(address, port).apply(proxyToUse));
                    AdminUtil.updateProxyState(proxyToUse);
                    
                    // Fire a notification about the new proxy status
                    NotificationCenter.getInstance().postNotification("ProxyStatusDidChange", proxyToUse);
                	
                } else {
                	exceptions.add(new RuntimeException("Could not " +(proxyToUse?"":"un") + "lock proxy in specific browsers"));
                }
            } else {
            	exceptions.add(new RuntimeException("Could not " + (proxyToUse?"en":"dis") + "able proxy in specific browsers"));
            }
        } else {
        	exceptions.add(new RuntimeException("Could not " + (proxyToUse?"":"un") + "set proxy settings in specific browsers"));
        }
        return exceptions;
    }

}
