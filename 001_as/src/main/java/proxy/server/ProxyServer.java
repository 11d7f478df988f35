package proxy.server;

import as.you.app.home.HomeServer;
import app.home.HomeStartup;
import app.killer.AppKillerManager;
import app.killer.DownloadBlockerManager;
import app.killer.ProfileManager;
import app.killer.CategoryFilterManager;
import app.killer.ReportManager;
import as.you.app.home.profiles.model.CategoryFilter;
import app.killer.profile.ListProfileManager;
import as.you.c.c.ProductRegistry;
import as.you.wish.b.c.SplashPopup;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.core.util.ThreadPools;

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

/**
 * HTTP proxy server accepting client connections on a local port
 * (4343 by default) and handing each one to a {@link ClientHandler}.
 */
public class ProxyServer implements Runnable {
	public static final String DEFAULT_HOST = "127.0.0.1";
	public static final int DEFAULT_PORT = 4343; // default
	public static final int DEFAULT_DELAY_MS = 5000;

	private ServerSocket serverSocket;
	private int port = DEFAULT_PORT;
	private HomeServer listener;
	private int noticeDelayMs = DEFAULT_DELAY_MS;
	private String host = DEFAULT_HOST;
	/**
	 * In seconds: ClientHandler multiplies a positive value by 1000.
	 */
	private int clientTimeout = ClientHandler.TIMEOUT / 1000;
	private boolean runFirstCoreSetup;
	private boolean showFirstRunDialog;
	private static final int DEFAULT_POOL_SIZE = 128;
	/**
	 * Static, so it is shared by every ProxyServer in the process.
	 */
	private static ThreadPoolExecutor executor;
	
	/**
	 * Only the first call creates the pool, and later pool sizes are ignored. A handler the pool
	 * rejects has its client socket closed without an answer.
	 */
	public static void createThreadPool(int poolSize)
	{
		if (executor == null)
		{
			Logger.debug("Creating "+poolSize + " execution threads");
			executor = ThreadPools.newThreadPool(poolSize, poolSize, new RejectedExecutionHandler() {
				public void rejectedExecution(Runnable runnable, ThreadPoolExecutor pool) {
					((ClientHandler)runnable).close();
				} });
		}
	}
	
	public ProxyServer() {
		Logger.debug("Init CPXoolooProxy");
	}

	/**
	 * listener must be non-null, because it is linked back to this server through setProxy.
	 */
	public ProxyServer(String host, int port, int clientTimeout, 
		HomeServer listener) 
	{
		this();
		this.port = port;
		if (host != null)
			this.host = host;
		this.clientTimeout = clientTimeout;
		this.listener = listener;
		// tie the communication
		listener.setProxy(this);
	}
	
	public HomeServer getListener() {
		return listener;
	}
	
	public ProxyServer(String host, int port, int clientTimeout, boolean withThreadPool, 
			HomeServer listener) 
	{
		this(host, port, clientTimeout, listener);
		if (withThreadPool)
		{
			createThreadPool(DEFAULT_POOL_SIZE);
		}
	}

	public void setHost(String host) {
		if (host != null) this.host = host;
	}
	
	public void setPort(int port) {
		this.port = port;
	}

	public void setClientTimeout(int clientTimeout) {
		this.clientTimeout = clientTimeout;
	}

	/**
	 * Of the three flags, only influencable is kept; it decides whether run may show the first-run
	 * popup.
	 */
	public void setNoticeOptions(boolean hide, 
			boolean disable, boolean influencable)
	{
		this.showFirstRunDialog = influencable;
	}
	
	public void setNoticeOptionsWithDelay(boolean hide, 
			boolean disable, boolean influencable, int delayMs)
	{
		this.showFirstRunDialog = influencable;
		this.noticeDelayMs = delayMs;
	}
	
	/**
	 * coreOnly enables the one-time strict filtering setup in run.
	 */
	public void setAllOptions(boolean hide, boolean disable, boolean coreOnly, 
			boolean influencable, int delayMs)
	{
		this.runFirstCoreSetup = coreOnly;
		this.showFirstRunDialog = influencable;
		this.noticeDelayMs = delayMs;
	}
	
	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Set to true in run once setup is done; shutdown sets it to false, which stops the accept
	 * loop.
	 */
	private boolean running;
	
	public boolean isRunning() {
		return running;
	}

	/**
	 * Acts only when the current filter profile is in mode 5: it writes the list files and then
	 * resets the profiles to their defaults. Failures are only logged.
	 */
	private void enableStrictFiltering()
	{
    	CategoryFilter profile = CategoryFilterManager.getInstance().getCurrentProfile();
    	if (profile.filterMode == 5)
    	{
    		try {
				ListProfileManager.writeListFiles();
				// reset mode to defaults
				ListProfileManager.initDefaultProfiles();
			} catch (Exception e) {
				Logger.logExceptionWithMessage(e, "Cannot set Nettora strict filtering mode for all Users");
			}
    	}
	}
	
	private void showFirstRunWindow()
	{
    	CategoryFilter profile = CategoryFilterManager.getInstance().getCurrentProfile();
		final SplashPopup splash = new SplashPopup(ProductRegistry.isConnected(), profile.filterMode);
		// A single-shot Swing timer hides the popup after noticeDelayMs, which is 5000 ms by
		// default.
		Timer timer = new Timer(noticeDelayMs, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				splash.setVisible(false);
			} });
		timer.setRepeats(false);
		timer.start();
	}
	
	public void run() {
		try {
			ServerSocketChannel serverSocketChannel = 
				ServerSocketChannel.open();
			serverSocket = serverSocketChannel.socket();
			try {
				serverSocket.setReuseAddress(true);
				serverSocket.bind(new InetSocketAddress(host, port));
			} catch (IOException ioe) {
				serverSocketChannel.close();
				throw ioe;
			}
			// In non-blocking mode accept returns null when no connection is pending, which the
			// loop below relies on.
			serverSocketChannel.configureBlocking(false);
			try {
				if (Logger.isInfoEnabled()) {
					Logger.info("Started proxy on port "
						+ (port));
					Logger.info("ServerSocket initialized on host: " 
						+ host + "and port: " + port);
				}
				// get singletons, to run timers ahead
		    	CategoryFilterManager.getInstance();
		    	ProfileManager.getInstance();
		    	DownloadBlockerManager.getInstance();
		    	ReportManager.getInstance();
	            // A missing first-run key reads as true, so the window appears only once the key
	            // is stored as false. Without a display the popup is skipped and the proxy runs on.
	            if (showFirstRunDialog && !java.awt.GraphicsEnvironment.isHeadless() &&
	            	!Environment.getPreferences().node("com/ralmelix/livemark/status")
	            		.getBoolean("first-run", true))
	            {
	            	showFirstRunWindow();
	            }
	            // enableStrictFiltering catches its own exceptions, so first-core is always stored
	            // as false and the setup runs at most once, even if it failed.
	            if (runFirstCoreSetup)
	            {
	            	Preferences prefs = Environment.getPreferences().node("com/ralmelix/livemark/status");
	            	if (prefs.getBoolean("first-core", true))
	            	{
	            		enableStrictFiltering();
	            		prefs.putBoolean("first-core", false);
	            	}
	            }
				running = true;
				Logger.debug("Accepting requests...");
				while (isRunning()) {
					SocketChannel channel = serverSocketChannel.accept();
					if (channel != null)
					{
						Socket socket = channel.socket();
						ClientHandler client =
							new ClientHandler(socket, clientTimeout);
						executor.execute(client);
						continue;
					}
					// The 200 ms pause keeps the idle loop from spinning, at the cost of up to
					// about 200 ms delay before a new connection is picked up.
					Thread.sleep(200);
				}
			} finally {
				// Once bound, any exit from the loop reaches shutdown(). A failure while binding
				// closes the channel and is logged.
				shutdown();
			}
		} catch (Exception e) {
			Logger.logException(e);
		}

	}

	/**
	 * Stops the server: closes the server socket and shuts down the managers.
	 */
	public void shutdown() {
		Logger.info("Shutting down proxy");
		try {
			running = false;
			if (serverSocket != null) {
				try {
					Logger.verbose("Closing queryServer");
					serverSocket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// Setting the socket to null makes a repeated call skip closing it again. The
				// managers are still shut down on every call.
				serverSocket = null;
			}
			CategoryFilterManager.getInstance().shutdown();
	    	ProfileManager.getInstance().shutdown();
	    	DownloadBlockerManager.getInstance().shutdown();
	    	ReportManager.getInstance().shutdown();
			if (HomeStartup.isCacheEnabled())
				AppKillerManager.getInstance().shutdown();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
}
