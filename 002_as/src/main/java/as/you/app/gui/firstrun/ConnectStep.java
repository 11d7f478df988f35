package as.you.app.gui.firstrun;

import as.you.wish.admin.AdminConnection;
import as.you.wish.admin.AdminMessage;
import as.you.wish.net.conn.Connection;
import as.you.wish.net.handler.ConnectionHandler;

import java.io.IOException;
import java.nio.channels.SelectableChannel;

/**
 * One first-run check. Hooks are no-ops, so a step overrides only the events it expects.
 */
public abstract class ConnectStep {
	protected StepCallback callback;

	public abstract String getTitle();

	public abstract String getDescription();

	/**
	 * Set the callback first, because steps may call it from within start.
	 */
	public abstract void start();

	public void setCallback(StepCallback callback) {
		this.callback = callback;
	}

	protected void onConnected(Connection connection, Object attachment, ConnectionHandler handler) {
	}

	protected void onError(SelectableChannel channel, Object object, IOException e) {
	}

	protected void onMessage(AdminConnection connection, AdminMessage msg) {
	}
}
