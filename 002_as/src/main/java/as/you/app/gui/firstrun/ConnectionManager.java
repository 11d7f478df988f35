package as.you.app.gui.firstrun;

import as.you.wish.admin.AdminConnection;
import as.you.wish.admin.AdminMessage;
import as.you.wish.admin.AdminMessage2;
import as.you.wish.admin.AdminProtocol;
import as.you.wish.net.AbstractSocketClient;
import as.you.wish.net.DelegatingHandler;
import as.you.wish.net.SelectorLoop;
import as.you.wish.net.conn.Connection;
import as.you.wish.net.handler.ConnectionHandler;
import as.you.wish.util.Logger;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;

/**
 * Single shared client. Socket events go to whichever step setCurrentStep last named, so that step
 * must be set before it starts.
 */
public class ConnectionManager extends AbstractSocketClient {

	static ConnectionManager instance;
	private ConnectStep currentStep;
	private boolean finished;
	public Connection connection;

	/**
	 * Failures are only logged. If construction throws, instance is left unset.
	 */
	public static void initialize() {
		try {
			instance = new ConnectionManager();
			instance.start2();
		} catch (IOException e) {
			Logger.logException(e);
		}
	}

	public static ConnectionManager getInstance() {
		return instance;
	}

	protected ConnectionManager() throws IOException {
	}

	public void setCurrentStep(ConnectStep step) {
		currentStep = step;
	}

	@Override
	public void stop() {
		super.stop();
		// finished suppresses the System.exit calls in the protocol handler below.
		ConnectionManager.getInstance().finished = true;
		ConnectionManager.getInstance().connection.close();
	}
	
	@Override
	protected void handleData(Connection connection, Object attachment, ConnectionHandler handler) {
		currentStep.onConnected(connection, attachment, handler);
	}

	@Override
	protected void handleError(SelectableChannel channel, Object attachment, IOException e) {
		currentStep.onError(channel, attachment, e);
	}

	@Override
	protected ConnectionHandler newHandler(SocketChannel channel, Object attachment) {
		return new AdminProtocol() {
			@Override
			protected void onConnected(AdminConnection conn) {
				super.onConnected(conn);
				// Steps after the admin step read this field and cast it to AdminConnection.
				ConnectionManager.getInstance().connection = conn;
			}

			@Override
			public void onClosed(Connection connection) {
				super.onClosed(connection);
				// Any close, disconnect or error before stop ends the whole process.
				if (!ConnectionManager.getInstance().finished) {
					System.exit(0);
				}
			}

			@Override
			public void onDisconnected(Connection connection) {
				super.onDisconnected(connection);
				if (!ConnectionManager.getInstance().finished) {
					System.exit(0);
				}
			}
			
			@Override
			public void onError(Connection connection, IOException error) {
				super.onError(connection, error);
				if (!ConnectionManager.getInstance().finished) {
					System.exit(0);
				}
			}

			@Override
			protected void handleMessage(AdminConnection conn, AdminMessage msg) throws Exception {
				int returnCode = msg.getReturnCode();
				// the argument packs two values: high 16 bits and low 16 bits
				int arg1 = (msg.getArgument() & 0xffff0000) >> 16;
				int arg2 = msg.getArgument() & 0x0000ffff;
				AdminMessage msg2 = new AdminMessage2(returnCode, arg1, arg2, msg.getPayload());
				msg2.setSequence(msg.getSequence());
				currentStep.onMessage(conn, msg2);
			}

			@Override
			protected DelegatingHandler createTransport(SelectorLoop loop, SocketChannel channel) {
				return new DelegatingHandler(channel);
			}
		};
	}

}
