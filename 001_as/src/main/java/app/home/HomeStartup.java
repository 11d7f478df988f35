/*
 * Starts a home filtering engine that reads command-line options and then brings up an
 * administration server and a filtering proxy, with background timers around them. `start` parses
 * the options, stores host, port and reuse through `setConnection`, then calls `runStartup`.
 * `runStartup` loads block pages, the filter lists and the license state, schedules the timers,
 * and creates the proxy before it blocks in `proxyServer.run()`. The static feature flags are
 * shared between startup, page loading and proxy options. Every path ends in `shutdown`, which
 * records a single exit code.
 */
package app.home;

import as.you.c.c.ConfigFile;
import as.you.c.c.ProductRegistry;
import as.you.c.b.Engine;
import as.you.core.home.detection.UrlDetector;
import app.killer.AppKillerManager;
import app.killer.CategoryFilterManager;
import as.you.app.home.HomeServer;
import as.you.app.home.license.LicenseResponseHandler;
import as.you.app.home.license.PublicKeyProvider;
import as.you.app.home.license.ServerConfig;
import as.you.app.control.service.license.ExpiryNotifier;
import as.you.app.control.service.license.LicenseRenewTask;
import app.update.SoftwareUpdater;
import as.you.core.dictionary.SharedLibraryManager;
import as.you.app.license.LicenseManager;
import proxy.server.ProxyServer;
import as.you.like.AdminUtil;
import as.you.like.FilterList;
import as.you.like.ProxyController;
import as.you.wish.OperationException;
import as.you.wish.localization.Strings;
import as.you.wish.i.b.SerialInfo;
import as.you.wish.notification.Notification;
import as.you.wish.notification.NotificationCenter;
import as.you.wish.net.NioServer;
import as.you.wish.util.Cache;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.util.SharedTimer;
import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;
import as.you.wish.core.util.VersionUtils;
import as.you.wish.young.CheckInTask;
import as.you.wish.young.Config;
import as.you.wish.young.KeyProvider;
import as.you.wish.young.ResponseHandler;
import as.you.wish.young.ServerSettings;

import java.io.PrintStream;
import java.net.BindException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimerTask;
import java.util.prefs.Preferences;

/**
 * Abstract engine base class. It registers itself in its constructor as a notification observer so
 * that it can react to changes in user defaults.
 */
public abstract class HomeStartup extends Engine implements NotificationCenter.Listener {

    /**
     * Static list switches. `checkListFilters` clears both of them when the native filter library
     * fails to load, so any later reads see them as off.
     */
    protected static boolean whiteListEnabled;
    protected static boolean blackListEnabled;
    public static boolean startupEnabled = true;
    public static boolean debugEnabled = true;
    /**
     * Compared against the stored "service" preference in the proxy's `isRunning` override.
     */
    private static final String enabledStatusValue = "2";
    /**
     * Seeds `BlockPages.enabled` at startup. It also decides whether a daily task turns block
     * pages back on at 05:00.
     */
    protected boolean forbiddenHoursEnabled = true;
    protected boolean licenseCheckEnabled = true;
    protected static boolean cacheEnabled = true;
    protected static boolean contentFilterEnabled = true;
    protected static boolean scriptFilterEnabled = true;
    /**
     * `keepAlive` and `checkProxyEnabled` are passed unchanged to `ProxyServer.setAllOptions`.
     */
    protected boolean keepAlive;
    protected boolean checkProxyEnabled;
    protected boolean argumentsEnabled;

    /**
     * Each URL stays null when its feature is disabled. `runStartup` checks for null before
     * scheduling the matching task.
     */
    private URL serialGetterUrl;
    private URL licenseRenewalUrl;
    private URL updateUrl;

    /**
     * The check-in task starts only when all three of these are non-null.
     */
    protected KeyProvider pageLoader;
    protected ServerSettings infoProvider;
    protected ResponseHandler moleHandler = new LicenseResponseHandler();

    /**
     * The proxy listens on `host` and `port`, which `setConnection` fills from the command line.
     * The administration server uses `defaultPort` instead.
     */
    private int port;
    private String host;
    private boolean reuse;
    private HomeServer server;
    private ProxyServer proxyServer;
    private int defaultPort;
    /**
     * Stays null until `shutdown` first runs. After that it makes `shutdown` return the stored
     * code without repeating the teardown.
     */
    private Integer exitCode;

    /**
     * Converts both strings with `toUrl`, so a malformed value throws `OperationException` before
     * any setup runs.
     */
    public HomeStartup(int productId, String version, String updateURL, String infoProviderURL) {
        this(productId, version, toUrl(updateURL, "product"), toUrl(infoProviderURL, "home info provider"));
    }

    /**
     * `init` runs right after the super constructor, so its URLs replace nothing set later. The
     * observer is registered with selector 0, which matches the only case handled in
     * `onNotification`.
     */
    public HomeStartup(int productId, String version, URL home, URL info) {
        super(productId, version, home, info);
        init();
        ProxyServer.createThreadPool(16);
        Cache.setInstance(new Cache(500));
        NotificationCenter.getInstance().addObserver(this, 0, "UserDefaultsDidChange", null);
        Logger.debug("Adding an Observer for User Preferences done");
        defaultPort = 25680;
    }

    /**
     * Never returns normally. It prints the stack trace and then rethrows the failure wrapped in a
     * `RuntimeException`.
     */
    protected static void failWith(Throwable failure) {
        failure.printStackTrace();
        throw new RuntimeException(failure);
    }

    /**
     * Calls `initServices` first, so the shared timer and license provider exist before any task
     * is scheduled. It then derives the serial-getter, update and info-provider URLs from the
     * registered product id.
     */
    protected void init() {
        Logger.debug("HomeStartup init");
        initServices();
        pageLoader = new PublicKeyProvider();
        String family = ProductRegistry.getProductId();
        setSerialGetterUrl("http://www.vendor.example/licence/spy" + family + "/licence.php");
        setUpdateBaseUrl("http://www.vendor.example/" + family + "/");
        setInfoProviderUrl("http://www.vendor.example/licence/spy" + family + "/collect.php");
    }

    /**
     * Turns a malformed address into an `OperationException` that names the service. For example,
     * `toUrl("abc", "product")` fails with "Could not setup a valid product URL as abc".
     */
    public static URL toUrl(String home, String service) {
        URL url;
        try {
            url = new URL(home);
        } catch (MalformedURLException failure) {
            throw new OperationException("Could not setup a valid " + service + " URL as " + home);
        }
        return url;
    }

    /**
     * A null argument disables renewal and logs a warning. A malformed string throws from `toUrl`
     * before the field is assigned, so the old value is kept.
     */
    protected void setLicenseRenewalUrl(String url) {
        if (url != null) {
            licenseRenewalUrl = toUrl(url, "license renewal");
        } else {
            licenseRenewalUrl = null;
            Logger.warning("License renewal disabled");
        }
    }

    /**
     * Wraps the parsed URL in a `ServerConfig`, because the check-in task takes `ServerSettings`
     * rather than a raw URL.
     */
    protected void setInfoProviderUrl(String url) {
        if (url != null) {
            infoProvider = new ServerConfig(toUrl(url, "home info provider"));
        } else {
            infoProvider = null;
            Logger.warning("home info provider disabled");
        }
    }

    protected void setUpdateBaseUrl(String url) {
        if (url != null) {
            updateUrl = toUrl(url, "software update base");
        } else {
            updateUrl = null;
            Logger.warning("Software update disabled");
        }
    }

    protected void setSerialGetterUrl(String url) {
        if (url != null) {
            serialGetterUrl = toUrl(url, "serial getter");
        } else {
            serialGetterUrl = null;
            Logger.warning("Automatic license getter disabled");
        }
    }

    /**
     * Returns only whether the native list library loaded. The lists themselves open
     * asynchronously, so a true result does not mean they are open yet. List index 0 is the white
     * list and index 1 is the black list.
     */
    private boolean loadXoolooLists() {
        boolean loaded = FilterList.ensureLibraryLoaded();
        if (loaded) {
            // Opening the lists on a separate thread keeps a slow list file from delaying the
            // proxy startup.
            new Thread(new Runnable() {
                public void run() {
                    Logger.debug("in the run() of Runnable which is the target of a new Thread");
                    if (whiteListEnabled) {
                        if (!FilterList.openList(0, ConfigFile.getInstance().getString(HomePages.BASE_WHITE_LIST_KEY))) {
                            Logger.warning("Error while loading URLs white list");
                        }
                    }
                    if (blackListEnabled) {
                        if (!FilterList.openList(1, ConfigFile.getInstance().getString(HomePages.BASE_BLACK_LIST_KEY))) {
                            Logger.warning("Error while loading URLs black list");
                        }
                    }
                }
            }).start();
            // Updates the lists 5 minutes after start, then once a day
            SharedTimer.scheduleRepeating(new TimerTask() {
                @Override
                public void run() {
                    Logger.info("Init schedule for Xooloo Lists updater");
                    if (whiteListEnabled) {
                        // `getList` can return null when opening failed or has not finished, so
                        // the update is skipped in that case.
                        FilterList list = FilterList.getList(0);
                        if (list != null)
                            list.updateList(LicenseManager.getLicense());
                    }
                    if (blackListEnabled) {
                        FilterList list = FilterList.getList(1);
                        if (list != null)
                            list.updateList(LicenseManager.getLicense());
                    }
                }
            }, 300000L, 86400000L);
        }
        return loaded;
    }

    /**
     * `initialize2` must run before `startDaemon` so that the daemon has the update URL and this
     * engine to work with.
     */
    private void initUpdater() {
        Logger.debug("init Updater on " + updateUrl);
        SoftwareUpdater.initialize2(updateUrl, this);
        SoftwareUpdater.startDaemon();
    }

    private void initSpyMole() {
        Logger.debug("init SpyMole");
        CheckInTask.start(pageLoader, infoProvider, moleHandler);
    }

    /**
     * Schedules three things: a license recheck every 12 hours (first run after 12 hours), an
     * expiry notifier 8 seconds after startup when a renewal URL exists, and a daily 05:00
     * re-enable of block pages.
     */
    private void initLicenseCheckTimer() {
        Logger.debug("init License Check timer");
        SharedTimer.scheduleRepeating(new TimerTask() {
            @Override
            public void run() {
                SerialInfo sd = new SerialInfo();
                sd.client = LicenseManager.getClient();
                sd.serial = LicenseManager.getLicense();
                sd.expiration = new Date();
                int state = LicenseManager.checkLicense(sd);
                // A recheck result of 2 is not stored. In that case the status set earlier by
                // `fetchLicenseInfo` stays in place.
                if (2 != state)
                    LicenseManager.setStatus(state);
            }
        }, 43200000L, 43200000L);

        if (licenseRenewalUrl != null) {
            SharedTimer.scheduleDelayed(new TimerTask() {
                @Override
                public void run() {
                    new ExpiryNotifier(licenseRenewalUrl).start();
                }
            }, 8000L);
        } else {
            Logger.warning("License renewal disabled");
        }

        if (forbiddenHoursEnabled) {
            Calendar cal = SharedTimer.getCalendar();
            // Moves the calendar to 05:00 today, keeping year, month and day. The task then
            // repeats every 86,400,000 ms, which is 24 hours.
            cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 5, 0);
            SharedTimer.scheduleRepeatingAtDate(new TimerTask() {
                @Override
                public void run() {
                    BlockPages.enabled = true;
                }
            }, cal.getTime(), 86400000L);
        }
        Logger.debug("Initialization of Timer for LicenseCheck done");
    }

    /**
     * When the user defaults change and the lists setting is among the changed keys, resets the cache
     */
    public void onNotification(int name, Notification not) {
        // Selector 0 is the one registered in the constructor for "UserDefaultsDidChange".
        // Replacing the cache with a new 500-entry instance drops every cached entry.
        switch (name) {
            case 0:
                Set<String> keys = (Set<String>) not.getUserInfo().get("Keys");
                if (keys.contains("livemark.lists.enable")) {
                    Cache.setInstance(new Cache(500));
                }
                break;

            default:
                Logger.warning("Unhandled notification with selector " + name + " and " + not);
        }
    }

    /**
     * Runs before `checkListFilters`, so the partner page depends on the white-list flag as it
     * stood before a failed library load could clear it.
     */
    private void loadHtmlPages() {
        Logger.debug("Loading HTML pages");
        BlockPages.loadAdultPage(HomePages.filteredPage());
        BlockPages.loadErrorPage(HomePages.networkErrorPage());
        BlockPages.loadForbiddenHoursPage(HomePages.timeExceededPage());
        BlockPages.loadLicenseExpiredPage(HomePages.expiredLicensePage());
        BlockPages.loadDisabledLicensePage(HomePages.lockedLicensePage());
        if (contentFilterEnabled) {
            BlockPages.loadTimeoutPage(HomePages.quotaExceededPage());
        }
        if (scriptFilterEnabled) {
            BlockPages.loadFileTypeBlockedPage(HomePages.blockedDownloadPage());
        }
        // The pending-expiry page is loaded only for the product id "Hoe1".
        if (ProductRegistry.getProductId().equals("Hoe1")) {
            BlockPages.loadParentalExpiredPage(HomePages.licenseExpiresSoonPage());
        }
        if (whiteListEnabled) {
            BlockPages.loadPartnerPage(HomePages.redirectPage());
        }
    }

    /**
     * Marks the engine connected. It writes the client key and serial only when the client is
     * valid and either the stored or the default license is missing, so an existing pair is never
     * overwritten.
     */
    private void applyLicense(SerialInfo info) {
        ProductRegistry.setConnected(true);
        if (HomeLicenseProvider.isLicenseValid(info.client)) {
            if (HomeLicenseProvider.readStoredLicense() == null ||  HomeLicenseProvider.readDefaultLicense() == null) {
                HomeLicenseProvider.saveLicenseKey(info.client);
                HomeLicenseProvider.storeLicenseSecret(info.serial);
            }
        }
    }

    public static boolean isScriptFilterEnabled() { return scriptFilterEnabled; }

    public static boolean isContentFilterEnabled() {
        return contentFilterEnabled;
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    private void checkLicenseActive(SerialInfo info) {
        ProductRegistry.setConnected(true);
    }

    /**
     * The "disabled" preference defaults to true, so a missing key leaves the engine disconnected.
     */
    private void applyDisabledPreference(SerialInfo info) {
        Preferences prefs = Environment.getPreferences();
        Preferences node = prefs.node("com/ralmelix/livemark");
        boolean disabled = node.getBoolean("disabled", true);
        ProductRegistry.setConnected(!disabled);
    }

    /**
     * Exits with code 0, including when it is reached because of a bad option.
     */
    public static void printUsageAndExit() {
        System.out.println("Usage : \n\tLivemark [-h host] [-p port]\n");
        System.exit(0);
    }

    private void setConnection(String host2, int port2, boolean reuse2) {
        if (Logger.isDebugEnabled()) {
            Logger.debug("Home startup init with host=" + host2 + ", port=" + port2 + ", reuse=" + reuse2);
        }
        this.host = host2;
        this.port = port2;
        this.reuse = reuse2;
    }

    /**
     * Order matters here. Pages, locale and strings load first, then the list filters and timers,
     * then the license state, which decides whether `AppKillerManager` starts. The proxy is
     * created before the administration server starts, and the service status is set to "1" just
     * before `proxyServer.run()`. Any exception, including one from `HomeServer` construction, is
     * handed to `shutdown`, which turns it into exit code 1.
     */
    private int runStartup() {
        Logger.debug("starting home startup");
        Exception failure = null;
        loadHtmlPages();
        Locale.setDefault(AdminUtil.getLocale());
        Logger.debug("Default Locale set");
        Strings.load("com.ralmelix.family.messages");
        Logger.debug("Messages initialized");
        try {
            server = new HomeServer();

            BlockPages.enabled = forbiddenHoursEnabled;

            checkListFilters();

            if (licenseCheckEnabled) {
                initLicenseCheckTimer();
            }

            if ((pageLoader != null) && (infoProvider != null) && (moleHandler != null)) {
                initSpyMole();
            }

            if (serialGetterUrl != null) {
                SharedTimer.scheduleRepeating(new LicenseRenewTask(serialGetterUrl), 20000L, 86400000L);
            }

            try {
                fetchLicenseInfo();
                // Must follow `fetchLicenseInfo`, because that call stores the status tested here.
                if ((LicenseManager.getStatus() == 2) && isCacheEnabled())
                    AppKillerManager.init2(server);
                proxyServer = createProxy(server);
                // The administration server always binds `defaultPort` (25680), not the port given
                // with -p.
                server.startAdministration(host, defaultPort, reuse);
                if (updateUrl != null) {
                    initUpdater();
                }
                setServiceStatus(true);
                proxyServer.run();
            } catch (NioServer.ServerException se) {
                failure = se;
                Logger.logExceptionWithMessage(se, "Unable to start LiveMark on port " + defaultPort + " because of server error:");
                // A `BindException` cause means the port could not be bound, so the message
                // suggests that another instance may hold it.
                if (se.getCause() instanceof BindException) {
                    System.err.println("Is an other instance running ?");
                }
            }
        } catch (Exception e) {
            failure = e;
        }
        return shutdown(failure);
    }

    /**
     * Writes "1" or "0" under the "service" key and then syncs. Sync failures are swallowed, so
     * the value may not be persisted.
     */
    private void setServiceStatus(boolean enabled) {
        Logger.debug("Set service status to " + (enabled ? "running" : "not running"));
        Preferences pref = Environment.getPreferences().node("com/ralmelix/livemark");
        pref.put("service", enabled ? "1" : "0");
        try {
            pref.sync();
        } catch (Exception e) {
        }
    }

    private String getServiceStatus() {
        return Environment.getPreferences().node("com/ralmelix/livemark").get("service", "0");
    }

    /**
     * If either list is wanted and the library fails to load, both flags are cleared. A warning
     * then reports what filtering remains; for example, white on and black off logs that only
     * white-listed URLs and content filtering are active.
     */
    private void checkListFilters() {
        Logger.info("Loading Xooloo lists");
        if ((whiteListEnabled || blackListEnabled) && !loadXoolooLists()) {
            whiteListEnabled = false;
            blackListEnabled = false;
        }

        if (!whiteListEnabled) {
            if (!blackListEnabled) {
                Logger.warning("URL-based filtering disabled.\nOnly content-based filtering will be active.");
            } else {
                Logger.warning("White list URLs filtering disabled.\nOnly blacklisted URLs and content-based filtering will be active.");
            }
        } else if (!blackListEnabled) {
            Logger.warning("Blacklisted URLs filtering disabled.\nOnly white-listed URLs and content-based filtering will be active.");
        }
    }

    private void fetchLicenseInfo() {
        Logger.debug("Get License info");
        SerialInfo info = new SerialInfo();
        info.client = LicenseManager.getClient();
        info.serial = LicenseManager.getLicense();
        info.expiration = new Date();

        // The status is stored before the switch, so every later `getStatus` call sees it whatever
        // the branch does. Statuses 1 and 3 share the same handler.
        int status = LicenseManager.checkLicense(info);
        LicenseManager.setStatus(status);

        switch (status) {
            case 0:
                applyDisabledPreference(info);
                break;

            case 1:
                checkLicenseActive(info);
                break;

            case 2:
                applyLicense(info);
                break;

            case 3:
                checkLicenseActive(info);
                break;

            default:
                Logger.warning("Unsupported status=" + status);
        }
    }

    /**
     * Applies the proxy settings only when the proxy state is 1. It uses `this.host` and
     * `this.port`, so `setConnection` must already have run. Each error returned by `applyProxy`
     * is logged on its own.
     */
    @SuppressWarnings("unchecked")
    private void checkProxy() {
        Logger.debug("checkProxy()");
        if (AdminUtil.getProxyState() == 1) {
            Logger.debug("getProxyState() == 1, so protect navigation");
            List<Exception> errors = ProxyController.applyProxy(this.host, this.port, true);
            if (errors.isEmpty()) {
                Logger.verbose("Browsers are protected");
            } else {
                for (Exception e : errors) {
                    Logger.logException(e);
                }
                Logger.warning("Browsers are not protected");
            }
        } else {
            Logger.debug("Proxy State=" + AdminUtil.getProxyState());
        }
    }

    /**
     * Safe to call more than once: the second call, for example from the shutdown hook after
     * `runStartup` returned, just returns the stored code. It stops the servers, discards the
     * shared timers, sets the code to 1 if an error was given and 0 otherwise, and writes service
     * status "0".
     */
    public int shutdown(Exception error) {
        if (exitCode != null) return exitCode;
        Logger.debug("Shutdown");
        if (server != null) {
            server.stop();
        }
        if (proxyServer != null) {
            proxyServer.shutdown();
        }
        SharedTimer.discard();
        if (whiteListEnabled || blackListEnabled) {
            if (FilterList.isLoaded()) {
            }
        }
        if (error != null) {
            Logger.logException(error);
            exitCode = 1;
        } else {
            exitCode = 0;
        }
        Logger.verbose("Exiting with code " + exitCode);
        setServiceStatus(false);
        return exitCode;
    }

    /**
     * Initialises category filtering and applies the proxy settings before the proxy object
     * exists. `setAllOptions` then passes the static flags along with the instance flags.
     */
    private ProxyServer createProxy(HomeServer server2) {
        Logger.debug("Create proxy");
        CategoryFilterManager.init();
        checkProxy();
        ProxyServer proxy = new ProxyServer(host, port, 60, false, server2) {

            // Returns true whenever the stored service value is anything other than "2". Because
            // `setServiceStatus` writes only "1" or "0", it reports running unless another writer
            // stores "2".
            @Override
            public boolean isRunning() {
                return !enabledStatusValue.equals(getServiceStatus());
            }
        };
        Logger.debug("Setting options");
        proxy.setAllOptions(cacheEnabled, contentFilterEnabled, keepAlive, checkProxyEnabled, 5000);
        return proxy;
    }

    /**
     * Parses the options in one loop. When `getopt` returns -1, it registers the shutdown hook,
     * stores the connection settings and returns the exit code from `runStartup`. An unknown
     * option ends the process through `printUsageAndExit`.
     */
    public int start(String... args) {
        Logger.debug("Home startup start(" + Arrays.toString(args) + ")");
        // A colon after a letter means that option takes an argument. So h, p, u, m and l take
        // values, while v, r and t are plain flags.
        String optionsString = "h:p:vru:m:l:t";
        boolean reuseFlag = false;
        int portInt = 4343;
        String hostString = "127.0.0.1";
        // second argument: 1 = option takes an argument, 0 = no argument
        LongOpt[] longopts = new LongOpt[] {
                new LongOpt("host", 1, null, 'h'),
                new LongOpt("port", 1, null, 'p'),
                new LongOpt("reuse", 0, null, 'r'),
                new LongOpt("version", 0, null, 'v'),
                new LongOpt("logfile", 1, null, 'l'),
                new LongOpt("mole", 1, null, 'm'),
                new LongOpt("trace", 0, null, 't'),
                new LongOpt("update", 1, null, 'u')
        };
        Logger.debug("Get and read option in command line (args in com.example.livemark.plist)");
        Getopt parser = new Getopt("Livemark", args, optionsString, longopts);
        // With error reporting on, `Getopt` prints its own message for a bad option and returns
        // '?', which falls through to the default branch.
        parser.setOpterr(true);
        while (true) {
            int optionchar = parser.getopt();
            if (optionchar != -1) {
                switch (optionchar) {
                    case 'h':
                        if (argumentsEnabled) {
                            hostString = parser.getOptarg();
                        }
                        break;
                    case 'l':
                        try {
                            // Raises the log level to 9 and sends log output to the named file. If
                            // the file cannot be opened, an error is printed and startup
                            // continues.
                            Logger.setLevel(9);
                            Logger.setOutput(new PrintStream(parser.getOptarg()));
                        } catch (Exception reason) {
                            System.err.println("Cannot change stderr to " + parser.getOptarg());
                        }
                        break;
                    case 'm':
                        setInfoProviderUrl(parser.getOptarg());
                        break;
                    case 'p':
                        if (argumentsEnabled) {
                            try {
                                // A value such as "-p abc" throws `NumberFormatException`, prints
                                // "Invalid Port: abc" and exits through the usage path.
                                portInt = Integer.parseInt(parser.getOptarg());
                            } catch (NumberFormatException e3) {
                                System.err.println("Invalid Port: " + parser.getOptarg());
                                printUsageAndExit();
                            }
                        }
                        break;
                    case 'r':
                        reuseFlag = true;
                        break;
                    case 't':
                        Logger.setShowLocation(true);
                        break;
                    case 'u':
                        setUpdateBaseUrl(parser.getOptarg());
                        break;
                    case 'v':
                        // Printing the version does not stop startup; parsing continues with the
                        // next option.
                        System.out.println("LiveMark version " + VersionUtils.format(ProductRegistry.getVersion()));
                        break;
                    default:
                        printUsageAndExit();
                }
            } else {
                // The hook is added only after every option has been parsed. An exit from the
                // usage path therefore never runs `shutdown`.
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    @Override
                    public void run() {
                        // The JVM is already exiting here: System.exit would wait for this hook forever.
                        if (exitCode == null) {
                            shutdown(null);
                        }
                    }
                });
                setConnection(hostString, portInt, reuseFlag);
                return runStartup();
            }
        }
    }

    /**
     * Static setup that `init` calls. It must finish before any `SharedTimer` scheduling or
     * license lookup, because it installs `HomeLicenseProvider` and initialises the shared timer.
     */
    public static void initServices() {
        AdminUtil.setComponent(AdminUtil.Component.Engine);
        SharedLibraryManager.init(UrlDetector.class);
        Config.setProvider(new HomeLicenseProvider());
        SharedTimer.init(true);
    }

}
