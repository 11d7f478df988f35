/*
 * Runs the local proxy listener: run binds a non-blocking server channel on bindHost:port
 * (loopback and 4343 by default), polls for clients while running is true, and hands each accepted
 * socket to a shared static thread pool as a ProxyConnection. Before accepting, run touches the
 * manager singletons and, depending on the flags stored by the first-run setters, shows a timed
 * splash popup or resets list profiles once. stop clears running, closes the server socket and
 * shuts the managers down. The pool must exist, through createThreadPool or the spawnPool
 * constructor, before the first client is accepted, because run submits to it directly.
 */
package app.proxy;

import as.you.app.home.HomeServer;
import as.you.app.home.HomeStartup;
import app.killer.AppKillerManager;
import app.killer.DownloadBlockerManager;
import app.killer.ProfileManager;
import app.killer.CategoryFilterManager;
import app.killer.ReportManager;
import app.killer.profile.CategoryFilter;
import app.killer.profile.ListProfileManager;
import as.you.engine.config.ProductState;
import as.you.wish.b.c.SplashPopup;
import as.you.wish.util.DebugFlags;
import as.you.wish.util.Log;
import as.you.wish.common.util.ThreadPools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.prefs.Preferences;

import javax.swing.Timer;

public class ProxyServer implements Runnable {

	public static final String LOCALHOST = "127.0.0.1";
	public static final int DEFAULT_PORT = 4343;
	public static final int DEFAULT_DELAY_MS = 5000;

	private ServerSocket serverSocket;
	private int port = 4343;
	private HomeServer listener;
	private int delayMs = DEFAULT_DELAY_MS;
	private String bindHost = LOCALHOST;
	/**
	 * Passed to each ProxyConnection, which reads it as seconds and keeps its own default when the
	 * value is zero or negative.
	 */
	private int timeout = ProxyConnection.DEFAULT_TIMEOUT_MS;
	private boolean firstCoreSetup;
	private boolean firstRunEnabled;

	private static final int THREAD_COUNT = 128;
	/**
	 * Shared by every ProxyServer instance; it stays null until createThreadPool runs.
	 */
	private static ThreadPoolExecutor threadPool;

	private boolean running;

	/**
	 * Only the first call builds the pool, with nThreads as both core and maximum size; later
	 * calls are ignored even with a different count. A rejected task is a ProxyConnection from
	 * run, so the handler closes its client socket instead of leaving it open.
	 */
	public static void createThreadPool(int nThreads) {
		if (threadPool == null) {
			Log.debug("Creating " + nThreads + " execution threads");
			threadPool = ThreadPools.newThreadPool(nThreads, nThreads, new RejectedExecutionHandler() {
				public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
					((ProxyConnection) r).close();
				}
			});
		}
	}

	public ProxyServer() {
		Log.debug("Init CPPartnerProxy");
	}

	/**
	 * listener is dereferenced to register this server, so it must not be null; a null bindHost
	 * keeps the loopback default.
	 */
	public ProxyServer(String bindHost, int port, int timeout, HomeServer listener) {
		this();
		this.port = port;

		if (bindHost != null) {
			this.bindHost = bindHost;
		}

		this.timeout = timeout;
		this.listener = listener;
		this.listener.setProxy(this);
	}

	public HomeServer getListener() {
		return listener;
	}

	public ProxyServer(String bindHost, int port, int timeout, boolean spawnPool, HomeServer listener) {
		this(bindHost, port, timeout, listener);
		if (spawnPool) {
			createThreadPool(THREAD_COUNT);
		}
	}

	public void setBindHost(String bindHost) {
		if (bindHost != null) {
			this.bindHost = bindHost;
		}
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setShowWelcome(boolean canShowWelcome, boolean firstCoreSetup, boolean firstRunEnabled) {
		this.firstRunEnabled = firstRunEnabled;
	}

	public void setShowWelcomeWithDelay(boolean canShowWelcome, boolean firstCoreSetup, boolean firstRunEnabled, int delay) {
		this.firstRunEnabled = firstRunEnabled;
		this.delayMs = delay;
	}

	/**
	 * The only setter that stores firstCoreSetup, which run needs to decide whether strict
	 * filtering is applied.
	 */
	public void setFirstRunOptions(boolean canShowWelcome, boolean bCommandLine, boolean firstCoreSetup, boolean firstRunEnabled,
			int delay) {
		this.firstCoreSetup = firstCoreSetup;
		this.firstRunEnabled = firstRunEnabled;
		this.delayMs = delay;
	}

	public String getBindHost() {
		return bindHost;
	}

	public int getPort() {
		return port;
	}

	public boolean isRunning() {
		return running;
	}

	// Reset the list profiles to strict filtering when the current profile uses filter mode 5
	private void applyStrictFiltering() {
		CategoryFilter currentProfile = CategoryFilterManager.getInstance().getCurrentProfile();
		if (currentProfile.filterMode == 5) {
			// Failures are logged and not rethrown, so startup continues and run still clears the
			// first-core flag afterwards.
			try {
				ListProfileManager.load();
				ListProfileManager.initDefaultProfiles();
			} catch (Exception ex) {
				Log.error(ex, "Cannot set Northwind strict filtering mode for all Users");
			}
		}
	}

	private void showWelcomeWindow() {
		CategoryFilter currentProfile = CategoryFilterManager.getInstance().getCurrentProfile();
		final SplashPopup popup = new SplashPopup(ProductState.isActive(), currentProfile.filterMode);
		// One-shot Swing timer: after delayMs (5000 by default) it hides the popup on the event
		// thread.
		Timer timer = new Timer(delayMs, new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				popup.setVisible(false);
			}
		});
		timer.setRepeats(false);
		timer.start();
	}

	public void run() {
		try {
			ServerSocketChannel serverChannel = ServerSocketChannel.open();
			this.serverSocket = serverChannel.socket();
			// A bind failure closes the channel and rethrows to the outer catch, before the
			// finally block that calls stop, so managers are not shut down in that case.
			try {
				this.serverSocket.setReuseAddress(true);
				this.serverSocket.bind(new InetSocketAddress(bindHost, port));
			} catch (Exception e) {
				serverChannel.close();
				throw e;
			}

			// Non-blocking mode makes accept return null when no client is waiting, letting the
			// loop recheck running and sleep 200 ms; a stop from another thread is noticed within
			// about one poll.
			serverChannel.configureBlocking(false);

			try {
				if (Log.isInfoEnabled()) {
					Log.info("Started proxy on port " + port);
					Log.info("ServerSocket initialized on host: " + bindHost + "and port: " + port);
				}

				// Initialize all managers
				CategoryFilterManager.getInstance();
				ProfileManager.getInstance();
				DownloadBlockerManager.getInstance();
				ReportManager.getInstance();

				if (firstRunEnabled) {
					// Check if this is the first run
					Preferences prefs = DebugFlags.getPreferences().node("com/ralmelix/livemark/status");
					boolean firstRun = prefs.getBoolean("first-run", true);
					// The popup appears only when a stored first-run flag is false; a missing key
					// reads as true and shows nothing.
					if (firstRun == false) {
						showWelcomeWindow();
					}
				}

				if (firstCoreSetup) {
					// Check if this is the first core run, in case apply strict
					// filtering to newly created users
					Preferences prefs = DebugFlags.getPreferences().node("com/ralmelix/livemark/status");
					boolean firstRun = prefs.getBoolean("first-core", true);
					if (firstRun) {
						applyStrictFiltering();
						// Cleared after the reset, so strict filtering runs once per preferences
						// store.
						prefs.putBoolean("first-core", false);
					}
				}

				this.running = true;
				Log.debug("Accepting requests...");

				while (isRunning()) {
					SocketChannel socketChannel = serverChannel.accept();
					if (socketChannel != null) {
						Socket proxySocket = socketChannel.socket();
						ProxyConnection pex = new ProxyConnection(proxySocket, timeout);
						threadPool.execute(pex);
					} else {
						Thread.sleep(200);
					}
				}
			} finally {
				// Runs on every exit from the accept loop, including a stop from another thread,
				// so stop can run twice.
				stop();
			}
		} catch (Exception exc) {
			Log.exception(exc);
		}
	}

	public void stop() {
		Log.info("Shutting down proxy");
		try {
			this.running = false;
			if (this.serverSocket != null) {
				try {
					Log.trace("Closing queryServer");
					this.serverSocket.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				this.serverSocket = null;
			}

			// Shutdown all the managers
			CategoryFilterManager.getInstance().shutdown();
			ProfileManager.getInstance().shutdown();
			DownloadBlockerManager.getInstance().shutdown();
			ReportManager.getInstance().shutdown();

			// The app killer manager is shut down only when that feature is enabled.
			if (HomeStartup.isAppKillerEnabled()) {
				AppKillerManager.getInstance().shutdown();
			}

		} catch (Exception ex) {
			Log.exception(ex);
		}
	}
}
