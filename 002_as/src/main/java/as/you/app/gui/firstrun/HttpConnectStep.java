package as.you.app.gui.firstrun;

import as.you.wish.admin.AdminConnection;
import as.you.wish.admin.AdminMessage;
import as.you.wish.admin.AdminMessage2;
import as.you.wish.localization.Strings;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;

import java.io.IOException;
import java.nio.channels.SelectableChannel;

public class HttpConnectStep extends ConnectStep {

	public HttpConnectStep() throws IOException {
		super();
	}

	@Override
	public String getTitle() {
		return Environment.isDebugEnabled() ? "Test connect to www.webwarden.example" : Strings.getLocalized("ExternConnectAllowed.0");
	}
	
	@Override
	protected void onMessage(AdminConnection connection, AdminMessage msg) {
		// Type 26 is the reply to the request sent in start. Other messages are flushed and the
		// step keeps waiting.
		if (msg.getType() == 26) {
			if (msg.getReturnCode() == 1) {
				// A positive argument is logged as not allowed and aborts; zero or negative
				// advances.
				if (msg.getArgument() > 0) {
					Logger.warning("HTTP connection not allowed");
					callback.abort();
				} else {
					callback.advance(false);
				}
			} else {
				callback.abort();
			}
		} else {
			connection.requestRead();
		}
	}

	@Override
	protected void onError(SelectableChannel channel, Object object, IOException e) {
		Logger.info("handle connection exception");
		callback.abort();
	}
	
	public void start() {
		// This is set only once the admin step has connected, so this step must run after it.
		AdminConnection connection = (AdminConnection)ConnectionManager.getInstance().connection;
		connection.enqueue(new AdminMessage2(26, 1, 0, null));
		connection.requestRead();
	}

	@Override
	public String getDescription() {
		return Strings.getLocalized("ExternConnectAllowed.1");
	}

}
