package as.you.app.gui.firstrun;

import as.you.like.AdminUtil;
import as.you.wish.admin.AdminConnection;
import as.you.wish.admin.AdminMessage;
import as.you.wish.admin.AdminMessage2;
import as.you.wish.localization.Strings;
import as.you.wish.net.conn.Connection;
import as.you.wish.net.handler.ConnectionHandler;
import as.you.wish.b.MessageDialog;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;

import java.io.IOException;
import java.nio.channels.SelectableChannel;

public class ProxySetStep extends ConnectStep {

	public ProxySetStep() throws IOException {
		super();
	}

	@Override
	protected void onConnected(Connection connection, Object attachment, ConnectionHandler handler) {
		Logger.info("handleConnection");
	}

	@Override
	protected void onError(SelectableChannel channel, Object object, IOException e) {
		callback.abort();
	}
	
	@Override
	protected void onMessage(AdminConnection connection, AdminMessage msg) {
		// Other message types are flushed while waiting for the reply to start's request.
		if (msg.getType() == 22) {
			if (msg.getReturnCode() == 1) {
				if (msg.getArgument() == 1) {
					Logger.debug("Proxy set. Get status");
					callback.advance(false);
				} else {
					Logger.warning("Proxy set error bad thing");
					// A failed proxy set aborts in local mode. Otherwise the run continues with
					// the row flagged and allPassed false.
					if (Environment.isLocalMode()) {
						callback.abort();
					} else {
						callback.advance(true);
					}
				}
			} else {
				callback.abort();
			}
		} else {
			connection.requestRead();
		}
	}

	@Override
	public String getTitle() {
		return Environment.isDebugEnabled() ? "Send proxy set to admin server" : Strings.getLocalized("ProxySet.0");
	}

	public void start() {
		// Relies on the admin step having connected earlier.
		AdminConnection connection = (AdminConnection)ConnectionManager.getInstance().connection;
		boolean continueIt = true;
		// Asks again while a browser runs. Continue re-checks; cancel aborts the step.
		while (AdminUtil.isBrowserRunning() && continueIt) {
			continueIt = MessageDialog.confirmWithLabels(
					Strings.getLocalized("ProxySet.2"),
					Strings.getLocalized("ProxySet.3"),
					Strings.getLocalized("general.continue"),
					Strings.getLocalized("general.cancel"),
					null);
		}
		if (!continueIt) {
			callback.abort();
		} else {
			connection.enqueue(new AdminMessage2(22, 1, 0, null));
			connection.requestRead();
		}
	}

	@Override
	public String getDescription() {
		return Strings.getLocalized("ProxySet.1");
	}

}
