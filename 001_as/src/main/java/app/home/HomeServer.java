/*
 * Administration server that sends its administration port to its own HomeAdminHandler and holds a
 * ProxyServer reference for other code. startAdministration opens and registers a server channel
 * and then starts the server, after which createListener supplies a listener per port. stop shuts
 * the handler down before the superclass stops the server.
 */
package app.home;

import as.you.app.home.profiles.HomeAdminHandler;
import proxy.server.ProxyServer;
import as.you.app.admin.AdminServer;
import as.you.wish.net.AbstractServer;
import as.you.wish.h.e.ConnectionListener;
import as.you.wish.util.Logger;
import as.you.wish.core.util.ServerSockets;

import java.io.IOException;

public class HomeServer extends AdminServer {

	/**
	 * Created during field initialization, so it exists before createListener can be called for
	 * any port.
	 */
	private HomeAdminHandler dispatcher = new HomeAdminHandler(this);

	private ProxyServer delegate;

	public HomeServer() throws AbstractServer.ServerException {
		Logger.verbose("new HomeServer()");
	}

	@Override
	public void stop() {
		getDispatcher().shutdown();

		super.stop();
	}

	@Override
	public ConnectionListener createListener(int port) {
		// Port 25680 returns the one shared dispatcher for every connection; all other ports get
		// the superclass listener.
		switch (port) {
		case 25680: // administration port
			if (dispatcher != null) {
			}
			return dispatcher;
		default:
			return super.createListener(port);
		}
	}

	public void startAdministration(String hostname, int portToListen, boolean cache) throws AbstractServer.ServerException {
		Logger.debug("Starting administration of " + hostname + ":" + portToListen + ", reuse=" + cache);
		try {
			// An IOException from opening or registering the channel is wrapped in
			// ServerException, so start is not reached.
			registerChannel(ServerSockets.openServerChannel(hostname, portToListen, cache));
			start();
		} catch (IOException e) {
			throw new AbstractServer.ServerException("Error while registering service", e);
		}
	}

	public void bindDispatcher(HomeAdminHandler dispatcher) {
	}

	public HomeAdminHandler getDispatcher() {
		return dispatcher;
	}

	/**
	 * Stored only for getDelegate; nothing in this class uses it.
	 */
	public void setDelegate(ProxyServer delegate) {
		this.delegate = delegate;
	}

	public ProxyServer getDelegate() {
		return delegate;
	}
}
