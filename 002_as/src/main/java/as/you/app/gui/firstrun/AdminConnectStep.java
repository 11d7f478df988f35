package as.you.app.gui.firstrun;

import as.you.like.AdminUtil;
import as.you.wish.localization.Strings;
import as.you.wish.net.conn.Connection;
import as.you.wish.net.handler.ConnectionHandler;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.util.prefs.Preferences;

public class AdminConnectStep extends ConnectStep {
	private int retryCount;

	public AdminConnectStep() throws IOException {
		super();
	}

	
	@Override
	protected void onConnected(Connection connection, Object attachment, ConnectionHandler handler) {
		Logger.info("Admin connection ok");
		callback.advance(false);
	}

	@Override
	protected void onError(SelectableChannel channel, Object attachment, IOException e) {
		if (Logger.isDebugEnabled()) {
			Logger.logExceptionWithMessage(e, "Admin connection error on " + attachment);
		}
		retryConnect();
	}

	private void retryConnect() {
		// Three connect attempts in all: start makes the first and each error adds one. The fourth
		// call waits instead.
		if (retryCount < 3) {
			retryCount++;
			try {
				ConnectionManager.getInstance().connect("127.0.0.1", 25680);
			} catch (IOException e) {
				Logger.logException(e);
				callback.abort();
			}
		} else {
			waitForService();
		}
	}
	
	// polls the system preferences until the service reports itself as started
	private void waitForService() {
		// At most 11 reads with 500 ms sleeps between them. countOut 11 exceeds retry 10 and
		// breaks before sleeping, about 5 s in total.
		int countOut = 0;
		int retry = 10;
		boolean serviceStarted;
		do {
			countOut++;
			boolean sandboxed = AdminUtil.isSandboxed();
			if (Logger.isVerboseEnabled()) {
				String syncMsg = sandboxed ? "sync" : "not sync";
				Logger.info("Preferences WebWarden " + syncMsg);
			}
			Preferences systemRoot = Preferences.systemRoot();
			Preferences serviceRoot = systemRoot.node("com/ralmelix/livemark");
			serviceStarted = serviceRoot.get("service", "0").equals("1");
			if (Logger.isVerboseEnabled()) {
				Logger.info("serviceStarted => " + serviceStarted + ", countOut => " + countOut);
			}
			if (countOut > retry) {
				Logger.warning("Max count exceeded for dashboard, is the Service started ?");
				break;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// An interrupt is only printed, and polling continues.
				e.printStackTrace();
			}
		} while (!serviceStarted);
		// Service still down: flag row 0, the service step, with caution before aborting.
		if (!serviceStarted) {
			callback.markStep(0, true);
		}
		// Aborts in both cases, since the admin connection itself failed.
		callback.abort();
	}
	
	
	@Override
	public String getTitle() {
		return Environment.isDebugEnabled() ? "Connect to admin server" : Strings.getLocalized("ConnectAllowed.0");
	}

	public void start() {
		Logger.info("Attempting admin connection to " + "127.0.0.1" + ":" + 25680);
		retryConnect();
	}

	@Override
	public String getDescription() {
		return Strings.getLocalized("ConnectAllowed.1");
	}

}
