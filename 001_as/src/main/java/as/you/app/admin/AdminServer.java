package as.you.app.admin;

import as.you.app.handler.AdminHandler;
import as.you.wish.util.Logger;
import as.you.wish.net.AbstractServer;
import as.you.wish.h.e.ConnectionListener;

import java.io.IOException;

public class AdminServer extends AbstractServer {

	public AdminServer() throws ServerException {
	}
	
	/**
	 * Binds only to the loopback address, on the one port that createListener maps to a handler.
	 */
	public void start2()  throws ServerException {
		startAt("127.0.0.1", 25680);
	}


	public void startAt(String host, int port) throws ServerException {
		try {
			// If the channel cannot be opened, a ServerException is thrown and start() is never
			// reached.
			openReusableServerChannel(host, port, true);
		} catch (IOException e) {
			throw new ServerException("Error while registring service", e);
		}
		start();
		Logger.info("Administration enable");
	}

	@Override
	public ConnectionListener createListener(int port) {
		// Any port other than 25680 gets no listener (null).
		switch(port) {
			case 25680:
				return new AdminHandler(this);
			default:
				return null;
		}
	}
	

}
