/*
 * Runs the administration service on a loopback address. start binds a reusable socket and then
 * calls the inherited start. findHandler gives each connection on port 25680 a new AdminHandler
 * and returns null for any other port.
 */
package as.you.core.admin;

import as.you.server.admin.AdminHandler;
import as.you.wish.util.Logger;
import as.you.wish.net.NioServer;
import as.you.wish.net.handler.ConnectionHandler;

import java.io.IOException;

public class AdminService extends NioServer {

	public AdminService() throws NioServer.ServerException {
		super();
	}

	public void startDefault() throws NioServer.ServerException {
		start("127.0.0.1", 25680);
	}

	public void start(String addr, int port) throws NioServer.ServerException {
		try {
			bindReusable(addr, port, true);
		} catch (IOException e) {
			throw new NioServer.ServerException("Error while registring service", e);
		}
		// Binding happens first, so a bind failure surfaces as ServerException before the
		// inherited start runs.
		super.start();

		Logger.info("Administration enable");
	}

	@Override
	public ConnectionHandler findHandler(int connectionPort) {
		switch (connectionPort) {
		case 25680:
			return new AdminHandler(this);

		default:
			return null;
		}
	}

}
